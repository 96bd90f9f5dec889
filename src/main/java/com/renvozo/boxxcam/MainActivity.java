package com.renvozo.boxxcam;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.renvozo.boxxcam.pull.DataProcessorTypeEnum;
import com.renvozo.boxxcam.pull.InnerPushProcessor;
import com.renvozo.boxxcam.pull.PullEngine;
import com.renvozo.boxxcam.pull.SilentUpdateProcessor;
import com.renvozo.boxxcam.pull.UpdateUrls;
import com.renvozo.boxxcam.share.ShareManager;
import com.renvozo.boxxcam.utils.DialogUtil;
import com.renvozo.boxxcam.utils.PrivacyPolicyUtil;

/**
 * The launcher activity: hosts the camera screen.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        askPrivacyConsent();
        // Start-up pull: records a silent update or offers a new one, else shows an in-app push.
        new PullEngine.Builder()
                .addProcessor(DataProcessorTypeEnum.CHECK_UPDATE.mName, new SilentUpdateProcessor(this))
                .addProcessor(DataProcessorTypeEnum.INNER_PUSH.mName, new InnerPushProcessor(this))
                .setUrl(UpdateUrls.getUpdateUrl())
                .build()
                .pull();
    }

    /**
     * Asks for the terms and privacy policy until they are accepted for this version; until then
     * sensitive access stays refused.
     */
    private void askPrivacyConsent() {
        if (PrivacyPolicyUtil.hasAcceptedPolicy(this)) {
            return;
        }
        DialogUtil.showConfirmDialog(this, getString(R.string.privacy_dialog_title),
                getString(R.string.privacy_dialog_agree), getString(R.string.privacy_dialog_disagree),
                getString(R.string.privacy_dialog_message, PrivacyPolicyUtil.serviceTermsUrl, PrivacyPolicyUtil.privacyTermsUrl),
                new DialogUtil.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        PrivacyPolicyUtil.acceptPolicy(MainActivity.this);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // QQ, Weibo and Facebook answer the share sheet's requests here.
        ShareManager.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Weibo answers a post with a new intent.
        ShareManager.handleWeiboIntent(this, intent);
    }
}
