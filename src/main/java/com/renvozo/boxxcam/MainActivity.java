package com.renvozo.boxxcam;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * The launcher activity: hosts the camera screen.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
