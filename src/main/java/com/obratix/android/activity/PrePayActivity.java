/*
 * Checks whether the user may pay before the payment screen opens. onCreate reads a PayRequest
 * from the extras, hides the layout, shows a progress dialog and runs doCheckPayCondition. A
 * server answer of 0 shows a notice panel whose confirm continues to payment; 2 shows a
 * minor-limit panel whose confirm cancels. Any other answer goes straight to
 * ActivityLauncher.startPayment with the same extras. Cancelling logs the attempt through
 * CollectApi, posts error 1000 to ActivityLauncher.pidResults under the caller's pid and wakes its
 * lock.
 */
package com.obratix.android.activity;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.obratix.android.DynamicLoader;
import com.obratix.android.api.ObraTixExceptionCode;
import com.obratix.android.api.CollectApi;
import com.obratix.android.helper.ActivityLauncher;
import com.obratix.android.helper.PayRequest;
import com.obratix.android.utils.DialogUtils;
import com.obratix.android.utils.LogUtils;
import com.obratix.android.utils.ResourceIds;
import com.obratix.android.utils.ToastUtils;

import org.json.JSONObject;

public class PrePayActivity extends BaseActivity {
	
	private Bundle extras;
	private Context context;
	
	private String username;
	private int uid;
	private String role;
	private int gameMoney;
	private String outTradeNo;
	private String itemName;
	
	private int callingPid;
	
	private View prePayLayout;
	private View titleBackButton;
	private View closeButton;
	private View logoView;
	
	private View normalPanel;
	private View limitedPanel;
	
	private int money;
	private String orderSign;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutRes.obratixActivityPrepay);

        context = this;
        
        extras = this.getIntent().getExtras();
        if(extras != null && TextUtils.equals(extras.getString("intent"), "prePay")) {
        	PayRequest payRequest = extras.getParcelable("request");
        	// With no request, the fields stay 0 or null and the check runs with money 0.
        	if(payRequest != null) {
        		uid = payRequest.uid;
            	username = payRequest.username;
        		role = payRequest.role;
        		money = payRequest.money;
        		gameMoney = payRequest.game_money;
        		outTradeNo = payRequest.out_trade_no;
        		itemName = payRequest.item_name;
        		orderSign = payRequest.order_sign;
        	}
        	
        	callingPid = extras.getInt("CallingPid");
        	
        	prePayLayout = findViewById(ResourceIds.IdRes.obratixIdPrePayLayout);
        	normalPanel = findViewById(ResourceIds.IdRes.obratixPermittedMinorLayout);
        	limitedPanel = findViewById(ResourceIds.IdRes.obratixUnpermittedMinorLayout);
        	closeButton = findViewById(ResourceIds.IdRes.obratixTitleClose);
        	titleBackButton = findViewById(ResourceIds.IdRes.obratixTitleBack);
        	logoView = findViewById(ResourceIds.IdRes.obratixTitleLogo);
        	
        	TextView titleView = (TextView) findViewById(ResourceIds.IdRes.obratixTitleContent);
        	titleView.setText("提示");
        	
        	prePayLayout.setVisibility(View.GONE);
        	
        	DialogUtils.showProgressDialog(context, null, "数据发送中，请稍候...", true, false);
        	doCheckPayCondition();
        }
	}
	
	/**
	 * 判断用户是否可以付款
	 * 0: allowed with notice, 2: minor limited, other values: continue to payment
	 */
	public void doCheckPayCondition() {
		new AsyncTask<Void, String, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				try {
					return DynamicLoader.authApi.checkPayCondition(context, money);
				} catch (ObraTixExceptionCode exception) {
					// Errors never reach onPostExecute as exceptions: the minor-limit code becomes
					// 2, and any other error becomes 3, which continues to payment.
					if (exception.mCode == ObraTixExceptionCode.E_MINOR_LIMITED
							.intValue()) {
						return 2;
					} else {
						return 3;
					}
				}
			}

			@Override
			protected void onProgressUpdate(String... progress) {
				if (progress == null) {
					return;
				}

				ToastUtils.showLong(context, progress[0]);
			}

			@Override
			protected void onPostExecute(final Integer condition) {
				
				DialogUtils.dismissProgressDialog();
				
				if(condition.intValue() == 2 || condition.intValue() == 0) {
					if(condition.intValue() == 2) {
						normalPanel.setVisibility(View.GONE);
						limitedPanel.setVisibility(View.VISIBLE);
						
						View close = limitedPanel.findViewById(ResourceIds.IdRes.obratixBtnTipUnpermittedMinorComfirm);
						close.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								cancelPay(ObraTixExceptionCode.E_MINOR_LIMITED.intValue());
							}
						});
						
						// On the limited panel the close button ends in cancelPay with 6001, while
						// the panel's own confirm uses the minor-limit code.
						closeButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								onBackPressed();
							}
						});
					} else {
						normalPanel.setVisibility(View.VISIBLE);
						limitedPanel.setVisibility(View.GONE);
						
						View next = normalPanel.findViewById(ResourceIds.IdRes.obratixBtnTipPermittedMinorComfirm);
						next.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								returnToCaller();
							}
						});
						
						closeButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								onBackPressed();
							}
						});
					}
					
					// Both panels swap the title's back button for close and logo, then reveal the
					// layout hidden in onCreate.
					titleBackButton.setVisibility(View.GONE);
					closeButton.setVisibility(View.VISIBLE);
					logoView.setVisibility(View.VISIBLE);
					
					prePayLayout.setVisibility(View.VISIBLE);
					
				} else {
					returnToCaller();
				}
			}
		}.execute();
	}
	
	private void returnToCaller() {
		// Passes the original extras so the payment screen gets the same request and pid; no reply
		// is posted and no lock is woken here.
		new ActivityLauncher((Activity) context).startPayment(extras);
		finish();
	}
	
	private void cancelPay(int errorCode) {
		// errorCode only goes to the log; the caller always receives error_code 1000, so the back
		// key logs 6001 and the minor-limit confirm logs E_MINOR_LIMITED, yet both reply 1000.
		new CollectApi(context, String.valueOf(uid)).logPay(1, String.valueOf(money), username, role, String.valueOf(gameMoney), "", outTradeNo, itemName, errorCode, orderSign);
		
		JSONObject json = new JSONObject();
		try {
			json.put("result", -1);
			json.put("error_code", 1000);
			json.put("error_msg", "用户取消交易");
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}
		finishWithResult(json);
		return;
	}
	
	protected void finishWithResult(JSONObject json) {
    	// A null json wakes the waiters without storing any reply.
    	if(json != null) {
    		ActivityLauncher.pidResults.put(callingPid, json.toString());
    	}
		Integer lock = ActivityLauncher.pidLocks.get(callingPid);
		try {
			synchronized (lock) {
				lock.notifyAll();
			}
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// Back, and the close button that calls this, cancel the payment with 6001.
		cancelPay(6001);
	}

}
