package com.alipay.face.ui;

/**
 * The face page in landscape; the manifest sets its orientation.
 */
public class ToygerLandActivity extends ToygerPortActivity {
}
