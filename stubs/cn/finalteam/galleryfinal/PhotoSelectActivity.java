/*
 * Stand-in for GalleryFinal's picker screen: it starts the platform's album pick (ACTION_PICK) or
 * camera capture (ACTION_IMAGE_CAPTURE into a file) and hands the photo's path to GalleryFinal's
 * callback, then closes.
 */
package cn.finalteam.galleryfinal;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import cn.finalteam.galleryfinal.model.PhotoInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoSelectActivity extends Activity {

    static final String EXTRA_MODE = "gallery_mode";
    static final int MODE_ALBUM = 1;
    static final int MODE_CAMERA = 2;
    private static final String KEY_CAMERA_FILE = "camera_file";

    private File cameraFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            String path = savedInstanceState.getString(KEY_CAMERA_FILE);
            cameraFile = path == null ? null : new File(path);
            return;
        }
        int mode = getIntent().getIntExtra(EXTRA_MODE, MODE_ALBUM);
        if (mode == MODE_CAMERA) {
            File dir = getExternalFilesDir(null);
            if (dir == null) {
                dir = getFilesDir();
            }
            dir.mkdirs();
            cameraFile = new File(dir, "IMG" + System.currentTimeMillis() + ".jpg");
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
            startActivityForResult(intent, MODE_CAMERA);
        } else {
            // The album goes to the platform's pick screen, answered by whatever app handles it,
            // unlike GalleryFinal, whose own picker lists the device's photos in a grid.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(intent, MODE_ALBUM);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (cameraFile != null) {
            outState.putString(KEY_CAMERA_FILE, cameraFile.getPath());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String path = null;
        if (resultCode == RESULT_OK) {
            if (requestCode == MODE_CAMERA) {
                path = cameraFile != null && cameraFile.exists() ? cameraFile.getPath() : null;
            } else if (data != null && data.getData() != null) {
                path = pathOf(data.getData());
            }
        }
        GalleryFinal.OnHanlderResultCallback callback = GalleryFinal.getCallback();
        if (callback != null) {
            if (path != null) {
                PhotoInfo photoInfo = new PhotoInfo();
                photoInfo.setPhotoPath(path);
                List<PhotoInfo> list = new ArrayList<>();
                list.add(photoInfo);
                callback.onHanlderSuccess(GalleryFinal.getRequestCode(), list);
            } else {
                callback.onHanlderFailure(GalleryFinal.getRequestCode(), "no photo");
            }
        }
        finish();
    }

    /** A file Uri is its path; a content Uri is looked up in the media store. */
    private String pathOf(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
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
