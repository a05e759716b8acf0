/*
 * Shows an endless spinner: the constructor makes the progress bar indeterminate, so no progress
 * value is ever set.
 */
package com.alipay.face.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The spinner shown while the loading page waits for the gateway.
 */
public class iOSLoadingView extends ProgressBar {

    public iOSLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
