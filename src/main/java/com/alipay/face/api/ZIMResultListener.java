/*
 * Called by ToygerPresenter.sendResult with zcode and subCode whenever set.
 */
package com.alipay.face.api;

/**
 * Set by the caller on ToygerPresenter.INSTANCE: receives the one result of a verification.
 */
public interface ZIMResultListener {
    void onResult(String zcode, String subCode);
}
