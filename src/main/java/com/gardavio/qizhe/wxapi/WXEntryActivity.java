package com.gardavio.qizhe.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.gardavio.qizhe.WXSdk;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * WeChat starts this activity with its answer to a login or share request.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXSdk.getInstance().getWXAPI().handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only a login answer goes back to the game; share answers just close this activity.
        if (resp instanceof SendAuth.Resp) {
            WXSdk.onLoginCodeCB(resp.errCode, ((SendAuth.Resp) resp).code);
        }
        finish();
    }
}
