/*
 * Shows a dimmed message box over the page: callers set the texts and the button count, attach a
 * listener and make the view visible. Any button click hides the box first and then calls
 * onConfirm for the confirm button or onCancel for the other.
 */
package com.alipay.face.ui.overlay;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alipay.fintech.face.verify.R;

/**
 * A message box over the page: title, message and one or two buttons. A click hides it and then
 * tells its listener.
 */
public class CommAlertOverlay extends FrameLayout {

    public interface CommAlertOverlayListener {
        void onConfirm();

        void onCancel();
    }

    private final TextView mTitle;
    private final TextView mMessage;
    private final Button mConfirm;
    private final Button mCancel;
    /**
     * Null until set; it can be replaced at any time, and the latest listener gets the next click.
     */
    private CommAlertOverlayListener mListener;

    public CommAlertOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates the layout into this view itself, so the lookups below find its title, message
        // and buttons.
        LayoutInflater.from(context).inflate(R.layout.comm_alert_overlay, this, true);
        // A dimmed backdrop that takes the touches meant for the page below.
        setBackgroundColor(0x80000000);
        setClickable(true);
        mTitle = (TextView) findViewById(R.id.comm_alert_title);
        mMessage = (TextView) findViewById(R.id.comm_alert_message);
        mConfirm = (Button) findViewById(R.id.comm_alert_confirm);
        mCancel = (Button) findViewById(R.id.comm_alert_cancel);
        OnClickListener click = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding comes before the listener runs, so a listener may show the box again with
                // new texts.
                setVisibility(View.GONE);
                // Only the confirm button counts as confirm; the cancel button leads to onCancel.
                // With no listener a click just hides the box.
                if (mListener != null && v == mConfirm) {
                    mListener.onConfirm();
                } else if (mListener != null) {
                    mListener.onCancel();
                }
            }
        };
        mConfirm.setOnClickListener(click);
        mCancel.setOnClickListener(click);
    }

    public void setTitleText(String text) {
        mTitle.setText(text);
    }

    public void setMessageText(String text) {
        mMessage.setText(text);
    }

    public void setConfirmText(String text) {
        mConfirm.setText(text);
    }

    public void setCancelText(String text) {
        mCancel.setText(text);
    }

    /** Two buttons, or the confirm button alone. */
    public void setButtonType(boolean twoButtons) {
        // GONE also takes the cancel button out of the layout, not just out of view.
        mCancel.setVisibility(twoButtons ? View.VISIBLE : View.GONE);
    }

    public void setCommAlertOverlayListener(CommAlertOverlayListener listener) {
        mListener = listener;
    }
}
