/*
 * Hosts a face scan in portrait by handing every lifecycle step, back press and activity result to
 * a FaceShowPresenter, which drives the ToygerFragment built here. The presenter is created in
 * onCreate and must exist before any other callback, since each forwarding method calls it without
 * a null check.
 */
package com.alipay.face.ui;

import android.content.Intent;
import android.os.Bundle;

import com.alipay.face.ui.toyger.FaceShowPresenter;
import com.alipay.face.ui.toyger.IPresenter;
import com.alipay.fintech.face.verify.R;

/**
 * The face page in portrait: its presenter runs the scan, ToygerFragment shows it.
 */
public class ToygerPortActivity extends FaceBaseActivity {

    public IPresenter mPresenter;
    public ToygerFragment mFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toyger);
        // The fragment gets the activity first, then the presenter is given both through onCreate
        // and then onViewAttach, in that order.
        mFragment = new ToygerFragment(this);
        mPresenter = new FaceShowPresenter();
        mPresenter.onCreate(mFragment, this);
        mPresenter.onViewAttach(mFragment, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mPresenter.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPresenter.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPresenter.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mPresenter.onStop();
    }

    @Override
    protected void onDestroy() {
        // The presenter is torn down before super.onDestroy, while the activity is still intact.
        mPresenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (!mPresenter.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mPresenter.onActivityResult(requestCode, resultCode, data);
    }
}
