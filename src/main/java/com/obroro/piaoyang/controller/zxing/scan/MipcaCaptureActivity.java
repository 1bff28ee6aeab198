/*
 * Scans QR codes from the camera's preview frames. onResume opens the camera and registers this
 * activity for frames, and onPause releases it. surfaceCreated attaches the preview display if a
 * camera is open at that moment. Each frame goes through onPreviewFrame into the shared reader.
 * The first decoded text sets done and goes to onScanned, which either forwards it or returns it
 * as the result, and then closes the screen.
 */
package com.obroro.piaoyang.controller.zxing.scan;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.obroro.piaoyang.R;
import com.obroro.piaoyang.controller.lock.LockingActivity_;

import java.io.IOException;

/**
 * The QR scanner: it decodes the camera's preview frames. Opened from the map ("source" =
 * "main") it goes on to unlock the bike with the code as "url"; otherwise it answers the code as
 * "bikeNo".
 */
public class MipcaCaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * One reader is reused for every frame; it is reset after each attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private Camera camera;
    /**
     * Set once a code is decoded and never cleared, so onScanned runs at most once per activity
     * instance even if frames keep arriving.
     */
    private boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        ((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open throws a RuntimeException when the camera can't be connected; the catch
            // then shows a toast and closes the screen.
            camera = Camera.open();
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (RuntimeException e) {
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The frame callback is removed before the preview stops and the camera is released,
            // so no frame is delivered for a released camera. Setting the field to null makes
            // surfaceCreated and a later onPause skip it.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The display is attached only if the surface appears while a camera is open.
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                // the frames still arrive without a display
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Reads a frame's brightness plane (NV21) for a code.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (done || data == null) {
            return;
        }
        // The preview size is read for each frame, so the luminance source always matches the
        // current frame's dimensions.
        Camera.Size size = camera.getParameters().getPreviewSize();
        try {
            // The crop covers the whole frame from (0,0), unreversed. For a 640x480 preview, the
            // first 307200 bytes, which form the NV21 brightness plane, are read and binarized.
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))));
            // done is set before onScanned, so frames that arrive while the screen closes are
            // dropped at the check above.
            done = true;
            onScanned(result.getText());
        } catch (NotFoundException e) {
            // no code in this frame: wait for the next
        } finally {
            // Runs on success and on a miss alike, so no state from one frame carries into the
            // next.
            reader.reset();
        }
    }

    private void onScanned(String text) {
        // Only the "main" source starts LockingActivity_ with the text as "url". That path sets no
        // result, so its caller gets the default cancelled result.
        if ("main".equals(getIntent().getStringExtra("source"))) {
            startActivity(new Intent(this, LockingActivity_.class).putExtra("url", text));
        } else {
            setResult(RESULT_OK, new Intent().putExtra("bikeNo", text));
        }
        finish();
    }
}
