/*
 * Shows a static prompt with a single confirm button. Its click and the back key both finish with
 * {"result":"1"} posted to ActivityLauncher.pidResults for the caller's pid, then wake the threads
 * waiting on that pid's lock. onCreate first copies SDK settings from the intent extras into
 * SdkConfig.
 */
package com.obratix.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obratix.android.helper.ActivityLauncher;
import com.obratix.android.model.SdkConfig;
import com.obratix.android.utils.LogUtils;
import com.obratix.android.utils.ResourceIds;

import org.json.JSONException;
import org.json.JSONObject;

public class PointActivity extends BaseActivity {
	private Bundle extras;
	private int callingPid;

	private TextView titleView;

	private Button closeButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.LayoutRes.obratixActivityPoint);
		extras = getIntent().getExtras();
		// Only the point intent sets the config and wires the button; otherwise callingPid stays
		// 0.
		if (extras != null && extras.getString("intent").equals("point")) {
			SdkConfig.appId = extras.getString("appId");
			SdkConfig.channel = extras.getString("channel");
			SdkConfig.serverId = extras.getString("serverId");
			SdkConfig.merchantId = extras.getString("merchantId");
			SdkConfig.key = extras.getString("key");
			SdkConfig.appKey = extras.getString("appKey");
			callingPid = extras.getInt("CallingPid");
			titleView = (TextView) findViewById(ResourceIds.IdRes.obratixTitleContent);
			titleView.setText("提示");
			closeButton = (Button) findViewById(ResourceIds.IdRes.obratixIdPointDetermine);
			closeButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
	}

	protected void finishWithResult(JSONObject json) {
		if (json != null) {
			ActivityLauncher.pidResults.put(callingPid, json.toString());
		}
		// If no lock is registered for the pid, synchronized throws NullPointerException, which is
		// logged before finish runs.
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
		JSONObject json = new JSONObject();
		try {
			// result is the string "1" here, not the number 1.
			json.put("result", "1");
		} catch (JSONException e) {
			LogUtils.printExceptionStackTrace(e);
		}
		finishWithResult(json);
	}
}
