/*
 * Tests for the guide page that the loading page shows in its web view before asking for
 * permissions. guide waits until the web view is visible and checks that it loaded the bundled
 * face_guide.html asset. It then returns the JavaScript interface registered under the name
 * "toyger". The tests call that bridge's methods as the page's script would, then check the
 * permission requests, logging, navigation and result codes that follow.
 */
package com.alipay.face.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import com.alipay.face.SessionFixture;
import com.alipay.face.ToygerConst.ZcodeConstants;
import com.alipay.face.log.RecordService;
import com.alipay.face.ui.FaceLoadingActivity;
import com.alipay.face.ui.ToygerPortActivity;
import com.alipay.fintech.face.verify.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

public class ToygerWebViewTest extends SessionFixture {

    private ToygerWebView.GuideBridge guide(FaceLoadingActivity activity) {
        ToygerWebView web = activity.findViewById(R.id.guid_web_page);
        waitFor(() -> web.getVisibility() == View.VISIBLE);
        assertEquals("file:///android_asset/face_guide.html", shadowOf(web).getLastLoadedUrl());
        return (ToygerWebView.GuideBridge) shadowOf(web).getJavascriptInterface("toyger");
    }

    @Test
    public void guideAcceptGoesOnToPermissionsAndTheFacePage() {
        FaceLoadingActivity activity = startLoading("zim-guide", new Intent());
        ToygerWebView.GuideBridge bridge = guide(activity);
        // No permission is asked for while the guide is showing.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Accepting hides the web view and only then triggers the permission request.
        bridge.accept();
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(View.GONE, activity.mAuthWebView.getVisibility());
        grant(Manifest.permission.CAMERA);
        // 0 is PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(FaceLoadingActivity.TOYGER_PERMISSION_REQUEST_CODE,
                new String[]{Manifest.permission.CAMERA}, new int[]{0});
        waitFor(activity::isFinishing);
        assertEquals(ToygerPortActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void guideLogsLoadsTheLocalPageWalksBackAndCloses() throws Exception {
        FaceLoadingActivity activity = startLoading("zim-guide");
        ToygerWebView.GuideBridge bridge = guide(activity);
        // The bridge forwards the message to the RecordService log tag as "guidPageLog guid_log="
        // followed by the message.
        bridge.log("guide shown");
        waitFor(() -> ShadowLog.getLogsForTag(RecordService.TAG).stream().anyMatch(
                log -> log.msg.equals("guidPageLog guid_log=guide shown")));
        // A different page is loaded first so that localGuide is seen to load the asset again.
        activity.mAuthWebView.loadUrl("about:blank");
        bridge.localGuide();
        waitFor(() -> "file:///android_asset/face_guide.html".equals(shadowOf(activity.mAuthWebView).getLastLoadedUrl()));
        String page = new String(activity.getAssets().open("face_guide.html").readAllBytes(), "UTF-8");
        // The bundled page must call the same bridge name and the accept and close methods.
        assertTrue(page.contains("toyger.accept()") && page.contains("toyger.close()"));
        ShadowWebView web = shadowOf(activity.mAuthWebView);
        web.pushEntryToHistory("file:///android_asset/face_guide.html");
        web.pushEntryToHistory("about:blank");
        // With two history entries, back steps the web view back once instead of leaving the page.
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        // Closing from the guide shows the exit box, and OK reports that the user did not
        // authorise.
        bridge.close();
        answerBox(activity, R.string.message_box_title_exit_tip, true);
        assertTrue(activity.isFinishing());
        assertEquals(ZcodeConstants.ZCODE_USER_NOT_AUTH + "|", results.get(0));
    }
}
