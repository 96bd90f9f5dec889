/*
 * Hosts the photo picker: a bucket list sits at the bottom of the album content area, choosing a
 * bucket stacks an image grid over it, and in multi-select mode a selector panel is added below.
 * Fragments call back through the listener interfaces it implements and reach the shared
 * SelectionHolder through getSelection. In single-select mode, choosing a file that still exists
 * ends the activity with its path as the result. Status bar styling is applied before the layout
 * is set, including vendor-specific reflective tweaks. One of those tweaks is dispatched through
 * MethodAspect using a join point prepared in the static initializer.
 */
package com.renvozo.boxxcam.album;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.renvozo.boxxcam.album.provider.MediaModel;
import com.renvozo.boxxcam.album.widget.ToastUtils;
import com.renvozo.boxxcam.aspect.MethodAspect;
import com.renvozo.library.analytics.PageNameProvider;
import com.renvozo.library.analytics.sdk.observer.intent.IntentSpec.Rule;
import com.renvozo.library.util.app.ColorUtils;
import com.renvozo.library.util.storage.FileUtils;
import com.renvozo.library.util.ui.activity.BaseFragmentActivity;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class AlbumActivity extends BaseFragmentActivity implements
        BucketListFragment.OnBucketItemClickListener,
        AlbumGridFragment.OnImageItemClickListener,
        SelectorFragment.OnSelectorClickListener,
        PageNameProvider {
    /**
     * Static descriptor of the reflective invoke call, built once by initJoinPoints and combined
     * on each use with the runtime objects in applyStatusBarStyle.
     */
    private static JoinPoint.StaticPart invokeJoinPoint;

    /**
     * Read from the launching intent in onCreate; decides whether a chosen media goes to the
     * selector panel or ends the activity at once.
     */
    private boolean isMultiSelected = false;
    /**
     * all bueckets
     */
    private BucketListFragment bucketFragment = null;
    /**
     * image grid
     */
    private AlbumGridFragment pickerFragment = null;
    /**
     * bottom layout
     */
    private SelectorFragment selectorFragment = null;

    /**
     * Shared selection state, created with the activity and cleared in onDestroy only when the
     * activity is finishing.
     */
    private SelectionHolder selection = new SelectionHolder();

    static {
        // Must run before any applyStatusBarStyle call, because that method reads invokeJoinPoint.
        initJoinPoints();
    }

    /**
     * Performs the real Method.invoke; MethodInvokeClosure calls it with the objects packed into
     * its state array, so the aspect can wrap the call.
     */
    static final Object invokeMethod(AlbumActivity activity, Method method, Object target, Object[] args, JoinPoint joinPoint)
            throws IllegalAccessException, InvocationTargetException {
        return method.invoke(target, args);
    }

    private static void initJoinPoints() {
        Factory factory = new Factory("AlbumActivity.java", AlbumActivity.class);
        // Describes a call to Method.invoke that takes an Object target and an Object array of
        // arguments, returns Object and declares the three reflective exceptions.
        invokeJoinPoint = factory.makeSJP("method-call",
                factory.makeMethodSig("181", "invoke", "java.lang.reflect.Method", "java.lang.Object:[Ljava.lang.Object;", "arg0:arg1",
                        "java.lang.IllegalAccessException:java.lang.IllegalArgumentException:java.lang.reflect.InvocationTargetException",
                        "java.lang.Object"), 122);
    }

    @Override
    @NonNull
    public String getPageName() {
        // The simple class name serves as this screen's analytics page name.
        return AlbumActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toast helper gets the application context before any fragment callback can show a
        // toast.
        ToastUtils.init(getApplicationContext());
        applyStatusBarStyle();
        setContentView(R.layout.album_main);
        // A missing extra yields false, so the default is single selection.
        isMultiSelected = getIntent().getBooleanExtra("isMultiSelected", false);
        ArrayList<Uri> initData = getIntent().getParcelableArrayListExtra("initialize_album_data");
        // A missing list becomes an empty one, so setItems below can iterate without a null check.
        if (initData == null) {
            initData = new ArrayList<>();
        }
        // After recreation the fragment manager restores the bucket list itself, so a new one is
        // added only when none carries this tag; otherwise two lists would stack.
        if (getSupportFragmentManager().findFragmentByTag(BucketListFragment.class.getSimpleName()) == null) {
            // BucketList 在最底层
            bucketFragment = new BucketListFragment();
            FragmentTransaction diskTransaction = getSupportFragmentManager().beginTransaction();
            diskTransaction.add(R.id.album_content, bucketFragment, BucketListFragment.class.getSimpleName());
            // Allowing state loss keeps the commit from throwing if state was already saved.
            diskTransaction.commitAllowingStateLoss();
        }
        if (isMultiSelected) {
            // Seeds the selection with the initial URIs; setItems drops any whose file no longer
            // exists.
            selection.setItems(initData);
            // A selector panel restored by tag is reused before a new one is created.
            selectorFragment = (SelectorFragment) getSupportFragmentManager().findFragmentByTag(SelectorFragment.class.getSimpleName());
            if (selectorFragment == null) {
                selectorFragment = new SelectorFragment();
                FragmentTransaction selectorTransaction = getSupportFragmentManager().beginTransaction();
                selectorTransaction.add(R.id.album_selector, selectorFragment, SelectorFragment.class.getSimpleName());
                selectorTransaction.commitAllowingStateLoss();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The selection is cleared only when the activity is really finishing, not when it is
        // destroyed for recreation.
        if (isFinishing()) {
            selection.clear();
        }
        // onSelectedUri looks the grid up again by tag when this field is null.
        bucketFragment = null;
        pickerFragment = null;
    }


    private void applyStatusBarStyle() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        // From API 23 the bar is white and the light-status-bar flag makes its icons draw dark; on
        // API 21 and 22, which lack that flag, the bar is black. Older versions keep the default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.setStatusBarColor(Color.WHITE);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.black));
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }


        // Vendor-specific branch: it reads a dark-mode flag from a vendor LayoutParams class by
        // reflection and applies it through the window's setExtraFlags method.
        if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            Class<? extends Window> clazz = window.getClass();
            try {
                Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                if (layoutParams == null) {
                    return;
                }
                layoutParams.getField("EXTRA_FLAG_STATUS_BAR_TRANSPARENT").getInt(layoutParams);
                // Text Color
                int darkModeFlag = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(layoutParams);

                Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                // The reflective call is routed through MethodAspect
                Object[] args = {darkModeFlag, darkModeFlag};
                JoinPoint joinPoint = Factory.makeJP(invokeJoinPoint, this, extraFlagField, window, args);
                MethodAspect aspect = MethodAspect.getInstance();
                // The order is fixed: MethodInvokeClosure.run reads index 0 as the activity, 1 the
                // method, 2 the target window, 3 the arguments and 4 the join point.
                Object[] state = {this, extraFlagField, window, args, joinPoint};
                // The aspect receives the closure and runs the invoke through it; any reflective
                // failure lands in the catch below and only prints a stack trace.
                aspect.hookMethodInvoke(new MethodInvokeClosure(state).linkClosureAndJoinPoint(4112));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Note: 魅族
        if (Build.MANUFACTURER.equalsIgnoreCase("Meizu")) {
            // A second vendor branch: the static dark-icon bit is ORed into the instance flags
            // field of the current attributes, and setAttributes applies the change. If either
            // field is absent, the exception is printed and the style set above stays.
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class
                        .getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                value |= bit;
                meizuFlags.setInt(lp, value);
                window.setAttributes(lp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBucketSelected(String directoryPath, String bucketName, String thumbnailPath) {
        // The grid is added over the bucket list instead of replacing it and goes on the back
        // stack, so Back pops the grid and shows the hidden list again.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        pickerFragment = AlbumGridFragment.newInstance(directoryPath, bucketName, thumbnailPath);
        transaction.add(R.id.album_content, pickerFragment, AlbumGridFragment.class.getSimpleName());
        transaction.addToBackStack(null);
        // bucketFragment is set only when this activity instance created it; when it is null the
        // list is not hidden.
        if (bucketFragment != null) {
            transaction.hide(bucketFragment);
        }
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onItemIndexSelected(int pos) {
        // pos is formatted into the over-limit message.
        ToastUtils.showToast(ColorUtils.getResources().getString(R.string.album_has_choosen_exceed, pos));
    }

    @Override
    public void onSelectedUri(Uri uri) {
        // The field may be null after onDestroy or recreation, so the grid is looked up by tag.
        if (pickerFragment == null) {
            pickerFragment = (AlbumGridFragment) getSupportFragmentManager().findFragmentByTag(AlbumGridFragment.class.getSimpleName());
        }
        // A null URI or an absent grid is ignored.
        if (pickerFragment == null || uri == null) {
            return;
        }
        pickerFragment.onUriPicked(uri);
    }

    @Override
    public void onSelectedUris(List<Uri> uris) {
        ToastUtils.showToast("onCompleted! size: " + uris.size());
    }

    @Override
    public boolean canSelectMedia(MediaModel media) {
        // Multi-select hands the media to the selector panel and returns true. Single-select
        // returns false in both branches: either after finishing with the path as the result, or
        // after a toast when the file is gone.
        if (isMultiSelected) {
            // Multiple
            selectorFragment.addMedia(media);
            return true;
        } else {
            // Single
            if (FileUtils.fileExists(media.getPath())) {
                Intent result = new Intent();
                // The caller reads the chosen file path from this extra key.
                result.putExtra("result:single_selected", media.getPath());
                setResult(RESULT_OK, result);
                finish();
            } else {
                ToastUtils.showToast(R.string.album_choosen_pic_del_retry);
            }
            return false;
        }
    }

    @Override
    public Rule[] getStartPages() {
        // Empty arrays mean no start or stop page rules.
        return new Rule[0];
    }

    @Override
    public Rule[] getStopPages() {
        return new Rule[0];
    }

    public SelectionHolder getSelection() {
        // Returns the live holder, so fragments change the same state that the activity clears.
        return selection;
    }
}
