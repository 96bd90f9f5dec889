/*
 * Entry activity for requests and responses from the messaging SDK. Both overrides have empty
 * bodies, so nothing further happens here for either.
 */
package com.renvozo.boxxcam.wxapi;

import com.renvozo.libmtsns.Weixin.WXBaseEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public class WXEntryActivity extends WXBaseEntryActivity {
    @Override
    protected void handleResponse(BaseResp baseResp) {
        switch (baseResp.errCode) {
        }
    }

    @Override
    protected void handleRequest(BaseReq baseReq) {
    }
}
