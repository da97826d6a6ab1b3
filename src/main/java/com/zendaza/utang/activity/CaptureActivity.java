/*
 * Runs a QR code scanner. A SurfaceView shows the camera preview; single frames are requested with
 * one-shot preview callbacks, decoded with zxing on a dedicated HandlerThread, and the result goes
 * back to the main thread. Capture starts only once the activity is resumed and the surface
 * exists, whichever comes second, and the camera is released on pause, on surface loss and on
 * destroy. The scanning flag links the threads: a frame is decoded only while it is true, a miss
 * asks for the next frame, and a hit clears it and calls handleDecode. An inactivity timer closes
 * the screen after five minutes.
 */
package com.zendaza.utang.activity;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.telvitia.state.LogHelper;
import com.zendaza.xuetang.R;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * 二维码扫描基类：相机预览，逐帧交给 zxing 解码，解出后回调 handleDecode。
 * 解出一次后停止解码，直到下一次 onResume 重新开始。相机权限由主界面申请。
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    protected InactivityTimer inactivityTimer;

    private SurfaceHolder surfaceHolder;
    /**
     * startCapture needs both hasSurface and resumed, and each of the two callbacks checks the
     * other flag.
     */
    private boolean hasSurface;
    private boolean resumed;
    private Camera camera;
    private Camera.Size previewSize;
    /**
     * 解码中或已解出时为 false，不再请求新帧
     */
    private boolean scanning;

    private HandlerThread decodeThread;
    private Handler decodeHandler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * After onCreate the reader is used only on the decode thread, and it is reset after each
     * frame.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout();
        initViews();
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Limits decoding to QR codes, so other barcode formats are never reported.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        reader.setHints(hints);
        inactivityTimer = new InactivityTimer();
    }

    /**
     * 设置界面布局
     */
    protected void setLayout() {
        setContentView(R.layout.activity_capture);
    }

    /**
     * 预览界面初始化
     */
    protected void initViews() {
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Restarts the five-minute countdown on every resume.
        inactivityTimer.onActivity();
        if (hasSurface) {
            startCapture();
        }
    }

    @Override
    public void onPause() {
        resumed = false;
        inactivityTimer.cancel();
        // Because the camera is released on pause, onResume reopens it through startCapture while
        // the surface still exists.
        closeCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        inactivityTimer.cancel();
        closeCamera();
        if (decodeThread != null) {
            // quit drops pending decode tasks, and any result already posted to the main thread is
            // ignored because closeCamera cleared scanning.
            decodeThread.quit();
        }
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Ignores repeated surfaceCreated calls while a surface is already held.
        if (!hasSurface) {
            hasSurface = true;
            if (resumed) {
                startCapture();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The preview cannot continue without a surface. A new surfaceCreated starts capture again
        // if the activity is resumed.
        hasSurface = false;
        closeCamera();
    }

    /**
     * 打开相机并开始解码；相机已打开时只重新开始解码
     */
    private void startCapture() {
        // An already open camera is reused, and only the frame requests restart.
        if (camera == null) {
            try {
                camera = Camera.open();
                // Camera.open returns null on a device without a back-facing camera, and capture
                // then does not start.
                if (camera == null) {
                    return;
                }
                // Rotates only the on-screen preview by 90 degrees; the frames given to
                // onPreviewFrame keep the sensor's orientation, and decode receives them as they
                // are.
                camera.setDisplayOrientation(90);
                camera.setPreviewDisplay(surfaceHolder);
                // Stored for onPreviewFrame, which takes each frame's width and height from it.
                previewSize = camera.getParameters().getPreviewSize();
                camera.startPreview();
            } catch (IOException | RuntimeException e) {
                LogHelper.error("CaptureActivity", "camera: " + e);
                closeCamera();
                return;
            }
        }
        // The decode thread is created once and kept across pauses until onDestroy.
        if (decodeThread == null) {
            decodeThread = new HandlerThread("decode");
            decodeThread.start();
            decodeHandler = new Handler(decodeThread.getLooper());
        }
        scanning = true;
        // One-shot: exactly one frame is delivered, and decode asks for the next one after a miss.
        camera.setOneShotPreviewCallback(this);
    }

    private void closeCamera() {
        // Cleared first, so decode results still in flight are dropped by the check on the main
        // thread.
        scanning = false;
        if (camera != null) {
            // Removes a pending one-shot request before stopping and releasing the camera.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera frameCamera) {
        // Frames that arrive after closeCamera, or before the decode thread exists, are ignored.
        if (!scanning || data == null || decodeHandler == null) {
            return;
        }
        // Width and height are captured now, so the decode task never reads previewSize from its
        // own thread.
        final int width = previewSize.width;
        final int height = previewSize.height;
        decodeHandler.post(new Runnable() {
            @Override
            public void run() {
                decode(data, width, height);
            }
        });
    }

    /**
     * 在解码线程中解一帧（NV21，前 width*height 字节为亮度）
     */
    private void decode(byte[] data, int width, int height) {
        Result rawResult = null;
        PlanarYUVLuminanceSource source = null;
        try {
            // The crop rectangle is the full frame, so the whole preview is searched.
            source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            rawResult = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException | IllegalArgumentException e) {
            // 本帧没有可识别的二维码
        } finally {
            // reset clears the state that decodeWithState left in the reader, whether or not a
            // code was found.
            reader.reset();
        }
        final Result result = rawResult;
        final PlanarYUVLuminanceSource frame = source;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Scanning may have stopped while this frame was decoding, for example after
                // onPause; the result is then dropped and no new frame is requested.
                if (!scanning) {
                    return;
                }
                if (result == null) {
                    // A miss asks for the next frame, and this loop runs frame by frame until a
                    // code is found or scanning stops.
                    camera.setOneShotPreviewCallback(CaptureActivity.this);
                } else {
                    // Cleared before handleDecode so no further frames are processed; scanning
                    // starts again only through startCapture, on the next resume or surface
                    // creation.
                    scanning = false;
                    // The thumbnail is rendered from the luminance data of the decoded frame and
                    // passed on as the barcode image.
                    int[] pixels = frame.renderThumbnail();
                    Bitmap barcode = Bitmap.createBitmap(pixels, frame.getThumbnailWidth(),
                            frame.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
                    handleDecode(result, barcode);
                }
            }
        });
    }

    /**
     * 处理扫描结果，由子类实现
     */
    public void handleDecode(Result rawResult, Bitmap barcode) {
        // The base version only restarts the inactivity timer and gives feedback; subclasses add
        // the handling of rawResult.
        inactivityTimer.onActivity();
        playBeepAndVibrate();
    }

    /**
     * 提示音和震动
     */
    protected void playBeepAndVibrate() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The tone plays only in normal ringer mode, while the vibration below runs in every mode.
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME / 2);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 200);
            // Releases the ToneGenerator 300 ms later, after the 200 ms tone has finished.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tone.release();
                }
            }, 300);
        }
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(200L);
    }

    /**
     * 一段时间没有扫描动作则关闭扫描界面
     */
    protected class InactivityTimer implements Runnable {

        /**
         * 5 * 60 * 1000 = 300000 ms, that is five minutes.
         */
        private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

        public void onActivity() {
            // Removing the pending run first makes every call restart the countdown instead of
            // queueing a second one.
            cancel();
            mainHandler.postDelayed(this, INACTIVITY_DELAY_MS);
        }

        public void cancel() {
            mainHandler.removeCallbacks(this);
        }

        @Override
        public void run() {
            LogHelper.info("CaptureActivity", "Finishing capture after inactivity");
            // Runs on the main thread through mainHandler.
            finish();
        }
    }
}
