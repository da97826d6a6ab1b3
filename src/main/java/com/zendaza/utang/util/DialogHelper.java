/*
 * Static builders for the app's dialogs: a progress spinner, a free-text input, an alert, a
 * confirm, and a numeric editor that writes back into a TextView. The input and numeric dialogs
 * share one pattern. When the field gains focus, the window's alternate-input flag is cleared, and
 * once the dialog is shown focusAndShowKeyboard raises the soft keyboard. Calling showSoftInput
 * before the window exists would have no effect. Callers get button clicks through the two
 * listener interfaces, and setBackKeyListener lets them take over the back key.
 */
package com.zendaza.utang.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorrorix.framework.core.DensityUtil;
import com.zendaza.utang.activity.PromptDialogActivity;
import com.zendaza.xuetang.R;

public class DialogHelper {

    // 显示加载框
    public static ProgressDialog createProgressDialog(Activity activity, int msgId) {
        // The resource id is resolved to text here, so both overloads show the same spinner.
        return createProgressDialog(activity, activity.getString(msgId));
    }

    public static ProgressDialog createProgressDialog(final Activity activity, String msg) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(msg);
        // 取消属性（点击空白或者按返回键时是否要关掉dialog）
        dialog.setCancelable(false);
        // 进度条的样式（ProgressDialog.STYLE_HORIZONTAL:水平显示 ，ProgressDialog.STYLE_SPINNER: 圆圈显示）
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // show() is posted to the UI thread, so the dialog may appear after this method returns,
        // and never appears if the activity is already finishing.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    dialog.show();
                }
            }
        });

        return dialog;
    }

    // 显示输入框，确定和取消时均回调
    public static AlertDialog createInputDialog(Activity activity, final InputDialogListener listener) {

        // The EditText is wrapped in a FrameLayout so that margins can be applied; a view passed
        // straight to setView keeps no margins.
        final EditText input = new EditText(activity);
        FrameLayout container = new FrameLayout(activity);
        container.addView(input);
        // After addView the FrameLayout has assigned default FrameLayout.LayoutParams, which is
        // why this cast holds; calling it before addView would return null.
        FrameLayout.LayoutParams paramsInput = (FrameLayout.LayoutParams) input.getLayoutParams();
        paramsInput.setMargins(
                (int) DensityUtil.dpToPx(activity, 16),
                (int) DensityUtil.dpToPx(activity, 4),
                (int) DensityUtil.dpToPx(activity, 16),
                (int) DensityUtil.dpToPx(activity, 4)
        );
        input.setLayoutParams(paramsInput);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setView(container);

        builder.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons hand the EditText to the listener, which reads the text itself; the
                // dialog closes after either button.
                listener.onPositive(dialog, input);
            }
        });
        builder.setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onNegative(dialog, input);
            }
        });

        // The dialog is only created here and is not shown: the caller must call show(), and the
        // keyboard appears through the show listener.
        final AlertDialog dialog = builder.create();
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard attach to this dialog's
                // window once the field has focus.
                if (hasFocus)
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                focusAndShowKeyboard(input);
            }
        });

        return dialog;
    }

    // 显示提示框
    public static AlertDialog showAlertDialog(Activity activity, String title, String message) {

        // Shown at once, with a single OK button that cancels it; it is not cancelable by the back
        // key or by touching outside.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(R.string.app_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        // A null or empty title leaves the dialog with no title bar at all, not an empty one.
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }
        AlertDialog dialog = builder.create();

        dialog.show();
        return dialog;
    }

    // 显示确认框，确定和取消时均回调
    public static AlertDialog showConfirmDialog(final Activity activity, String title, String message, final ConfirmDialogListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onPositive(dialog, id);
                    }
                })
                .setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onNegative(dialog, id);
                    }
                });
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }
        AlertDialog dialog = builder.create();

        // If the activity is finishing or destroyed, the dialog is still built and returned but
        // never shown, and no listener call follows.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            dialog.show();
        }
        return dialog;
    }

    // 显示输入框，打开时显示当前文字
    public static void showEditTextDialog(Activity activity, final TextView textView, String dialogTitle) {
        final EditText editText = new EditText(activity);
        // 限制8个字符
        editText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(8),
        });
        editText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
        editText.setGravity(Gravity.CENTER);
        String text = textView.getText().toString();
        // Text that NumberValidator does not accept as numeric is not copied into the editor,
        // which then opens empty.
        if (!NumberValidator.isNumeric(text)) {
            text = "";
        }
        editText.setText(text);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setCancelable(true);
        builder.setTitle(dialogTitle);
        builder.setView(editText);
        builder.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String textTmp = editText.getText().toString().trim();
                // Blank or whitespace-only input leaves the TextView unchanged; anything else is
                // written back trimmed.
                if (!textTmp.equals("")) {
                    textView.setText(textTmp);
                }
            }
        });
        // A null listener on Cancel just dismisses the dialog.
        builder.setNegativeButton(R.string.app_cancel, null);

        final AlertDialog dialog = builder.create();
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                focusAndShowKeyboard(editText);

            }
        });
        dialog.show();


    }

    /**
     * A dialog's key listener receives both the down and the up event of one press. With a
     * listener, its return value for the back key decides whether the default handling is skipped,
     * so it runs twice per press. Without a listener, the back key dismisses the dialog. Every
     * other key returns false and keeps its normal handling.
     */
    public static void setBackKeyListener(final Dialog dialog, final DialogInterface.OnKeyListener listener){
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // 自定义处理返回键逻辑，并且已自定义返回键处理，就不在往下执行默认处理
                if (listener != null && keyCode == KeyEvent.KEYCODE_BACK) return listener.onKey(dialog,keyCode,event);
                // 未自定义返回键事件，执行默认处理
                if (listener == null && keyCode == KeyEvent.KEYCODE_BACK) dialog.dismiss();
                return false;
            }
        });
    }


    /**
     * Passes the dialog and the clicked button's id on; the dialog is already closing when either
     * method runs.
     */
    public interface ConfirmDialogListener {
        void onPositive(DialogInterface dialog, int which);

        void onNegative(DialogInterface dialog, int which);
    }

    public interface InputDialogListener {
        void onPositive(DialogInterface dialog, EditText input);

        void onNegative(DialogInterface dialog, EditText input);
    }

    /**
     * Delegates to PromptDialogActivity, so this works from any Context, not only from an
     * Activity.
     */
    public static void showPrompt(Context context, String title, String message, String url) {
        PromptDialogActivity.showPrompt(context, title, message, url);
    }

    /**
     * Null is ignored. The field is made focusable, focused and then handed to the input method
     * manager, which shows the keyboard only if the view's window is already visible.
     */
    public static void focusAndShowKeyboard(EditText editText) {
        if (editText != null) {
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();
            InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, 0);
        }
    }

}
