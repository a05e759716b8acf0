/*
 * Declares the calls a face page presenter gets: ToygerPortActivity calls onCreate and then
 * onViewAttach with its fragment, then forwards each lifecycle step, back press and activity
 * result.
 */
package com.alipay.face.ui.toyger;

import android.app.Activity;
import android.content.Intent;

import com.alipay.face.api.IZimFragment;

/**
 * The face page's presenter: its activity forwards lifecycle and back to it.
 */
public interface IPresenter {
    void onCreate(IZimFragment bizFragment, Activity activity);

    void onResume();

    void onStart();

    void onPause();

    void onStop();

    void onDestroy();

    /**
     * True means the presenter handled back itself, so the activity skips its default back.
     */
    boolean onBackPressed();

    boolean isViewActive();

    void onViewAttach(IZimFragment bizFragment, Activity activity);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
