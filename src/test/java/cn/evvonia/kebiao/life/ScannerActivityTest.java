/*
 * Tests the camera scan path. LifeActivity starts ScannerActivity for a result with request code
 * 10, and the test feeds a synthetic preview frame holding a QR code to the scanner's camera. The
 * scanner's payload is then handed back to LifeActivity, which loads the device it names. A blank
 * payload must give a parse message dialog. A refused camera permission must finish the scanner as
 * cancelled, with a toast.
 */
package cn.evvonia.kebiao.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A preview frame (NV21) of the camera's preview size showing the QR code of text. */
    private static byte[] frame(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // NV21 is a full-size luma plane followed by interleaved chroma at quarter resolution, so
        // it takes width*height*3/2 bytes; a 640x480 preview gives 460800.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // Filling with 128 makes the chroma neutral, so only the luma written below carries the
        // picture.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++) nv21[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
        return nv21;
    }

    private LifeActivity loggedInLife(String phone) {
        LifeActivity life = Robolectric.buildActivity(LifeActivity.class).setup().get();
        LifeActivityTest.login(life, phone);
        return life;
    }

    /** A device address and a bare device number, each read by the camera, load that device. */
    @Test public void scannedDeviceCodeReturnsToLifeWhichLoadsTheDevice() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        LifeActivity life = loggedInLife("13900000401");
        // Each pair is the scanned text and the device name LifeActivity must then show: first a
        // URL holding the device number, then the bare number.
        String[][] codes = {{"https://localhost/d/860100000000001", "7号楼 洗衣机 A"}, {"860100000000002", "7号楼 烘干机 B"}};
        for (String[] code : codes) {
            Ui.click(life, "扫一扫");
            Ui.click(life, "打开相机");
            ShadowActivity.IntentForResult started = shadowOf(life).getNextStartedActivityForResult();
            assertEquals(10, started.requestCode);
            ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, started.intent).setup().get();
            shadowOf(scanner.camera).invokePreviewCallback(frame(scanner.camera, code[0]));
            // The scanner decodes and finishes off the main thread, so the main looper is pumped
            // until it is finishing.
            Ui.until(scanner::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
            assertEquals(code[0], shadowOf(scanner).getResultIntent().getStringExtra("payload"));
            // The two activities were built separately, so the scanner's result is delivered to
            // LifeActivity by hand, matched by the original request intent.
            shadowOf(life).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
            Ui.untilShown(life, code[1]);
        }
    }

    @Test public void blankCodeShowsTheParseMessage() {
        LifeActivity life = loggedInLife("13900000402");
        Ui.click(life, "打开相机");
        Intent scanner = shadowOf(life).getNextStartedActivityForResult().intent;
        // Two spaces stand for a code with no content, which must be treated as empty rather than
        // as a device number.
        shadowOf(life).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("payload", "  "));
        assertTrue(Ui.dialog(), Ui.dialog().contains("没有读到二维码内容"));
    }

    @Test public void refusedPermissionReturnsCancelled() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);
        scanner.onRequestPermissionsResult(shadowOf(scanner).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("相机权限"));
    }
}
