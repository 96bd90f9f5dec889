package com.renvozo.library.util.ui.activity;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the library's activities that host {@link BaseActivity} fragments.
 */
public class BaseFragmentActivity extends FragmentActivity {
}
