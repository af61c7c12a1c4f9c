/*
 * Stand-in for the camera QR scanner library's CaptureActivity, which no registry here serves.
 * There is no camera to scan with: it ends at once with RESULT_CANCELED.
 */
package com.acker.simplezxing.activity;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
