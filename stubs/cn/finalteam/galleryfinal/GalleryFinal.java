/*
 * Stand-in for GalleryFinal (cn.finalteam.galleryfinal), the photo picker library; it is not
 * served. Opening the album or the camera starts the platform's pick or capture intent (through
 * PhotoSelectActivity) and hands the chosen file's path to the callback.
 */
package cn.finalteam.galleryfinal;

import android.content.Intent;

import cn.finalteam.galleryfinal.model.PhotoInfo;

import java.util.List;

public class GalleryFinal {

    private static CoreConfig mCoreConfig;
    private static FunctionConfig mCurrentFunctionConfig;
    private static int mRequestCode;
    private static OnHanlderResultCallback mCallback;

    public static void init(CoreConfig coreConfig) {
        mCoreConfig = coreConfig;
    }

    /** Lets the user pick one photo from the album. */
    public static void openGallerySingle(int requestCode, FunctionConfig config, OnHanlderResultCallback callback) {
        open(requestCode, config, callback, PhotoSelectActivity.MODE_ALBUM);
    }

    /** Lets the user take one photo with the camera. */
    public static void openCamera(int requestCode, FunctionConfig config, OnHanlderResultCallback callback) {
        open(requestCode, config, callback, PhotoSelectActivity.MODE_CAMERA);
    }

    private static void open(int requestCode, FunctionConfig config, OnHanlderResultCallback callback, int mode) {
        if (mCoreConfig == null) {
            if (callback != null) {
                callback.onHanlderFailure(requestCode, "GalleryFinal is not initialised");
            }
            return;
        }
        mRequestCode = requestCode;
        mCallback = callback;
        // The chosen settings are kept, but nothing in this stub reads them, so no crop, rotate or
        // edit step follows a pick, unlike GalleryFinal, which uses these settings to offer those
        // steps.
        mCurrentFunctionConfig = config != null ? config : mCoreConfig.getFunctionConfig();
        Intent intent = new Intent(mCoreConfig.getContext(), PhotoSelectActivity.class);
        intent.putExtra(PhotoSelectActivity.EXTRA_MODE, mode);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mCoreConfig.getContext().startActivity(intent);
    }

    public static int getRequestCode() {
        return mRequestCode;
    }

    public static OnHanlderResultCallback getCallback() {
        return mCallback;
    }

    /** The library's own (misspelled) callback names. */
    public interface OnHanlderResultCallback {
        void onHanlderSuccess(int reqeustCode, List<PhotoInfo> resultList);

        void onHanlderFailure(int requestCode, String errorMsg);
    }
}
