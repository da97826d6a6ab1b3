/*
 * Fits each screen's header under a translucent status bar and fills in its back, title and
 * right-hand views. Views are looked up by fixed ids, and any missing id is skipped.
 * applyStatusBarPadding sizes a spacer to the height found by getStatusBarHeight.
 * setupHeaderWithActions calls it first and then wires the three views; setupHeader is the variant
 * with nothing on the right.
 */
package com.zendaza.utang.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendaza.xuetang.R;

import java.lang.reflect.Field;

/**
 * 控制页眉的高度和内容
 */

public class HeaderBarHelper {

    @SuppressWarnings("deprecation")
    public static int getStatusBarHeight(Activity activity) {

        Class<?> c;
        Object obj;
        Field field;
        int resourceId;
        int statusBarHeight = 0;

        try {
            // The height is read through reflection on the platform's internal dimen resource; any
            // failure is printed and leaves the height at 0, which collapses the spacer.
            c = Class.forName("com.android.internal.R$dimen");
            obj = c.newInstance();
            field = c.getField("status_bar_height");
            resourceId = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = activity.getApplicationContext().getResources().getDimensionPixelSize(resourceId);

        } catch (Exception e1) {
            e1.printStackTrace();
        }

        return statusBarHeight;
    }

    // 设置透明状态栏，并把状态栏占位容器的高度设为状态栏高度
    public static void applyStatusBarPadding(Activity activity, View headerBarView) {
        // Below KitKat nothing changes: the status bar stays opaque and the spacer keeps its
        // layout size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // With a null headerBarView the spacer is searched in the whole activity; otherwise
            // only inside that view, which suits headers inflated separately, such as in
            // fragments.
            FrameLayout fl_head_status_bar = (FrameLayout)
                    (headerBarView == null ?
                            activity.findViewById(R.id.fl_head_status_bar) :
                            headerBarView.findViewById(R.id.fl_head_status_bar)
                    );

            if (fl_head_status_bar != null) {
                // LinearLayout.LayoutParams means the spacer's parent must be a LinearLayout.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        HeaderBarHelper.getStatusBarHeight(activity));

                fl_head_status_bar.setLayoutParams(layoutParams);
            }
        }
    }

    // 设置右侧图标
    private static void setRightIcon(Activity activity, TextView tv_head_right, int iconId) {
        // setCompoundDrawables draws using the drawable's own bounds, so the bounds are set to its
        // natural size first, or the icon would not show.
        Drawable drawable = activity.getResources().getDrawable(iconId);
        //调整图片大小
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        // 设置图片位置 (左, 上, 右, 下)
        tv_head_right.setCompoundDrawables(drawable, null ,null, null);
    }

    // 控制页眉的高度和内容(返回值和标题)
    public static void setupHeader(final Activity activity,
                                   String header_left_txt,
                                   String header_center_txt) {

        // Passing null text and -1 for the icon hides the right-hand view.
        setupHeaderWithActions(activity, header_left_txt, header_center_txt, null, -1, null);
    }

    // 控制页眉的高度和内容(返回值、标题、右侧图片、右侧文本和事件)
    public static void setupHeaderWithActions(final Activity activity,
                                              String header_left_txt,
                                              String header_center_txt,
                                              String header_right_txt,
                                              int header_right_icon,
                                              View.OnClickListener listener) {

        applyStatusBarPadding(activity, null);

        TextView tv_head_back = (TextView) activity.findViewById(R.id.tv_head_back);
        // Null back text hides the back view; any other value, even an empty string, shows it and
        // makes a tap finish the activity.
        if (header_left_txt == null) {
            if (tv_head_back != null) {
                tv_head_back.setVisibility(View.GONE);
            }

        } else {
            if (tv_head_back != null) {
                tv_head_back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.finish();
                    }
                });
                tv_head_back.setText(header_left_txt);
            }
        }

        TextView tv_head_title = (TextView) activity.findViewById(R.id.tv_head_title);
        // A null title leaves whatever text the layout already has.
        if (tv_head_title != null && header_center_txt != null) {
            tv_head_title.setText(header_center_txt);
        }

        TextView tv_head_right = (TextView) activity.findViewById(R.id.tv_head_right);
        if (tv_head_right != null) {

            // Any icon id of 0 or below counts as no icon. Example: null text with icon 0 hides
            // the view, while text "Save" with icon 0 sets only the text.
            if (header_right_txt == null && header_right_icon <= 0) {
                // 如果两者都为空，则隐藏
                tv_head_right.setVisibility(View.GONE);
            } else if (header_right_txt == null && header_right_icon > 0) {
                // 如果前者为空后者不为空，则用后者
                setRightIcon(activity, tv_head_right, header_right_icon);

            } else if (header_right_txt != null && header_right_icon > 0) {
                // 如果两者都有，则两者都用
                setRightIcon(activity, tv_head_right, header_right_icon);
                tv_head_right.setText(header_right_txt);

            } else if (header_right_txt != null && header_right_icon <= 0) {
                // 如果前者不为空后者为空，则用前者
                tv_head_right.setText(header_right_txt);
            }

            // The listener is attached even when the view was hidden just above.
            if (listener != null) {
                tv_head_right.setOnClickListener(listener);
            }

        }
    }

}
