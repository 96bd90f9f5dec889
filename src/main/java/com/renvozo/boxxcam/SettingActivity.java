/*
 * Shows the settings screen: a watermark switch, plus entries for feedback, store rating, an
 * update check and web pages for the service and privacy terms. onCreate inflates the layout,
 * loads saved state into the views and only then wires the click handlers, so every handler reads
 * view fields that are already set. The update check lazily builds one PullEngine holding a
 * ForceUpdateProcessor. Two listener fields close the loop: pullListener drives the loading dialog
 * and error toasts, while updateListener toggles the new-version dot. Each click handler sends its
 * stats report before running its action.
 */
package com.renvozo.boxxcam;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.boxxcam.album.widget.ProgressDialog;
import com.renvozo.boxxcam.analytics.CameraStatsReporter;
import com.renvozo.boxxcam.pull.DataProcessorTypeEnum;
import com.renvozo.boxxcam.pull.ForceUpdateProcessor;
import com.renvozo.boxxcam.pull.PullEngine;
import com.renvozo.boxxcam.pull.UpdateHistory;
import com.renvozo.boxxcam.pull.UpdateHistoryStore;
import com.renvozo.boxxcam.pull.UpdateUrls;
import com.renvozo.boxxcam.utils.AppUtil;
import com.renvozo.boxxcam.utils.ChannelUtil;
import com.renvozo.boxxcam.utils.DialogUtil;
import com.renvozo.boxxcam.utils.MarketUtil;
import com.renvozo.boxxcam.utils.ThreadUtils;
import com.renvozo.boxxcam.utils.WatermarkUtil;
import com.renvozo.boxxcam.widget.BaseActivity;
import com.renvozo.boxxcam.widget.view.SwitchButton;
import com.renvozo.boxxcam.widget.view.ToastUtils;
import com.renvozo.library.analytics.PageNameProvider;
import com.renvozo.library.analytics.sdk.observer.intent.IntentSpec;
import com.renvozo.library.camera.util.DebugLog;
import com.renvozo.library.util.app.AppUtils;
import com.renvozo.library.util.app.ColorUtils;

/**
 * 设置页
 */
public class SettingActivity extends BaseActivity implements PageNameProvider {

    /**
     * Log tag passed to DebugLog.logDebug when the market jump result is recorded.
     */
    private final String tag = "SettingActivity";
    private ImageView backButton;
    private SwitchButton watermarkSwitch;//水印开关
    private ViewGroup feedbackLayout;
    private ViewGroup gradeLayout;
    private ViewGroup updateLayout;
    private ViewGroup serviceDeclarationLayout;
    private ViewGroup privacyTermsLayout;

    private TextView versionCodeText;
    private ImageView versionUpdateHint;

