package com.renvozo.library.util.ui.activity;

import android.support.v4.app.Fragment;

/**
 * Base of the library's screen parts. Despite the name it is a support Fragment: the screens that
 * extend it are added to a {@link BaseFragmentActivity} by its fragment manager.
 */
public class BaseActivity extends Fragment {
}
