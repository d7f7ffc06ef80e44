package com.gardavio.qizhe.wxapi;

import com.gardavio.qizhe.WXSdk;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * WeChat starts this activity with its answer to a payment request; the intent is handed on as in
 * WXEntryActivity.
 */
public class WXPayEntryActivity extends WXEntryActivity {

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            WXSdk.onPayCB(resp.errCode);
        }
        finish();
    }
}
