/*
 * Scans a barcode from the live camera preview and returns its text as the activity result. The
 * camera is opened in onResume and released in onPause, so it exists only while the screen is in
 * front, and surfaceCreated attaches it to the SurfaceView when one is open. Each preview frame
 * goes to onPreviewFrame, which decodes its luminance with one reused MultiFormatReader and
 * finishes with RESULT_OK on the first hit, while frames with no code are ignored.
 */
package com.gardero.guard.barcodescanner;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * 扫码页：打开相机预览，用 ZXing 解码预览帧，识别成功后把文字放在 "CaptureActivity.BARCODE" 中返回
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Null while the activity is paused or after opening failed; onPause and surfaceCreated check
     * for that.
     */
    private Camera camera;
    private Camera.Size previewSize;
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView surfaceView = new SurfaceView(this);
        setContentView(surfaceView);
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open throws RuntimeException when no camera can be connected; the screen then
            // closes without setResult, so the caller gets RESULT_CANCELED.
            camera = Camera.open();
        } catch (RuntimeException e) {
            // 相机不可用
            finish();
            return;
        }
        // Frame size is read once per resume and used to crop every later frame.
        previewSize = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            // The callback is cleared before stopping, so no frame is delivered after release.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // NV21 预览帧的前 width*height 字节即亮度
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
                0, 0, previewSize.width, previewSize.height, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            Intent intent = new Intent();
            intent.putExtra("CaptureActivity.BARCODE", result.getText());
            setResult(RESULT_OK, intent);
            finish();
        } catch (ReaderException e) {
            // 本帧没有可识别的条码，等下一帧
        } finally {
            // Reset runs in finally, so decoder state from one attempt is cleared before the next
            // frame, whether or not it found a code.
            reader.reset();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
