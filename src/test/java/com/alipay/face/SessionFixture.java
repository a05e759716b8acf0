/*
 * Gives Robolectric tests a ready session: one GatewayServer per test class serving
 * stubs/sessions.json, and before each test a device with only a front camera, storage stats and a
 * reset ToygerPresenter whose listener records results. Helpers start the loading page or follow
 * it to the face page, feed camera frames, pump the main looper until a condition holds, and
 * answer message boxes.
 */
package com.alipay.face;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.alipay.face.network.model.NetworkEnv;
import com.alipay.face.ui.FaceLoadingActivity;
import com.alipay.face.ui.ToygerPortActivity;
import com.alipay.face.ui.toyger.FaceShowPresenter;
import com.alipay.face.ui.overlay.CommAlertOverlay;
import com.alipay.fintech.face.verify.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.GatewayServer;

/** A device with a front camera, the stand-in gateway, and the caller's listener. */
@RunWith(RobolectricTestRunner.class)
public abstract class SessionFixture {
    protected static GatewayServer gateway;
    /** What the caller's listener received, as "zcode|subCode". */
    protected final List<String> results = new ArrayList<>();

    @BeforeClass
    public static void startGateway() throws Exception {
        gateway = new GatewayServer("stubs/sessions.json");
    }

    @AfterClass
    public static void stopGateway() {
        gateway.stop();
    }

    @Before
    public void newSession() {
        onlyCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        // Registers 100000 blocks, with 50000 free and 50000 available, for the data directory.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        // The presenter is a singleton that outlives each test, so its protocol, configs, message
        // box flag, gateway env and listener are all reset here.
        ToygerPresenter.INSTANCE.setProtocol(null);
        ToygerPresenter.INSTANCE.ossConfig = null;
        ToygerPresenter.INSTANCE.wishConfig = null;
        ToygerPresenter.INSTANCE.messageBoxEnabled = true;
        ToygerPresenter.INSTANCE.networkEnv = new NetworkEnv(gateway.url());
        ToygerPresenter.INSTANCE.resultListener = (zcode, subCode) -> results.add(zcode + "|" + subCode);
    }

    protected static void onlyCamera(int facing) {
        // Clears all cameras first, so afterwards the device has exactly camera 0, with the given
        // facing.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(0, info);
    }

    protected static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    protected FaceLoadingActivity startLoading(String zimId, Intent intent) {
        ToygerPresenter.INSTANCE.zimId = zimId;
        // setup() runs create, start and resume, so the zim id must be set before it.
        return Robolectric.buildActivity(FaceLoadingActivity.class, intent).setup().get();
    }

    protected FaceLoadingActivity startLoading(String zimId) {
        // Grants the camera permission first; the two-argument overload leaves permissions to the
        // test.
        grant(Manifest.permission.CAMERA);
        return startLoading(zimId, new Intent());
    }

    /** Opens the face page the way the loading page does for the session. */
    protected ToygerPortActivity startFacePage(String zimId) {
        FaceLoadingActivity loading = startLoading(zimId);
        // The loading page finishes once it has started the next page; the intent it started is
        // then used to build a new face activity.
        waitFor(loading::isFinishing);
        Intent intent = shadowOf(loading).getNextStartedActivity();
        return Robolectric.buildActivity(ToygerPortActivity.class, intent).setup().get();
    }

    protected static FaceShowPresenter presenter(ToygerPortActivity page) {
        // The cast holds because ToygerPortActivity always creates a FaceShowPresenter, and tests
        // need its fields.
        return (FaceShowPresenter) page.mPresenter;
    }

    /** A 640x480 NV21 frame whose luma alternates between low and high in stripes. */
    protected static byte[] frame(int low, int high) {
        // The frame holds 640x480 luma bytes plus half as many chroma bytes: 307200 + 153600 =
        // 460800. Filling with 128 leaves the chroma neutral.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 128);
        for (int index = 0; index < 640 * 480; index++) {
            // index / 8 switches every 8 pixels: pixels 0 to 7 get low, 8 to 15 get high. Since
            // 640 is a multiple of 16, every row starts with low and the stripes are vertical.
            nv21[index] = (byte) ((index / 8) % 2 == 0 ? low : high);
        }
        return nv21;
    }

    /** Feeds the frame to the face page's camera until the condition holds. */
    protected static void feedUntil(ToygerPortActivity page, byte[] frame, BooleanSupplier condition) {
        waitFor(() -> {
            // Read on every round, since the camera may open only after some looper passes; until
            // then no frame is fed.
            Camera camera = presenter(page).mCameraSurfaceView.mCamera;
            if (camera != null) {
                shadowOf(camera).invokePreviewCallback(frame);
            }
            return condition.getAsBoolean();
        });
    }

    /** Runs the main looper until the condition holds, while the network works on its threads. */
    protected static void waitFor(BooleanSupplier condition) {
        // Each round runs every pending main-looper task, then sleeps 5 ms so executor threads can
        // finish requests and post their results. After 10 seconds it fails with an
        // AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the caller's next result and takes it. */
    protected String nextResult() {
        waitFor(() -> !results.isEmpty());
        return results.remove(0);
    }

    protected static CommAlertOverlay waitForBox(Activity activity) {
        // Looked up once; the wait only watches its visibility, so a box that is already shown
        // passes at once.
        CommAlertOverlay box = activity.findViewById(R.id.message_box_overlay);
        waitFor(() -> box.getVisibility() == View.VISIBLE);
        return box;
    }

    protected static String text(View parent, int id) {
        return ((android.widget.TextView) parent.findViewById(id)).getText().toString();
    }

    /** Waits for the box, checks its title and clicks one of its buttons. */
    protected static void answerBox(Activity activity, int title, boolean ok) {
        CommAlertOverlay box = waitForBox(activity);
        org.junit.Assert.assertEquals(activity.getString(title), text(box, R.id.comm_alert_title));
        box.findViewById(ok ? R.id.comm_alert_confirm : R.id.comm_alert_cancel).performClick();
        // Runs what the click posted to the main looper before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
