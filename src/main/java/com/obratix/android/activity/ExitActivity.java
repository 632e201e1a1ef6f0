/*
 * Shows an exit confirmation and hands the outcome back to a thread waiting in ActivityLauncher.
 * The result JSON is stored in pidResults under the CallingPid extra, then the lock registered in
 * pidLocks for that pid is notified. Storing before notifying means a woken waiter already finds
 * its result. Confirm and Back both report result 1 with the message that the user left the game.
 */
package com.obratix.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obratix.android.helper.ActivityLauncher;
import com.obratix.android.utils.LogUtils;
import com.obratix.android.utils.ResourceIds;
import com.obratix.android.widget.RoundImageViewByXfermode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 退出游戏确认界面
 * 
 */
public class ExitActivity extends BaseActivity {

	private Button cancelButton;
	private Button confirmButton;
	private Context context;
	private TextView titleView;

	private RoundImageViewByXfermode avatarView;

	private View rootView;

	private Bundle extras;

	private int callingPid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ResourceIds.LayoutRes.obratixActivityExit);
		this.context = this;
		rootView = this.findViewById(ResourceIds.LayoutRes.obratixTitle);
		titleView = (TextView) this
				.findViewById(ResourceIds.IdRes.obratixTitleContent);

		extras = getIntent().getExtras();
		if (extras != null) {
			try {
				// If CallingPid is absent, getInt returns 0, so the result is stored and the lock
				// looked up under pid 0.
				callingPid = Integer.valueOf(extras.getInt("CallingPid"));
			} catch (Exception e1) {
				LogUtils.printExceptionStackTrace(e1);
			}
			// Only the value gameout sets the title and wires the buttons; with any other value
			// the layout shows without listeners.
			if (extras.getString("intent").equals("gameout")) {
				titleView.setText("退出游戏");

				avatarView = (RoundImageViewByXfermode) findViewById(ResourceIds.IdRes.obratixIdGameoutImg);
				confirmButton = (Button) findViewById(ResourceIds.IdRes.obratixIdGameoutOut);
				cancelButton = (Button) this
						.findViewById(ResourceIds.IdRes.obratixIdGameoutForum);

				confirmButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 把结果交给等待的调用方

						JSONObject resultObj = new JSONObject();
						try {
							resultObj.put("result", 1);
							resultObj.put("message", "用户退出游戏");
						} catch (JSONException e) {
							LogUtils.printExceptionStackTrace(e);
						}
						// Confirm and Back build the same result object, so the waiter cannot tell
						// the two apart.
						finishWithResult(resultObj);
					}
				});

				cancelButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});

			}
		}
	}

	@Override
	public void onBackPressed() {

		JSONObject resultObj = new JSONObject();
		try {
			resultObj.put("result", 1);
			resultObj.put("message", "用户退出游戏");
		} catch (JSONException e) {
			LogUtils.printExceptionStackTrace(e);
		}
		finishWithResult(resultObj);

	}

	protected void finishWithResult(JSONObject result) {
		// 保存操作结果
		if (null != result) {
			// A null result skips storing, but the waiter is still woken and the screen still
			// closes.
			ActivityLauncher.pidResults.put(callingPid, result.toString());
		}

		// 唤醒等待该pid结果的线程
		Integer lock = ActivityLauncher.pidLocks.get(callingPid);
		try {
			// lock is null when no lock is registered for this pid; the resulting exception
			// is caught and logged, and the activity still finishes.
			synchronized (lock) {
				lock.notifyAll();
			}
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}
		finish();
	}

}
