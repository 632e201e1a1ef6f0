/*
 * Shows a server-provided notice before the switch-user screen. onCreate copies SDK settings from
 * the intent extras into SdkConfig, hides the content, shows a progress dialog and starts
 * loadNotice. The fetched notice decides between text and image content and whether it may be
 * closed. Closing a closable notice, or receiving a disabled one, hands over to
 * ActivityLauncher.startSwitchUser with the caller's pid. Closing a non-closable notice instead
 * posts error 91001 to ActivityLauncher.pidResults and wakes that pid's lock.
 */
package com.obratix.android.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obratix.android.DynamicLoader;
import com.obratix.android.ErrorMessages;
import com.obratix.android.api.ObraTixExceptionCode;
import com.obratix.android.helper.ActivityLauncher;
import com.obratix.android.model.NoticeInfo;
import com.obratix.android.model.SdkConfig;
import com.obratix.android.utils.DialogUtils;
import com.obratix.android.utils.ImageUtils;
import com.obratix.android.utils.LogUtils;
import com.obratix.android.utils.ResourceIds;
import com.obratix.android.utils.ToastUtils;
import com.obratix.android.widget.RoundImageViewByXfermode;

import org.json.JSONObject;

public class NoticeActivity extends BaseActivity{
	private Context context;
	private Bundle extras;
	/**
	 * Static, so it keeps the last pid across instances and is read by finishHandler and
	 * onBackPressed.
	 */
	private static int callingPid;
	private TextView noticeText;
	private RoundImageViewByXfermode noticeImage;
	private Button confirmButton;
	private TextView titleView;
	
	private View contentLayout;
	
	/**
	 * Starts true so a back press before the notice arrives still goes on to switch-user rather
	 * than reporting an error.
	 */
	private boolean closable = true;
	
	private final int SUCCESS = 1, FAILURE = 0;
	
	/**
	 * Built on the main thread with the activity, so handleMessage runs there even when the
	 * message is sent from doInBackground.
	 */
	private Handler finishHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			new ActivityLauncher(NoticeActivity.this).startSwitchUser(callingPid, false);
			finish();
		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.LayoutRes.obratixActivityNotice);
		
		context = this;
		
		extras = getIntent().getExtras();
		// Without the notice intent, no views are bound and nothing loads.
		if(extras != null && extras.getString("intent").equals("notice")) {
			try {
				SdkConfig.appId = extras.getString("appId");
				SdkConfig.channel = extras.getString("channel");
				SdkConfig.serverId = extras.getString("serverId");
				SdkConfig.merchantId = extras.getString("merchantId");
				SdkConfig.key = extras.getString("key");
				SdkConfig.appKey = extras.getString("appKey");
				callingPid =  extras.getInt("CallingPid");
			} catch (Exception e) {
				LogUtils.printExceptionStackTrace(e);
			}
			
			contentLayout = findViewById(ResourceIds.IdRes.obratixIdNoticeLayout);
			noticeText = (TextView) findViewById(ResourceIds.IdRes.obratixIdNoticeContent);
			noticeImage = (RoundImageViewByXfermode) findViewById(ResourceIds.IdRes.obratixIdNoticeImg);
			confirmButton = (Button) findViewById(ResourceIds.IdRes.obratixIdNoticeBtn);
			titleView = (TextView) findViewById(ResourceIds.IdRes.obratixTitleContent);
			
			confirmButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					onBackPressed();
				}
			});
			
	        titleView.setText("公告");
	        
	        contentLayout.setVisibility(View.GONE);
	        
	        DialogUtils.showProgressDialog(context, null, "数据发送中，请稍候...", true, false);
	        loadNotice();
		}
	}

	private void loadNotice() {
		new AsyncTask<Void, String, NoticeInfo>() {
			@Override
			protected NoticeInfo doInBackground(Void... params) {
				try {
					return DynamicLoader.authApi.getNotice(context);
				} catch (ObraTixExceptionCode exception) {
					LogUtils.printExceptionStackTrace(exception);
					exception.getErrorMessage();
					// A fetch error makes the handler start switch-user and finish; doInBackground
					// then returns null, so onPostExecute only dismisses the dialog.
					finishHandler.sendMessage( new Message());
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(String... progress) {
				if (progress == null) {
					return;
				}
				ToastUtils.showLong(context, progress[0]);
			}

			@Override
			protected void onPostExecute(NoticeInfo notice) {
				DialogUtils.dismissProgressDialog();
				if (notice != null) {
					int isEnabled = notice.getEnabled();
					// closable is taken from the notice before any content shows: 1 means
					// closable, any other value means not.
					if (notice.getClosable() == 1) {
						closable = true;
					} else {
						closable = false;
					}
					// A disabled notice has nothing to close: it skips straight on to switch-user
					// through onBackPressed.
					if (isEnabled == 1) {
						// 1: text notice, 2: image notice
						int imgOrContent = notice.getType();
						if (imgOrContent == 1) {
							noticeText.setText(notice.getContent());
							
							contentLayout.setVisibility(View.VISIBLE);
							noticeText.setVisibility(View.VISIBLE);
						} else if (imgOrContent == 2) {
							loadImage(noticeImage, notice.getImageUrl());
							
							contentLayout.setVisibility(View.VISIBLE);
							noticeImage.setVisibility(View.VISIBLE);
						}
					} else {
						// Forced true so onBackPressed takes the switch-user path, not the 91001
						// error reply.
						closable = true;
						onBackPressed();
					}
				}
			}
		}.execute();
	}
	
	private void loadImage(final View view, final String url) {
		new AsyncTask<View, String, Bitmap>() {

			private ImageView imageView;

			@Override
			protected Bitmap doInBackground(View... params) {
				// imageView is set on the worker thread and read in onPostExecute; AsyncTask makes
				// such fields visible there.
				imageView = (ImageView) params[0];
				try {
					return DynamicLoader.authApi.loadImage(context, url);
				} catch (ObraTixExceptionCode exception) {
					LogUtils.printExceptionStackTrace(exception);
					String message = exception.getErrorMessage();
					// A failure shows the error in a toast and returns null, and that null bitmap
					// is still passed to ImageUtils.setBitmap.
					publishProgress(new String[] { "获取失败: " + message });
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(String... message) {
				if (message == null) {
					return;
				}

				ToastUtils.showLong(context, message[0]);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				ImageUtils.setBitmap(imageView, bitmap);
			}
		}.execute(view);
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
	protected void onDestroy() {
		if(finishHandler != null) {
			// Drops a pending finishHandler message so it cannot start switch-user after the
			// activity has gone.
			finishHandler.removeCallbacksAndMessages(null);
		}
		// Closes the progress dialog if the activity ends before the notice has loaded.
		DialogUtils.dismissProgressDialog();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Both the confirm button and the back key arrive here; only a non-closable notice returns
		// a reply, while a closable one leaves the reply to the switch-user flow.
		if(closable) {
			new ActivityLauncher((Activity) context).startSwitchUser(callingPid, false);
	    	finish();
		} else {
	    	JSONObject json = new JSONObject();
	    	try {
				json.put("result", -1);
				json.put("error_code", 91001);
				json.put("error_msg", ErrorMessages.getErrorMessage(91001));
			} catch (Exception e) {
				LogUtils.printExceptionStackTrace(e);
			}
	    	finishWithResult(json);
		}
	}
}
