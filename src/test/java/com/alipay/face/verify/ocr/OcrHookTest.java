/*
 * Tests for the OCR path. The first test checks that a session needing OCR still moves on to the
 * portrait face page. The second calls the gateway client's ocrIdentify directly and collects each
 * callback answer in a list. The test waits for each answer before sending the next call, so the
 * callback may run on another thread.
 */
package com.alipay.face.verify.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import com.alipay.face.SessionFixture;
import com.alipay.face.ToygerPresenter;
import com.alipay.face.ui.FaceLoadingActivity;
import com.alipay.face.ui.ToygerPortActivity;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import faceverify.GatewayClient;
import faceverify.NetworkManager;

public class OcrHookTest extends SessionFixture {

    @Test
    public void withoutAnOcrModuleTheFacePageOpens() {
        FaceLoadingActivity activity = startLoading("zim-ocr");
        waitFor(activity::isFinishing);
        // The session asks for OCR, but the loading page still opens the portrait face page.
        assertTrue(ToygerPresenter.INSTANCE.needOcr());
        assertEquals(ToygerPortActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void identifyReadsTheSessionsCertificate() {
        ToygerPresenter.INSTANCE.zimId = "zim-ocr";
        Bitmap card = Bitmap.createBitmap(80, 50, Bitmap.Config.ARGB_8888);
        card.eraseColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A small solid-blue JPEG stands in for the card image and must be read as the session's
        // certificate.
        card.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        List<String> answers = new ArrayList<>();
        ZimOcrIdentifyCallback callback = new ZimOcrIdentifyCallback() {
            @Override
            public void onSuccess(String name, String num) {
                answers.add(name + "/" + num);
            }

            @Override
            public void onError(String code, String msg) {
                answers.add(code);
            }
        };
        // NetworkManager.instance is expected to hold a GatewayClient in these tests.
        GatewayClient gateway = (GatewayClient) NetworkManager.instance;
        // NO_WRAP keeps the Base64 text on one line with no line breaks.
        gateway.ocrIdentify(ToygerPresenter.INSTANCE.networkEnv, Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP), "idcard", true, callback);
        waitFor(() -> answers.size() == 1);
        // Three bytes that are not an image must give the error code rather than a name and
        // number.
        gateway.ocrIdentify(ToygerPresenter.INSTANCE.networkEnv, Base64.encodeToString(new byte[]{1, 2, 3}, Base64.NO_WRAP), "idcard", true, callback);
        waitFor(() -> answers.size() == 2);
        assertEquals("Wang Fang/110101199003074321", answers.get(0));
        assertEquals("S_OCR_FAILED", answers.get(1));
    }
}
