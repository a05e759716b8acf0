/*
 * Tests for the portrait face page and its FaceShowPresenter. The page is driven by feeding camera
 * frames to the stub engine, advancing the main looper's clock, and answering message boxes. The
 * stub engine gives the no-face tip to a frame whose luma spread is under 10, and the brightness
 * tip to one whose mean luma is outside 50 to 210. After three good frames it completes the scan,
 * or first runs one colour per frame when the session asks for a colour phase. Every outcome is
 * read from the fixture's results list as "code|subcode". ToygerFragmentView reads the page's
 * countdown and tip texts.
 */
package com.alipay.face.ui.toyger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import com.alipay.face.SessionFixture;
import com.alipay.face.ToygerConst.ZcodeConstants;
import com.alipay.face.ToygerPresenter;
import com.alipay.face.ui.ToygerPortActivity;
import com.alipay.fintech.face.verify.R;
import com.alipay.zoloz.toyger.face.ToygerFaceService;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;

import java.io.File;
import java.time.Duration;
import java.util.stream.IntStream;

import faceverify.WorkState;

public class FaceShowPresenterTest extends SessionFixture {

    /**
     * This moves the main looper's clock forward and runs every task that falls due in that time,
     * which is how the countdown and timeouts are reached without real waiting.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void framesShowTipsAndCompleteTheScan() {
        ToygerPortActivity page = startFacePage("zim-face");
        ToygerFragmentView view = new ToygerFragmentView(page);
        assertEquals("10", view.countdown());
        feedUntil(page, frame(10, 40), () -> view.prompt().equals(page.getString(R.string.bad_brightness)));
        assertEquals(page.getString(R.string.face_comm_tips_text), view.action());
        // The camera container's height is set to its width times 640/480. For example, a width of
        // 480 gives a height of 640.
        assertEquals(page.mFragment.getCameraContainer().getWidth() * 640 / 480,
                page.mFragment.getCameraContainer().getLayoutParams().height);
        feedUntil(page, frame(128, 128), () -> view.prompt().equals(page.getString(R.string.no_face)));
        // One second of looper time takes the countdown from 10 to 9.
        idleFor(1);
        assertEquals("9", view.countdown());
        // Frames are fed until three good ones (GOOD_FRAMES in the stub engine) complete the scan.
        feedUntil(page, frame(60, 200), () -> ToygerPresenter.INSTANCE.workState == WorkState.FACE_COMPLETED);
        // Once the scan is complete, the presenter releases the camera.
        waitFor(() -> presenter(page).mCameraSurfaceView.mCamera == null);
        // The captured face keeps the size of the best frame fed to the engine, so its height must
        // be 480.
        assertEquals(480, ToygerPresenter.INSTANCE.faceBitmap.getHeight());
        assertEquals(ZcodeConstants.ZCODE_NET_VERIFY_SUCCESS + "|", nextResult());
    }

    @Test
    public void timeOutOffersRetriesThenEndsOverTime() {
        ToygerPortActivity page = startFacePage("zim-face");
        // Eleven seconds passes the 10-second countdown, so the retry box appears.
        idleFor(11);
        answerBox(page, R.string.message_box_title_retry_face_scan, true);
        // Answering OK counts one retry and restarts the countdown at 10.
        assertEquals(1, presenter(page).faceScanRetryCnt);
        assertEquals("10", new ToygerFragmentView(page).countdown());
        idleFor(11);
        // The second timeout shows a different box, and OK on that box ends the session with the
        // over-time code.
        answerBox(page, R.string.message_box_title_retry_face_scan_time_out, true);
        assertEquals(ZcodeConstants.ZCODE_OVER_TIME + "|", results.remove(0));
        assertTrue(page.isFinishing());

        ToygerPortActivity cancelled = startFacePage("zim-face");
        idleFor(11);
        // Cancelling the first retry box also ends the session with over time.
        answerBox(cancelled, R.string.message_box_title_retry_face_scan, false);
        assertEquals(ZcodeConstants.ZCODE_OVER_TIME + "|", results.remove(0));
    }

    @Test
    public void colourPhaseShowsColoursThenTheCapturedFace() {
        ToygerPortActivity page = startFacePage("zim-colour-video");
        FaceShowPresenter presenter = presenter(page);
        feedUntil(page, frame(60, 200), () -> presenter.mPhotinusView != null);
        assertEquals(View.VISIBLE, page.mFragment.getPhotinusContainer().getVisibility());
        waitFor(() -> presenter.mPhotinusView.getBackground() != null);
        int color = ((ColorDrawable) presenter.mPhotinusView.getBackground()).getColor();
        // The colour shown must be one of the stub engine's three COLORS.
        assertTrue(IntStream.of(ToygerFaceService.COLORS).anyMatch(shown -> shown == color));
        assertEquals(page.getString(R.string.topText_do_photinus), new ToygerFragmentView(page).prompt());
        feedUntil(page, frame(70, 210), () -> ToygerPresenter.INSTANCE.workState == WorkState.FACE_COMPLETED);
        waitFor(() -> presenter.mAvatarView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page.mFragment.getPhotinusContainer().getVisibility());
        assertTrue(new File(ToygerPresenter.INSTANCE.photinusColorInfoPath).length() > 0);
        // The colour video holds the three raw NV21 colour frames, each 640 × 480 × 3 / 2 = 460800
        // bytes, so 1382400 bytes in all.
        assertEquals(3 * 640 * 480 * 3 / 2, new File(ToygerPresenter.INSTANCE.photinusColorVideoPath).length());
        assertTrue(ToygerPresenter.INSTANCE.hasVerifyVideo && new File(ToygerPresenter.INSTANCE.verifyVideoPath).length() > 0);
        assertEquals(ZcodeConstants.ZCODE_NET_VERIFY_SUCCESS + "|", nextResult());
        // Each uploaded file is stored under /faces/ followed by the session's file-name prefix
        // and the file's own suffix.
        String prefix = "/faces/" + ToygerPresenter.INSTANCE.ossConfig.FileNamePrefix;
        for (String name : new String[]{"_0.jpeg", "_colorinfo.json", "_colorvideo.mp4", "_verifyvideo.zip"}) {
            assertTrue(name, gateway.store.containsKey(prefix + name));
        }
    }

    @Test
    public void leavingTheFacePageReportsUserBack() {
        ToygerPortActivity page = startFacePage("zim-face");
        page.onBackPressed();
        // The first back press only pauses the scan. The exit box comes with the second press.
        assertEquals(WorkState.PAUSE, ToygerPresenter.INSTANCE.workState);
        page.onBackPressed();
        answerBox(page, R.string.message_box_title_exit_tip, false);
        // Cancelling the exit box puts the work state back to INIT and reports nothing.
        assertEquals(WorkState.INIT, ToygerPresenter.INSTANCE.workState);
        assertTrue(results.isEmpty());
        page.onBackPressed();
        answerBox(page, R.string.message_box_title_exit_tip, true);
        assertEquals(ZcodeConstants.ZCODE_USER_BACK + "|", results.remove(0));

        ToygerPortActivity closed = startFacePage("zim-face");
        closed.findViewById(R.id.toyger_close).performClick();
        answerBox(closed, R.string.message_box_title_exit_tip, false);
        assertEquals(WorkState.INIT, ToygerPresenter.INSTANCE.workState);
        assertTrue(results.isEmpty());
        closed.findViewById(R.id.toyger_close).performClick();
        answerBox(closed, R.string.message_box_title_exit_tip, true);
        assertEquals(ZcodeConstants.ZCODE_USER_BACK + "|", results.remove(0));

        ToygerPortActivity left = startFacePage("zim-face");
        // Pausing and resuming the page ends the session with the user-back code.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(left);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(left);
        assertEquals(ZcodeConstants.ZCODE_USER_BACK + "|", nextResult());
    }

    @Test
    public void cameraErrorShowsTheDeviceBox() {
        onlyCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        // The session id must be set before the page is built, because the activity is created
        // directly instead of through the loading page.
        ToygerPresenter.INSTANCE.zimId = "zim-face";
        ToygerPortActivity page = org.robolectric.Robolectric.buildActivity(ToygerPortActivity.class).setup().get();
        answerBox(page, R.string.message_box_title_not_support, true);
        assertEquals(ZcodeConstants.ZCODE_ERROR_CAMERA_NO_DEVICE + "|", results.remove(0));
    }

    @Test
    public void errorCodesSplitSubCodesAndPickBoxes() {
        ToygerPortActivity page = startFacePage("zim-face");
        FaceShowPresenter presenter = presenter(page);
        // A known code keeps its sub code. An unknown code such as UNKNOWN drops its sub code and
        // reports an empty one.
        presenter.sendErrorCode("3003", "S1");
        assertEquals("3003|S1", nextResult());
        presenter.sendErrorCode("UNKNOWN", "S2");
        assertEquals("UNKNOWN|", nextResult());
        ToygerPresenter.INSTANCE.messageBoxEnabled = false;
        // With boxes off, the network error and its sub code are reported at once.
        presenter.sendErrorCode(ZcodeConstants.ZCODE_NETWORK_ERROR, "S3");
        assertEquals(ZcodeConstants.ZCODE_NETWORK_ERROR + "|S3", nextResult());
        ToygerPresenter.INSTANCE.messageBoxEnabled = true;
        // With boxes on, the liveness error waits behind the system-error box until that box is
        // answered.
        presenter.sendErrorCode(ZcodeConstants.ZCODE_LIVENESS_ERROR);
        answerBox(page, R.string.message_box_title_sys_error, true);
        assertEquals(ZcodeConstants.ZCODE_LIVENESS_ERROR + "|", results.remove(0));
        // An empty code is reported as the system exception code.
        presenter.sendErrorCode("");
        assertEquals(ZcodeConstants.ZCODE_SYSTEM_EXC + "|", nextResult());
    }

    @Test
    public void tipsChangeTheEngineActionAfterADelay() {
        ToygerPortActivity page = startFacePage("zim-face");
        FaceShowPresenter presenter = presenter(page);
        // Scene 2 shows the left-yaw text and sets currentShowAction to 2.
        presenter.showFaceTips(14, 2, null);
        assertEquals(page.getString(R.string.static_message_left_yaw_liveness), new ToygerFragmentView(page).action());
        assertEquals(2, presenter.currentShowAction);
        // Scene 0 with tip 0 leaves the action at 2, while tip 8 with scene 0 resets it to 0.
        presenter.showFaceTips(0, 0, null);
        assertEquals(2, presenter.currentShowAction);
        presenter.showFaceTips(8, 0, null);
        assertEquals(0, presenter.currentShowAction);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(presenter.uiControlHandler.hasMessages(914));
        presenter.showFaceTips(15, 3, null);
        shadowOf(Looper.getMainLooper()).idle();
        // After tip 15 with scene 3, handler message 914 is pending. It runs within the next 100
        // ms of looper time.
        assertTrue(presenter.uiControlHandler.hasMessages(914));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(presenter.uiControlHandler.hasMessages(914));
        assertNotNull(ToygerPresenter.INSTANCE.faceService);
    }

    /** Reads the face page's texts. */
    private static class ToygerFragmentView {
        private final ToygerPortActivity page;

        ToygerFragmentView(ToygerPortActivity page) {
            this.page = page;
        }

        /**
         * Each call looks the view up again under the window's decor view, so it returns the text
         * at that moment.
         */
        String countdown() {
            return text(page.getWindow().getDecorView(), R.id.toyger_countdown);
        }

        String action() {
            return text(page.getWindow().getDecorView(), R.id.toyger_action_tips);
        }

        String prompt() {
            return text(page.getWindow().getDecorView(), R.id.toyger_prompt_tips);
        }
    }
}
