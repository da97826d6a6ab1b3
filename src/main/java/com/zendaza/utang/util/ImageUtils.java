/*
 * Static image helpers that crop a bitmap to a circle, turn a file, media-store or document URI
 * into a file path, and turn a path into a file URI. The path lookups share queryData, which reads
 * the media DATA column of the first matching row.
 */
package com.zendaza.utang.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;

public class ImageUtils {

    // 裁成圆形（取中间的正方形）
    public static Bitmap toRoundBitmap(Bitmap source) {
        // For a 200x100 source, size is 100 and the crop starts at x = 50, y = 0, so the centred
        // square is drawn as a circle of radius 50.
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(Bitmap.createBitmap(source, (source.getWidth() - size) / 2,
                (source.getHeight() - size) / 2, size, size), BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        new Canvas(result).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return result;
    }

    // file:// 地址的文件路径，其他地址为 null
    public static String getFilePath(Uri uri) {
        return "file".equals(uri.getScheme()) ? uri.getPath() : null;
    }

    // 媒体库地址对应的文件路径
    public static String queryFilePath(Context context, Uri uri) {
        return queryData(context, uri, null, null);
    }

    // 文档地址（image:123）对应的媒体库文件路径
    public static String getDocumentPath(Context context, Uri uri) {
        if (!DocumentsContract.isDocumentUri(context, uri)) {
            return null;
        }
        String id = DocumentsContract.getDocumentId(uri);
        // Only the part after the first colon is used as the media _ID. With no colon, indexOf
        // gives -1 and the whole id is used.
        return queryData(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=?",
                new String[]{id.substring(id.indexOf(':') + 1)});
    }

    public static Uri getImageUri(Context context, String path) {
        return Uri.fromFile(new File(path));
    }

    /**
     * Returns null when the resolver gives no cursor or the cursor has no rows, and the cursor is
     * closed in every case.
     */
    private static String queryData(Context context, Uri uri, String selection, String[] args) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, selection, args, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
