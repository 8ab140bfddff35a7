/*
 * Scans a QR code with the camera and hands its text back to the caller (started for a result).
 * The screen is built in code: a full-screen camera preview with a hint line. Without the CAMERA
 * permission it asks for it, and a refusal finishes cancelled with a message. The camera is
 * opened in onResume and released in onPause; each preview frame (NV21, whose first width*height
 * bytes are the luminance) is decoded with zxing on one worker thread, skipping frames while a
 * decode is running. The first code found is returned as RESULT_OK with its text in the extra
 * "payload"; back leaves the default RESULT_CANCELED.
 */
package cn.evvonia.kebiao.life;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ScannerActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final int PERMISSION = 1;
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    /** The open camera, null while paused or before the permission is granted. */
    Camera camera;
    private SurfaceHolder holder;
    /** Set between surfaceCreated and surfaceDestroyed: only then can the preview be shown. */
    private boolean surfaceReady;
    private int width, height;
    /** decoding skips frames while the worker is busy; done ignores everything after the first code. */
    private volatile boolean decoding, done;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(0xff000000);
        SurfaceView preview = new SurfaceView(this); holder = preview.getHolder(); holder.addCallback(this);
        root.addView(preview, new FrameLayout.LayoutParams(-1, -1));
        TextView hint = new TextView(this); hint.setText("将设备二维码放入画面中，即可自动识别"); hint.setTextColor(0xffffffff);
        hint.setTextSize(15); hint.setGravity(Gravity.CENTER); hint.setPadding(0, 0, 0, Math.round(48 * getResources().getDisplayMetrics().density));
        root.addView(hint, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        setContentView(root);
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION);
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code != PERMISSION) return;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) openCamera();
        else cancel("没有相机权限，无法扫码。可在系统设置中允许后再试。");
    }

    @Override protected void onResume() {
        super.onResume();
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) openCamera();
    }

    /** Opens the back camera with continuous focus when offered; a camera that cannot open cancels the scan. */
    private void openCamera() {
        if (camera != null || done) return;
        try {
            camera = Camera.open();
            if (camera == null) throw new RuntimeException("no back camera");
            Camera.Parameters parameters = camera.getParameters();
            List<String> focus = parameters.getSupportedFocusModes();
            if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE); camera.setParameters(parameters);
            }
            Camera.Size size = camera.getParameters().getPreviewSize(); width = size.width; height = size.height;
            camera.setDisplayOrientation(90);
            camera.setPreviewCallback(this);
            if (surfaceReady) startPreview();
        } catch (RuntimeException e) {
            release(); cancel("无法打开相机，请稍后再试。");
        }
    }

    private void startPreview() {
        try { camera.setPreviewDisplay(holder); camera.startPreview(); }
        catch (Exception e) { release(); cancel("无法打开相机，请稍后再试。"); }
    }

    @Override public void surfaceCreated(SurfaceHolder h) { surfaceReady = true; if (camera != null) startPreview(); }
    @Override public void surfaceChanged(SurfaceHolder h, int format, int w, int hgt) {}
    @Override public void surfaceDestroyed(SurfaceHolder h) { surfaceReady = false; if (camera != null) camera.stopPreview(); }

    @Override public void onPreviewFrame(byte[] data, Camera cam) {
        if (decoding || done || data == null) return;
        decoding = true; int w = width, h = height;
        decoder.execute(() -> {
            String text = decode(data, w, h); decoding = false;
            if (text != null) runOnUiThread(() -> deliver(text));
        });
    }

    /** The QR code's text in an NV21 frame, or null when the frame holds none. */
    static String decode(byte[] nv21, int w, int h) {
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(nv21, w, h, 0, 0, w, h, false);
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (Exception e) {
            return null;
        }
    }

    private void deliver(String text) {
        if (done) return;
        done = true; release();
        setResult(RESULT_OK, new Intent().putExtra("payload", text)); finish();
    }

    private void cancel(String message) {
        done = true; Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        setResult(RESULT_CANCELED); finish();
    }

    private void release() {
        if (camera == null) return;
        camera.setPreviewCallback(null); camera.stopPreview(); camera.release(); camera = null;
    }

    @Override protected void onPause() { release(); super.onPause(); }
    @Override protected void onDestroy() { release(); decoder.shutdownNow(); super.onDestroy(); }
}
