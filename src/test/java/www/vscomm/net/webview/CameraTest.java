/*
 * Checks the camera overlay driven from the page. openCamera shows a small frame holding a
 * SurfaceView, and creating its surface opens the front camera (id 1) and starts the preview.
 * captureCamera arms a single capture, so the next preview frame reaches the named callback as an
 * upright Base64 JPEG, and closeCamera tears everything down. A separate test pins the NV21
 * rotation on a tiny frame.
 */
package www.vscomm.net.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static www.vscomm.net.webview.PageBridgeTest.idle;
import static www.vscomm.net.webview.PageBridgeTest.js;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import comm.Application.AppStarter;
import www.vscomm.net.res.R;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    @Test
    public void previewFrameReachesTheCallbackUpright() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        // The 270-degree front camera is registered as id 1; the assert below expects that id to
        // be the one opened.
        ShadowCamera.addCameraInfo(1, front);
        H5WebView s = AppStarter.start();
        s.jsBridge.openCamera(0, 240, 320, "onPhoto");
        idle();
        RelativeLayout frame = s.findViewById(R.id.cameraFrame);
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertTrue(frame.getLayoutParams().width < s.getScreenWidth() / 2);
        SurfaceView view = (SurfaceView) frame.getChildAt(0);
        // Robolectric does not create the surface by itself, so the holder's callbacks are called
        // by hand, and that is where the camera gets opened.
        for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
            cb.surfaceCreated(view.getHolder());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The open camera is held in a private field, which is read by reflection to reach its
        // shadow.
        Field f = H5WebView.class.getDeclaredField("camera");
        f.setAccessible(true);
        ShadowCamera camera = shadowOf((Camera) f.get(s));
        assertTrue(camera.isPreviewing());

        // NV21 size for 320×240: 76800 luma bytes plus half as many chroma bytes, 115200 in all.
        byte[] frame320x240 = new byte[320 * 240 * 3 / 2];
        String before = js();
        camera.invokePreviewCallback(frame320x240);
        // With no capture armed, preview frames send nothing to the page.
        assertEquals(before, js());
        s.jsBridge.captureCamera(240, 320);
        idle();
        camera.invokePreviewCallback(frame320x240);
        String js = js();
        assertTrue(js.startsWith("javascript:onPhoto('"));
        BufferedImage photo = ImageIO.read(new ByteArrayInputStream(
                Base64.getDecoder().decode(js.substring(20, js.length() - 2))));
        assertEquals(240, photo.getWidth());
        // The 320×240 sensor frame comes out 240×320, turned a quarter turn.
        assertEquals(320, photo.getHeight());

        s.jsBridge.closeCamera();
        idle();
        assertEquals(-1, frame.indexOfChild(view));
        assertEquals(View.INVISIBLE, frame.getVisibility());
        assertFalse(camera.isPreviewing());
    }

    @Test
    public void frameIsTurnedUprightForThe270DegreeFrontSensor() {
        byte[] nv21 = {0, 1, 2, 3, 10, 11, 12, 13, 100, 101, 102, 103};
        // Read as grids, result row r, column c is input row 1−c, column 3−r; for example, the
        // top-left 13 comes from input row 1, column 3. The chroma row's two-byte pairs stay
        // together and swap order.
        assertArrayEquals(new byte[]{13, 3, 12, 2, 11, 1, 10, 0, 102, 103, 100, 101},
                H5WebView.rotateNv21(nv21, 4, 2));
    }
}
