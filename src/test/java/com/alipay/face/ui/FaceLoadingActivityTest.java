/*
 * Tests for the loading page, which checks the device and the session before handing over to the
 * face page. Each test starts the page through the fixture's startLoading, which takes a session
 * id and an optional Intent, and drives it with permission results, back presses and message-box
 * answers. It then reads either the next started activity or the fixture's shared results list.
 * Each entry in that list is the code reported to the caller and a sub code, joined by "|". Tests
 * that change shared static state, such as the SDK level, restore it in a finally block so later
 * tests see the real value.
 */
package com.alipay.face.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;

import com.alipay.face.SessionFixture;
import com.alipay.face.ToygerConst.ZcodeConstants;
import com.alipay.face.ToygerPresenter;
import com.alipay.face.network.model.NetworkEnv;
import com.alipay.fintech.face.verify.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

public class FaceLoadingActivityTest extends SessionFixture {

    @Test
    public void knownSessionOpensTheFacePage() {
        // Camera permission is granted before the page starts, so the page goes straight to the
        // face page without asking for it.
        grant(Manifest.permission.CAMERA);
        // The landscape orientation extra is what makes the page open ToygerLandActivity rather
        // than the portrait page. The comeFrom extra must be passed through unchanged to the face
        // page.
        Intent intent = new Intent().putExtra("ext_params_key_screen_orientation", "ext_params_val_screen_land")
                .putExtra("comeFrom", "shop").putExtra("toyger_meta_info", "{\"app\":\"shop\"}");
        FaceLoadingActivity activity = startLoading("zim-face", intent);
        waitFor(activity::isFinishing);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ToygerLandActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("shop", started.getStringExtra("comeFrom"));
        // The collection config comes from the session, so this session must set its g value to
        // 10.
        assertEquals(10, ToygerPresenter.INSTANCE.getFaceConfig().getColl().g);
        assertEquals(gateway.url().replace("/gateway", "/oss"), ToygerPresenter.INSTANCE.ossConfig.OssEndPoint);
        // A successful hand-over reports nothing to the caller.
        assertTrue(results.isEmpty());
    }

    /** Starts the loading page, answers its box with OK and returns what the caller got. */
    private String errorAfterBox(String zimId, int title) {
        FaceLoadingActivity activity = startLoading(zimId);
        answerBox(activity, title, true);
        assertTrue(activity.isFinishing());
        // Removing the entry leaves the list empty again. Several calls in one test can then each
        // read only their own code.
        return results.remove(0);
    }

    @Test
    public void loadingErrorsShowTheirBoxThenReport() {
        // An empty sub code still leaves the trailing "|". Three different broken sessions all end
        // with the same network-init code under the network box.
        assertEquals(ZcodeConstants.ZCODE_NET_INIT_ERROR + "|", errorAfterBox("zim-unknown", R.string.message_box_title_network));
        assertEquals(ZcodeConstants.ZCODE_NET_INIT_ERROR + "|", errorAfterBox("zim-wish-broken", R.string.message_box_title_network));
        assertEquals(ZcodeConstants.ZCODE_NET_INIT_ERROR + "|", errorAfterBox("zim-no-collection", R.string.message_box_title_network));
        // The connection to this loopback port fails. The valid session zim-face therefore gets
        // the plain network error instead of the init error.
        ToygerPresenter.INSTANCE.networkEnv = new NetworkEnv("http://127.0.0.1:1/gateway");
        assertEquals(ZcodeConstants.ZCODE_NETWORK_ERROR + "|", errorAfterBox("zim-face", R.string.message_box_title_network));
    }

