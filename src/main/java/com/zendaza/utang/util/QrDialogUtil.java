/*
 * Shows a dialog with a sensor's name, its id and a QR code of that id, and builds the QR bitmap
 * from a ZXing bit matrix. showSensorQrDialog inflates the layout, adds a long-press copy on the
 * id and calls createQrBitmap, which renders a fixed 400 by 400 black-and-white image.
 */
package com.zendaza.utang.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zendaza.xuetang.R;

import java.util.Hashtable;

public class QrDialogUtil {
    /**
     * Size of every generated QR bitmap in pixels. The bit matrix is requested at the same size,
     * so each matrix cell maps to one pixel.
     */
    private static int qrWidth = 400;
    private static int qrHeight = 400;

    public static Dialog showSensorQrDialog(final Activity activity, String name, String sensorId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert);
        View view = LayoutInflater.from(activity).inflate(R.layout.dlg_sensor_qr, null);
        TextView nameView = (TextView) view.findViewById(R.id.tv_name);
        final TextView sensorIdView = (TextView) view.findViewById(R.id.tv_sensor_id);
        ImageView qrView = (ImageView) view.findViewById(R.id.iv_qr);

        nameView.setText(name);
        sensorIdView.setText(sensorId);
        sensorIdView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("sensor", sensorIdView.getText().toString()));
                Toast.makeText(activity, R.string.copied, Toast.LENGTH_SHORT).show();

                return true;
            }
        });
        // A null or empty sensorId yields a null bitmap, which leaves the image view empty.
        Bitmap bitmap = createQrBitmap(sensorId);

        qrView.setImageBitmap(bitmap);

        builder.setView(view).setCancelable(true);

        AlertDialog dialog = builder.create();
        // Shown here and also returned, so the caller can dismiss it.
        dialog.show();

        return dialog;
    }

    public static Bitmap createQrBitmap(String content) {

        try {
            // Null or empty content returns null instead of being encoded.
            if (content == null || "".equals(content)) {
                return null;
            }

            if (content.length() < 1) {
                return null;
            }

            Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
            //内容所使用编码
            hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
            BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, qrWidth, qrHeight, hst);

            // 二维矩阵转为一维像素数组
            int pixels[] = new int[qrWidth * qrHeight];

            for (int y = 0; y < qrHeight; ++y) {
                for (int x = 0; x < qrWidth; ++x) {
                    if (bitMatrix.get(x, y)) {
                        // Row-major index: cell (x=3, y=2) goes to 2 * 400 + 3 = 803. Set cells
                        // become opaque black and the rest opaque white.
                        pixels[y * qrWidth + x] = 0xff000000;
                    } else {
                        pixels[y * qrWidth + x] = 0xffffffff;
                    }
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(qrWidth, qrHeight, Bitmap.Config.ARGB_8888);

            bitmap.setPixels(pixels, 0, qrWidth, 0, 0, qrWidth, qrHeight);

            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }

        // Reached only after a WriterException, which is printed and reported as null.
        return null;
    }
}