    /**
     * Built on the first update check and reused afterwards; it stays null until then, which
     * checkUpdate uses as its first-call test.
     */
    private PullEngine pullEngine;
    /**
     * Created in the same block as pullEngine, so it already exists whenever the engine can start
     * a pull and pullListener.onStart shows it.
     */
    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_setting);
        ((TextView)findViewById(R.id.title)).setText(getString(R.string.setting));

        backButton = (ImageView)findViewById(R.id.btn_close);
        feedbackLayout = (ViewGroup)findViewById(R.id.layout_feedback);
        gradeLayout = (ViewGroup)findViewById(R.id.layout_grade);
        updateLayout = (ViewGroup)findViewById(R.id.layout_update);
        serviceDeclarationLayout = (ViewGroup)findViewById(R.id.layout_service_declaration);
        privacyTermsLayout = (ViewGroup)findViewById(R.id.layout_privacy_terms);
        watermarkSwitch = (SwitchButton)findViewById(R.id.btn_switch_watermark);
        // The switch starts from the stored watermark preference; its listener is attached later
        // in bindListeners, so this initial setChecked neither reports nor rewrites the setting.
        watermarkSwitch.setChecked(WatermarkUtil.isUseWatermark());

        versionCodeText = (TextView)findViewById(R.id.version_code);
        versionCodeText.setText("v 2.8.0");
        versionUpdateHint = (ImageView)findViewById(R.id.iv_version_update_hint);
        UpdateHistory history = UpdateHistoryStore.getHistory();
        // The dot appears only when a stored update record names a higher version code than the
        // installed one: a stored 30 against an installed 28 shows it, while a stored 28 or lower
        // leaves it as the layout defines it.
        if (history != null && history.version > AppUtil.getVersionCode()) {
            versionUpdateHint.setVisibility(View.VISIBLE);
        }
        // Bound last because every handler reads the view fields assigned above.
        bindListeners();
    }

    private void bindListeners() {
        watermarkSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Passes the new state to the stats reporter first, then persists it through
                // WatermarkUtil, so each toggle is both reported and saved.
                CameraStatsReporter.reportTouchTakePic(isChecked);
                WatermarkUtil.setUseWatermark(isChecked);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                finish();
            }
        });

        feedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraStatsReporter.reportRecordStart();
                startActivity(new Intent(SettingActivity.this, FeedBackActivity.class));
            }
        });

        gradeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the store page for this app's package; the boolean result of openAppMarket
                // only goes to the debug log.
                CameraStatsReporter.reportRecordStop();
                //手动跳转
                DebugLog.logDebug(tag, "intent to market state: "
                        + MarketUtil.openAppMarket(SettingActivity.this, AppUtils.getPackageName()));
            }
        });

        updateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraStatsReporter.reportPreviewEnd();
                checkUpdate();
            }
        });

        serviceDeclarationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //服务声明页
                Intent intent=new Intent(SettingActivity.this,CommonWebViewActivity.class);
                String url = getString(R.string.service_terms_url);
                // CommonWebViewActivity receives the page title and address under the "title" and
                // "content_url" extras; the privacy handler below uses the same two keys.
                intent.putExtra("title", getString(R.string.service_terms_title));
                intent.putExtra("content_url", url);
                startActivity(intent);
            }
        });

        privacyTermsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //隐私协议页
                Intent intent=new Intent(SettingActivity.this,CommonWebViewActivity.class);
                String url = getString(R.string.privacy_terms_url);
                intent.putExtra("title", getString(R.string.privacy_term_title));
                intent.putExtra("content_url", url);
                startActivity(intent);
            }
        });
    }

    /**
     * Builds the engine and dialog on first use, then sends Google-channel builds to the store and
     * starts a pull on every other channel; the engine is built even on the Google channel, where
     * this method never pulls it.
     */
    private void checkUpdate() {
        if (pullEngine == null) {
            ForceUpdateProcessor forceUpdateProcessor = new ForceUpdateProcessor(this);
            // updateListener is an instance field initialized at construction, so it is already
            // non-null by the time this runs.
            forceUpdateProcessor.setDialogListener(updateListener);

            // The processor is registered under the CHECK_UPDATE name with pullListener as the
            // callback, so pull progress reaches the loading dialog and update decisions reach
            // updateListener.
            pullEngine = new PullEngine.Builder()
                    .addProcessor(DataProcessorTypeEnum.CHECK_UPDATE.mName, forceUpdateProcessor)
                    .setUrl(UpdateUrls.getUpdateUrl())
                    .setCallback(pullListener)
                    .build();
            loadingDialog = new ProgressDialog.Builder(this).create();
        }
        if (ChannelUtil.isGoogleChannel()) {
            MarketUtil.openAppMarket(this, AppUtils.getPackageName());
        } else {
            pullEngine.pull();
        }
    }

    /**
     * onStart touches the dialog directly, while onError and onSuccess post to the UI thread
     * before touching any view.
     */
    private PullEngine.Callback pullListener = new PullEngine.Callback() {
        @Override
        public void onStart() {
            loadingDialog.show();
        }

        @Override
        public void onError(final PullEngine.PullErrorCodeEnum error) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String errorMsg;
                    // Only the two known error codes produce a toast; any other code just
                    // dismisses the dialog without a message.
                    if (error == PullEngine.PullErrorCodeEnum.NETWORK_ERROR) {
                        errorMsg = ColorUtils.getString(R.string.none_net);
                        ToastUtils.showToast(null,errorMsg);
                    } else if (error == PullEngine.PullErrorCodeEnum.PULL_ERROR){
                        errorMsg = ColorUtils.getString(R.string.update_failed);
                        ToastUtils.showToast(null,errorMsg);
                    }
                    // Dismissal follows every error branch, including codes that match neither
                    // case above.
                    DialogUtil.dismiss(loadingDialog);
                }
            });
        }

        @Override
        public void onSuccess() {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogUtil.dismiss(loadingDialog);
                }
            });
        }
    };

    /**
     * onDismiss shows the new-version dot and onDownloadComplete hides it; the download-start and
     * cancel callbacks change nothing on this screen.
     */
    private ForceUpdateProcessor.ForceUpdateListener updateListener = new ForceUpdateProcessor.ForceUpdateListener() {
        @Override
        public void onDismiss() {
            // The null check covers a callback that arrives before onCreate has looked up the
            // view.
            if (versionUpdateHint != null) {
                versionUpdateHint.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onDownloadStart() {

        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onDownloadComplete() {
            if (versionUpdateHint != null) {
                versionUpdateHint.setVisibility(View.GONE);
            }
        }

        @Override
        public void onSkip() {
            // Called on the pull's worker thread, so the toast hops to the UI thread.
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String msg;
                    msg = ColorUtils.getString(R.string.is_newly_version);
                    ToastUtils.showToast(null,msg);
                }
            });
        }
    };

    @NonNull
    @Override
    public String getPageName() {
        // The simple class name serves as this screen's analytics page name.
        return SettingActivity.class.getSimpleName();
    }

    @Override
    public IntentSpec.Rule[] getStartPages() {
        // Empty arrays: this screen declares no start or stop page rules.
        return new IntentSpec.Rule[0];
    }

    @Override
    public IntentSpec.Rule[] getStopPages() {
        return new IntentSpec.Rule[0];
    }
}
