/*
 * Loads the guide page with JavaScript on and a GuideBridge registered as "toyger". Each bridge
 * call becomes a Message for the handler given to setHandler, so the page's actions are handled on
 * that handler's thread.
 */
package com.alipay.face.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Shows the guide page. The page talks back through the JavaScript object "toyger": accept()
 * sends the handler 905, close() 906, log(text) 907 and localGuide() 908.
 */
public class ToygerWebView extends WebView {

    private Handler mHandler;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public ToygerWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        // Registered in the constructor, so the bridge exists before any page loads.
        addJavascriptInterface(new GuideBridge(), "toyger");
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    private void send(int what, Object obj) {
        // Calls made before setHandler, or after a null handler is set, are dropped.
        if (mHandler != null) {
            mHandler.obtainMessage(what, obj).sendToTarget();
        }
    }

    public class GuideBridge {
        @JavascriptInterface
        public void accept() {
            send(905, null);
        }

        @JavascriptInterface
        public void close() {
            send(906, null);
        }

        @JavascriptInterface
        public void log(String text) {
            send(907, text);
        }

        @JavascriptInterface
        public void localGuide() {
            send(908, null);
        }
    }
}
