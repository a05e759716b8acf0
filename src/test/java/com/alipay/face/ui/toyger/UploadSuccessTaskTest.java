/*
 * Tests for the step after capture, where FaceShowPresenter and UploadSuccessTask turn the verify
 * answer and upload failures into result codes. capture opens the face page, turns boxes off so
 * codes are reported at once, and sets a 64 × 48 grey bitmap as the captured face.
 */
package com.alipay.face.ui.toyger;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.alipay.face.SessionFixture;
import com.alipay.face.ToygerConst.ZcodeConstants;
import com.alipay.face.ToygerPresenter;
import com.alipay.face.network.model.NetworkEnv;

import org.junit.Test;

import java.util.Arrays;

public class UploadSuccessTaskTest extends SessionFixture {

    private FaceShowPresenter presenter;

    /** Opens the face page of the session with a captured face, boxes off. */
    private void capture(String zimId) {
        presenter = presenter(startFacePage(zimId));
        ToygerPresenter.INSTANCE.messageBoxEnabled = false;
        ToygerPresenter.INSTANCE.faceBitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        ToygerPresenter.INSTANCE.faceBitmap.eraseColor(Color.GRAY);
    }

    @Test
    public void uploadSuccessTaskVerifiesAgainAfterNextVerify() {
        capture("zim-twice");
        // Message 902 on the presenter's handler starts the step after capture. For the zim-twice
        // session it first reports code 1 with sub code S_NEXT_VERIFY.
        presenter.uiControlHandler.sendEmptyMessage(902);
        assertEquals("1|S_NEXT_VERIFY", nextResult());
        // An empty sub code gives "1|".
        presenter.sendErrorCode("1", "");
        assertEquals("1|", nextResult());
        // Running the task again then verifies with success.
        new UploadSuccessTask(presenter).run();
        assertEquals(ZcodeConstants.ZCODE_NET_VERIFY_SUCCESS + "|", nextResult());
    }

    @Test
    public void verifyFailuresReachTheCaller() {
        capture("zim-face");
        new UploadSuccessTask(presenter).run();
        // For zim-face, running the task directly ends in a verify failure whose code is the fail
        // prefix followed by S_FACE_FILE.
        assertEquals(ZcodeConstants.ZCODE_VERIFY_FAIL_PREFIX + "S_FACE_FILE|", nextResult());
        ToygerPresenter.INSTANCE.zimId = "zim-gone";
        new UploadSuccessTask(presenter).run();
        // An unknown session id gives Z1001.
        assertEquals("Z1001|", nextResult());
        // The connection to this loopback port fails, which gives the network-verify error.
        ToygerPresenter.INSTANCE.networkEnv = new NetworkEnv("http://127.0.0.1:1/gateway");
        new UploadSuccessTask(presenter).run();
        assertEquals(ZcodeConstants.ZCODE_NET_VERIFY_ERROR + "|", nextResult());
    }

    @Test
    public void uploadErrorsMapToTheirCodes() {
        capture("zim-bad-key");
        presenter.uiControlHandler.sendEmptyMessage(902);
        assertEquals(ZcodeConstants.ZCODE_OSS_TOKEN_INVALID + "|", nextResult());
        // Each upload index maps to its own code: 0 is the image, 1 the colour info, 2 the colour
        // video, and 5 the verify video. Index 3 falls to the system exception. The indexes are
        // sent out of order on purpose, so the list below checks both the mapping and the order of
        // reports.
        for (int index : new int[]{0, 1, 2, 5, 3}) {
            presenter.onOSSUploadError(index, "file", "RequestTimeout");
        }
        // The codes arrive asynchronously, so the test waits for all five before comparing the
        // list.
        waitFor(() -> results.size() == 5);
        assertEquals(Arrays.asList(ZcodeConstants.ZCODE_NET_UPLOAD_IMAGE_ERROR + "|",
                ZcodeConstants.ZCODE_NET_UPLOAD_PHOTINUS_META_ERROR + "|",
                ZcodeConstants.ZCODE_NET_UPLOAD_PHOTINUS_VIDEO_ERROR + "|",
                ZcodeConstants.ZCODE_NET_UPLOAD_VERIFY_VIDEO_ERROR + "|",
                ZcodeConstants.ZCODE_SYSTEM_EXC + "|"), results);
        // A finish reported after these errors adds no further result.
        presenter.onOSSUploadFinish(1, 2);
        assertEquals(5, results.size());
    }
}
