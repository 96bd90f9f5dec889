package com.renvozo.boxxcam;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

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
