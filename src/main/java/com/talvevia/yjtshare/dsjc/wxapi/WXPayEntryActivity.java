/*
 * Passes each incoming WeChat intent to the API created with Constants.AppId, which calls back
 * onReq or onResp. Pay responses set MainActivity.isSuccess and post an H5Event through the
 * default EventBus, so any subscriber sees the outcome. The activity finishes after every
 * response.
 */
package com.talvevia.yjtshare.dsjc.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talvevia.yjtshare.Constants;
import com.talvevia.yjtshare.MainActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

/**
 * 微信支付结果回调：记录结果，并把weixinPay事件发给各个窗口
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, Constants.AppId);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent keeps getIntent in step with the latest callback when this
        // instance is reused.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // Every error code other than ERR_OK, a user cancel included, is reported as failure.
            MainActivity.isSuccess = resp.errCode == BaseResp.ErrCode.ERR_OK;
            MainActivity.H5Event event = new MainActivity.H5Event();
            event.MessageType = "weixinPay";
            event.Message = MainActivity.isSuccess ? "支付成功" : "支付失败";
            EventBus.getDefault().post(event);
        }
        finish();
    }
}
