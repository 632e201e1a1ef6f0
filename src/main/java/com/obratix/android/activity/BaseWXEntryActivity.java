/*
 * Receives WeChat OpenSDK callbacks and turns the response into a broadcast with action wei_pay
 * and an int extra wei_pay_result, limited to this app's package, then closes. If no WeChat app id
 * is configured, it broadcasts the starting value -3 (unknown error) at once without contacting
 * the SDK.
 */
package com.obratix.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.obratix.android.model.SdkConfig;
import com.obratix.android.utils.ResourceIds;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 获取微信支付结果并广播出去
 * 
 */
public class BaseWXEntryActivity extends Activity implements IWXAPIEventHandler {
	public static final int WEI_PAY_RESULT_SUCCESS = 0;
	public static final int WEI_PAY_RESULT_FAILED = -1;
	public static final int WEI_PAY_RESULT_CANCEL = -2;
	public static final int WEI_PAY_RESULT_UNKNOWN_ERROR = -3;
	private int payResult = WEI_PAY_RESULT_UNKNOWN_ERROR;
	private IWXAPI wxApi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.LayoutRes.obratixPayResult);
		if (TextUtils.isEmpty(SdkConfig.wechatAppId)) {
			sendPayResult();
			finish();
		} else {
			wxApi = WXAPIFactory.createWXAPI(this, SdkConfig.wechatAppId);
			wxApi.handleIntent(getIntent(), this);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Any errCode is forwarded unchanged, including values outside the four constants above.
		payResult = resp.errCode;
		sendPayResult();
		finish();
	}

	private void sendPayResult() {
		Intent sendIntent = new Intent();
		sendIntent.putExtra("wei_pay_result", payResult);
		sendIntent.setAction("wei_pay");
		String appPkg = this.getPackageName();
		if (!TextUtils.isEmpty(appPkg)) {
			// Setting the package restricts delivery to receivers inside this app; an empty
			// package name leaves the broadcast unrestricted.
			sendIntent.setPackage(appPkg);
		}
		sendBroadcast(sendIntent);
	}
}