    @Test
    public void withoutBoxesTheCodeGoesAtOnce() {
        // With boxes turned off, the code is reported without any answerBox call, and the page is
        // already finishing.
        ToygerPresenter.INSTANCE.messageBoxEnabled = false;
        FaceLoadingActivity activity = startLoading("zim-unknown");
        assertEquals(ZcodeConstants.ZCODE_NET_INIT_ERROR + "|", nextResult());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deviceChecksRefuseBackCameraOnlyAndOldSystems() {
        // A device whose only camera faces back is refused with the no-front-camera code under the
        // not-supported box.
        onlyCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        assertEquals(ZcodeConstants.ZCODE_NO_FRANT_CAMERA + "|", errorAfterBox("zim-face", R.string.message_box_title_not_support));
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field shared across tests, so it is reset in the finally block even
        // when the assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR1);
        try {
            assertEquals(ZcodeConstants.ZCODE_OS_VERSION_LOW + "|", errorAfterBox("zim-face", R.string.message_box_title_not_support));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void wishFlowGatesStorageAndScreen() {
        // Registering stats for the data directory with only 50 available blocks makes the device
        // look almost full. The wish session then ends with Z1034 under the wish-failed box.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50, 50);
        assertEquals("Z1034|", errorAfterBox("zim-wish", R.string.wish_message_box_title_failed));
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT_WATCH);
        try {
            assertEquals("Z1029|", errorAfterBox("zim-wish", R.string.wish_message_box_title_sys_not_support));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void permissionsAreAskedThenGrantedOrRefused() {
        // An empty Intent and no granted camera permission make the page request permissions. The
        // test waits for that request before answering it.
        FaceLoadingActivity refused = startLoading("zim-face", new Intent());
        waitFor(() -> shadowOf(refused).getLastRequestedPermission() != null);
        refused.onRequestPermissionsResult(FaceLoadingActivity.TOYGER_PERMISSION_REQUEST_CODE,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        answerBox(refused, R.string.message_box_title_not_support, true);
        assertEquals(ZcodeConstants.ZCODE_NO_CAMERA_PERMISSION + "|", results.remove(0));

        FaceLoadingActivity granted = startLoading("zim-face", new Intent());
        waitFor(() -> shadowOf(granted).getLastRequestedPermission() != null);
        // The permission is granted in the shadow before the result arrives, so any later check by
        // the page also sees it granted.
        grant(Manifest.permission.CAMERA);
        granted.onRequestPermissionsResult(FaceLoadingActivity.TOYGER_PERMISSION_REQUEST_CODE,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(granted::isFinishing);
        // No orientation extra was given, so the page opens the portrait face page.
        assertEquals(ToygerPortActivity.class.getName(), shadowOf(granted).getNextStartedActivity().getComponent().getClassName());

        FaceLoadingActivity wish = startLoading("zim-wish");
        waitFor(() -> shadowOf(wish).getLastRequestedPermission() != null);
        // For the wish session, the first permission asked for is RECORD_AUDIO, not the camera.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(wish).getLastRequestedPermission().requestedPermissions[0]);
        wish.onRequestPermissionsResult(FaceLoadingActivity.TOYGER_PERMISSION_REQUEST_CODE,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        answerBox(wish, R.string.wish_message_box_title_failed, true);
        assertEquals(ZcodeConstants.ZCODE_NO_AUDIO_PERMISSION + "|", results.remove(0));
    }

    @Test
    public void backAsksToExitAndOkReportsUserBack() {
        FaceLoadingActivity activity = startLoading("zim-wish");
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        activity.onBackPressed();
        // Cancelling the exit box leaves the page running and reports nothing.
        answerBox(activity, R.string.wish_dlg_exit_title, false);
        assertFalse(activity.isFinishing());
        assertTrue(results.isEmpty());
        activity.onBackPressed();
        answerBox(activity, R.string.wish_dlg_exit_title, true);
        assertTrue(activity.isFinishing());
        // results.get is used here rather than remove, so the second user-back code below sits at
        // index 1.
        assertEquals(ZcodeConstants.ZCODE_USER_BACK + "|", results.get(0));
        // Clearing wishConfig makes the next page use the plain exit box instead of the wish exit
        // dialog.
        ToygerPresenter.INSTANCE.wishConfig = null;
        FaceLoadingActivity plain = startLoading("zim-face", new Intent());
        plain.onBackPressed();
        answerBox(plain, R.string.message_box_title_exit_tip, true);
        assertEquals(ZcodeConstants.ZCODE_USER_BACK + "|", results.get(1));
    }
}
