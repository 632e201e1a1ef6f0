/*
 * Connects an SDK's callers to its screens and to the account, config and free-flow services.
 * register, showNotice and pay fill the shared extras Bundle from SdkConfig, start a screen tagged
 * with the caller's process id, then block on that pid's monitor in pidLocks until notified, and
 * return whatever pidResults holds for that pid. logout, checkLoginState, getUserInfo and
 * checkRealNameAuth run in place and answer with JSON strings. The busy flag makes an overlapping
 * call return "have runing" at once. The start* methods launch screens without waiting, while
 * initSdk and refreshConfig run network work in an AsyncTask and finish on the main thread.
 */
package com.obratix.android.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.text.TextUtils;

import com.obratix.android.activity.Login_RegActivity;
import com.obratix.android.activity.NoticeActivity;
import com.obratix.android.activity.PaymentActivity;
import com.obratix.android.activity.PrePayActivity;
import com.obratix.android.activity.TouristActivity;
import com.obratix.android.activity.WelcomeActivity;
import com.obratix.android.api.ObraTixApi;
import com.obratix.android.api.ObraTixExceptionCode;
import com.obratix.android.api.CollectApi;
import com.obratix.android.api.ActivateRetryThread;
import com.obratix.android.callbacklistener.InitCallbackListener;
import com.obratix.android.dynamic.IConstant;
import com.obratix.android.model.SdkConfig;
import com.obratix.android.model.TouristUserParceable;
import com.obratix.android.model.UnicomUser;
import com.obratix.android.model.UserParcelable;
import com.obratix.android.model.TouristCache;
import com.obratix.android.model.UserCache;
import com.obratix.android.ErrorMessages;
import com.obratix.android.DynamicLoader;
import com.obratix.android.SdkConstants;
import com.obratix.android.utils.LogUtils;
import com.obratix.android.utils.DeviceInfoUtils;
import com.obratix.android.utils.SdkUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses the lint hint to replace the Integer-keyed HashMaps below with SparseArray.
 */
@SuppressLint("UseSparseArrays")
public class ActivityLauncher {
	/**
	 * Serves as the Context for caches, API calls and intents, and as the host whose startActivity
	 * opens each screen.
	 */
	private Activity activity;
	/**
	 * Set at the start of every guarded method and cleared on each return path after that point,
	 * so a second call while one is running gets "have runing" instead of running.
	 */
	private boolean busy = false;

	/**
	 * Shared across launches: methods that only null-check it keep keys from earlier calls, such
	 * as the "request" parcelable left by pay when register runs later. startLogin,
	 * startTouristBind and startSwitchUser replace it with a fresh Bundle.
	 */
	private Bundle extras = null;

	/**
	 * Maps a calling pid to the object used as its monitor; the key itself is stored as the value.
	 * A notifier must synchronize on and notify the object held here, because Integer.valueOf
	 * shares instances only for small values.
	 */
	public static HashMap<Integer, Integer> pidLocks = new HashMap<Integer, Integer>();
	/**
	 * Holds the result for each waiting pid, read after the wait ends; this class reads entries
	 * but never removes them.
	 */
	public static HashMap pidResults = new HashMap();

	public ActivityLauncher(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 回调的监听器，在onSuccess()方法中写执行成功的回调操作
	 * 
	 */
	public void initSdk(final InitCallbackListener listener,final String extra) {//用AsyncTask进行异步操作
		// Raw AsyncTask: doInBackground hands off to runInit on a worker thread, and onPostExecute
		// passes the return value to onInitDone on the main thread.
		new AsyncTask() {
			@SuppressWarnings("unused")
			protected String runInit(String... params) {
				// A business error code is only logged, while HttpException or IOException start
				// an ActivateRetryThread; every path returns null.
				try {
					DynamicLoader.authApi.activate(activity, extra);
				} catch (ObraTixExceptionCode e) {
					LogUtils.printExceptionStackTrace(e);
				} catch (HttpException e) {
					new ActivateRetryThread(activity).start();
				} catch (IOException e) {
					new ActivateRetryThread(activity).start();
				}
				return null;
			}

			protected void onInitDone(String result) {
				// Runs whenever runInit returns, including after a logged or retried activation
				// failure.
				listener.onSuccess();// 在外面调用的时候重写UI操作
			}

			@Override
			protected void onPostExecute(Object result) {// 对应在doInBackground("") 上的操作
				// The cast cannot fail, because runInit only ever returns null.
				onInitDone((String) result);
			}

			// 在这执行联网操作
			@Override
			protected Object doInBackground(Object[] params) {
				// execute received a String[], which is passed on as the varargs array itself, so
				// this cast gets back that same String[].
				return runInit((String[]) params);
			}
		}.execute(new String[] { "" });
	}

	/**
	 * Blocking registration: returns the stored result as a string, "" when none was stored, or
	 * "localInterruptedException" if the wait is interrupted.
	 */
	public String register() {
		if (busy) {
			return "have runing";
		}

		this.busy = true;

		// The pid of the process sending the current binder call, or this process's own pid when
		// not inside one; it keys both maps.
		int pid = Binder.getCallingPid();

		Integer pidKey = Integer.valueOf(pid);
		// Inserted only when absent, so repeated calls for one pid keep using the same monitor
		// object.
		if (!pidLocks.containsKey(pidKey)) {
			pidLocks.put(pidKey, pidKey);
		}

		if (this.extras == null) {
			this.extras = new Bundle();
		}
		try {
			this.extras.putString("appId", SdkConfig.gameId);
			this.extras.putString("merchantId", SdkConfig.merchantId);
			this.extras.putString("serverId", SdkConfig.serverId);
			this.extras.putString("key", SdkConfig.key);
			this.extras.putString("channel", SdkConfig.channel);
			this.extras.putString("appKey", SdkConfig.appKey);
			// startActivityWithPid writes CallingPid again with the same pid.
			this.extras.putInt("CallingPid", pidKey.intValue());
			this.extras.putString("intent", "register");
		} catch (Exception localException) {
			LogUtils.printExceptionStackTrace(localException);
		}

		// Starts the screen before waiting, so the launch has already been requested when this
		// thread blocks.
		startActivityWithPid(this.activity, Login_RegActivity.class, pid,
				this.extras);
		try {
			// The calling thread stays blocked until notify is called on this exact object. The
			// entry is removed only after a normal wakeup, and the next call for this pid inserts
			// it again.
			synchronized (pidLocks.get(pidKey)) {
				pidLocks.get(pidKey).wait();
				pidLocks.remove(pidKey);
			}

			// A missing result is returned as "" rather than null; any other value is returned
			// through toString.
			Object result = pidResults.get(pidKey);
			if (result == null) {
				this.busy = false;
				return "";
			}

			this.busy = false;
			return result.toString();
		} catch (InterruptedException localInterruptedException) {
			LogUtils.printExceptionStackTrace(localInterruptedException);
			this.busy = false;
		}
		return "localInterruptedException";
	}

	/**
	 * Same blocking protocol as register, but starts NoticeActivity with intent "notice".
	 */
	public String showNotice() {
		if (busy) {
			return "have runing";
		}

		this.busy = true;

		int pid = Binder.getCallingPid();

		Integer pidKey = Integer.valueOf(pid);
		if (!pidLocks.containsKey(pidKey)) {
			pidLocks.put(pidKey, pidKey);
		}

		if (this.extras == null) {
			this.extras = new Bundle();
		}
		try {
			this.extras.putString("appId", SdkConfig.gameId);
			this.extras.putString("merchantId", SdkConfig.merchantId);
			this.extras.putString("serverId", SdkConfig.serverId);
			this.extras.putString("key", SdkConfig.key);
			this.extras.putString("channel", SdkConfig.channel);
			this.extras.putString("appKey", SdkConfig.appKey);
			this.extras.putInt("CallingPid", pidKey.intValue());
			this.extras.putString("intent", "notice");
		} catch (Exception localException) {
			LogUtils.printExceptionStackTrace(localException);
		}

		startActivityWithPid(this.activity, NoticeActivity.class, pid,
				this.extras);
		try {
			synchronized (pidLocks.get(pidKey)) {
				pidLocks.get(pidKey).wait();
				pidLocks.remove(pidKey);
			}

			Object result = pidResults.get(pidKey);
			if (result == null) {
				this.busy = false;
				return "";
			}

			this.busy = false;
			return result.toString();
		} catch (InterruptedException localInterruptedException) {
			LogUtils.printExceptionStackTrace(localInterruptedException);
			this.busy = false;
		}
		return "localInterruptedException";
	}

	/**
	 * Logs out both the registered user and the tourist, then returns JSON describing the outcome.
	 */
	public String logout() {
		String json = null;

		if (busy) {
			return "have runing";
		}
		busy = true;
		try {
			DynamicLoader.utils.loginoutUser(activity);
			DynamicLoader.utils.loginoutTourist(activity);

			JSONObject object = new JSONObject();
			// Success sends "result" as the string "1", while failure sends the integer -1
			// together with error code 3001.
			object.put("result", "1");
			object.put("tips", "注销成功");
			json = object.toString();
			// The cached username is cleared only on the success path.
			SdkConfig.username = "";
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
			try {
				JSONObject object = new JSONObject();
				object.put("result", -1);
				object.put("error_msg", ErrorMessages.getErrorMessage(3001));
				object.put("error_code", 3001);
				json = object.toString();
			} catch (Exception e1) {
				// If even the error JSON cannot be built, the raw exception message is returned
				// instead of JSON.
				json = e1.getMessage();
			}
		}
		this.busy = false;
		return json;
	}

	/**
	 * Every JSON reply here carries result 1; only "logined" changes, and it is "true" if either a
	 * registered user or a tourist is logged in.
	 */
	public String checkLoginState() {
		String json = null;

		if (busy) {
			return "have runing";
		}
		busy = true;
		try {
			JSONObject object = new JSONObject();
			// Both checks run before branching, so the tourist check is evaluated even when a
			// registered user is logged in.
			boolean isLogined = DynamicLoader.utils.checkIsLogined(activity);
			boolean isTouristLogined = DynamicLoader.utils.checkIsTouristLogined(activity);
			if (isLogined) {
				object.put("result", 1);
				object.put("logined", String.valueOf(isLogined));
				json = object.toString();
			} else {
				if (isTouristLogined) {
					object.put("result", 1);
					object.put("logined", String.valueOf(isTouristLogined));
					json = object.toString();
				} else {
					object.put("result", 1);
					object.put("logined", "false");
					json = object.toString();
				}
			}
		} catch (Exception e) {
			try {
				JSONObject object = new JSONObject();
				object.put("result", 1);
				object.put("logined", "false");
				json = object.toString();
			} catch (Exception e1) {
				json = e1.getMessage();
			}
		}

		busy = false;
		return json;
	}

	/**
	 * A tourist session is checked first, then a registered user; if neither is logged in, error
	 * 3002 is returned.
	 */
	public String getUserInfo() {
		JSONObject object = null;
		String json = null;
		if (busy) {
			return "have runing";
		}
		busy = true;
		TouristCache touristCache = new TouristCache(activity);
		try {
			// Here the tourist check is given the cached parcel rather than the activity that
			// checkLoginState passes.
			TouristUserParceable userP = touristCache.getTouristUser();
			boolean isTouristLogined = DynamicLoader.utils
					.checkIsTouristLogined(userP);

			boolean isLogined = DynamicLoader.utils.checkIsLogined(activity);
			if (isTouristLogined) {
				object = new JSONObject();
				object.put("result", "1");
				object.put("uid", userP.uid);
				// Both branches fill "username" from nickname and report expire_in under the key
				// "expire_times".
				object.put("username", userP.nickname);
				object.put("nickname", userP.nickname);
				object.put("access_token", userP.access_token);
				object.put("avatar", userP.avatar);
				object.put("s_avatar", userP.s_avatar);
				object.put("expire_times", userP.expire_in);
				object.put("refresh_token", userP.refresh_token);
				object.put("last_login_time", userP.last_login_time);
				json = object.toString();
			} else {
				if (isLogined) {
					UserCache userCache = new UserCache(activity);

					UserParcelable user = userCache.getUser();

					object = new JSONObject();
					object.put("result", "1");
					object.put("uid", user.uid);
					object.put("username", user.nickname);
					object.put("nickname", user.nickname);
					object.put("access_token", user.access_token);
					object.put("avatar", user.avatar);
					object.put("s_avatar", user.s_avatar);
					object.put("expire_times", user.expire_in);
					object.put("refresh_token", user.refresh_token);
					object.put("last_login_time", user.last_login_time);
					json = object.toString();
				} else {
					object = new JSONObject();
					object.put("result", -1);
					object.put("error_msg",
							ErrorMessages.getErrorMessage(3002));
					object.put("error_code", 3002);
					json = object.toString();
				}
			}
		} catch (Exception e) {
			// Any exception from the caches or the JSON puts produces the same 3002 reply as a
			// logged-out state.
			object = new JSONObject();
			try {
				object.put("result", -1);
				object.put("error_msg", ErrorMessages.getErrorMessage(3002));
				object.put("error_code", 3002);
				json = object.toString();
			} catch (Exception e1) {
				json = e1.getMessage();
			}

		}
		busy = false;
		return json;
	}

	/**
	 * Blocking payment: packs the order into a PayRequest parcelable, starts PrePayActivity and
	 * waits as register does.
	 */
	public String pay(int uid, String username, String role, String zone_id,
			int money, int game_money, String out_trade_no, String item_name,
			String item_desc, String extension_info, String notify_url,
			String order_sign) {
		if (busy) {
			return "have runing";
		}
		busy = true;

		int pid = Binder.getCallingPid();

		Integer pidKey = Integer.valueOf(pid);
		if (!pidLocks.containsKey(pidKey)) {
			pidLocks.put(pidKey, pidKey);
		}

		if (this.extras == null) {
			this.extras = new Bundle();
		}
		try {
			PayRequest request = new PayRequest();
			request.uid = uid;
			request.username = username;
			request.role = role;
			request.channel_id = SdkConfig.channel;
			request.game_id = SdkConfig.gameId;
			request.game_money = game_money;
			request.merchant_id = SdkConfig.merchantId;
			request.money = money;
			// Fully qualified because the simple name SdkConfig here means the imported model
			// class, not the api one.
			request.timestemp = com.obratix.android.api.SdkConfig
					.getCurrentServerTime();
			request.out_trade_no = out_trade_no;
			request.item_name = item_name;
			request.item_desc = item_desc;
			request.version = SdkConfig.sdkVersion;
			request.zone_id = zone_id;
			request.extension_info = extension_info;
			request.notify_url = notify_url;
			request.order_sign = order_sign;
			this.extras.putInt("CallingPid", pidKey.intValue());
			this.extras.putString("appId", SdkConfig.gameId);
			this.extras.putString("merchantId", SdkConfig.merchantId);
			// Unlike the other launchers, serverId comes from the zone_id argument instead of
			// SdkConfig.serverId.
			this.extras.putString("serverId", zone_id);
			this.extras.putString("key", SdkConfig.key);
			this.extras.putString("channel", SdkConfig.channel);
			this.extras.putString("appKey", SdkConfig.appKey);
			// The whole order travels to the screen under the key "request".
			this.extras.putParcelable("request", request);
			this.extras.putString("intent", "prePay");
		} catch (Exception localException) {
			LogUtils.printExceptionStackTrace(localException);
		}

		startActivityWithPid(this.activity, PrePayActivity.class, pid,
				this.extras);
		try {
			synchronized (pidLocks.get(pidKey)) {
				pidLocks.get(pidKey).wait();
				pidLocks.remove(pidKey);
			}

			Object result = pidResults.get(pidKey);
			if (result == null) {
				this.busy = false;
				return "";
			}

			this.busy = false;
			return result.toString();
		} catch (InterruptedException localInterruptedException) {
			LogUtils.printExceptionStackTrace(localInterruptedException);
			this.busy = false;
		}
		return "localInterruptedException";
	}

	/**
	 * Static helper: creates a Bundle when given null and always overwrites CallingPid with pid
	 * before starting cls from context.
	 */
	public static void startActivityWithPid(Context context, Class cls,
			int pid, Bundle extra) {
		Intent intent = new Intent(context, cls);
		if (extra == null) {
			extra = new Bundle();
		}
		extra.putInt("CallingPid", pid);
		intent.putExtras(extra);
		context.startActivity(intent);
	}

	/**
	 * Starts TouristActivity with intent "tourist"; keys left in the reused extras from earlier
	 * calls are sent along.
	 */
	public void startTouristLogin(int pid) {
		if (this.extras == null) {
			this.extras = new Bundle();
		}
		try {
			this.extras.putString("appId", SdkConfig.gameId);
			// Stored with putSerializable, unlike the putString used for channel elsewhere.
			this.extras.putSerializable("channel", SdkConfig.channel);
			this.extras.putString("serverId", SdkConfig.serverId);
			this.extras.putString("merchantId", SdkConfig.merchantId);
			this.extras.putString("key", SdkConfig.key);
			this.extras.putString("appKey", SdkConfig.appKey);
			this.extras.putInt("CallingPid", pid);
			this.extras.putString("intent", "tourist");
		} catch (Exception localException) {
			LogUtils.printExceptionStackTrace(localException);
		}

		Intent intent = new Intent(activity, TouristActivity.class);
		intent.putExtras(extras);
		activity.startActivity(intent);
	}

	/**
	 * A fresh Bundle, so keys from earlier calls (payment request, bind credentials) are not sent
	 * with the login screen.
	 */
	public void startLogin(int pid) {
		this.extras = new Bundle();
		try {
			this.extras.putString("appId", SdkConfig.gameId);
			this.extras.putString("channel", SdkConfig.channel);
			this.extras.putString("serverId", SdkConfig.serverId);
			this.extras.putString("merchantId", SdkConfig.merchantId);
			this.extras.putString("key", SdkConfig.key);
			this.extras.putString("appKey", SdkConfig.appKey);
			this.extras.putInt("CallingPid", pid);
			this.extras.putString("intent", "login");
		} catch (Exception localException) {
			LogUtils.printExceptionStackTrace(localException);
		}

		Intent intent = new Intent(activity, Login_RegActivity.class);
		intent.putExtras(extras);
		activity.startActivity(intent);
	}

	/**
	 * Sends the given username and password to Login_RegActivity under intent "tourist_bind".
	 */
	public void startTouristBind(int pid, String username, String password) {
		this.extras = new Bundle();
		try {
			this.extras.putString("appId", SdkConfig.gameId);
			this.extras.putString("channel", SdkConfig.channel);
			this.extras.putString("serverId", SdkConfig.serverId);
			this.extras.putString("merchantId", SdkConfig.merchantId);
			this.extras.putString("key", SdkConfig.key);
			this.extras.putString("appKey", SdkConfig.appKey);
			this.extras.putInt("CallingPid", pid);
			this.extras.putString("intent", "tourist_bind");
			this.extras.putString("username", username);
			this.extras.putString("password", password);
		} catch (Exception localException) {
			LogUtils.printExceptionStackTrace(localException);
		}

		Intent intent = new Intent(activity, Login_RegActivity.class);
		intent.putExtras(extras);
		activity.startActivity(intent);
	}

	/**
	 * Started for a result with request code 1001, so the host activity gets that code in
	 * onActivityResult.
	 */
	public void startWelcome(int pid) {
		if (this.extras == null) {
			this.extras = new Bundle();
		}
		try {
			this.extras.putString("appId", SdkConfig.gameId);
			this.extras.putString("channel", SdkConfig.channel);
			this.extras.putString("serverId", SdkConfig.serverId);
			this.extras.putString("merchantId", SdkConfig.merchantId);
			this.extras.putString("key", SdkConfig.key);
			this.extras.putString("appKey", SdkConfig.appKey);
			this.extras.putInt("CallingPid", pid);
			this.extras.putString("intent", "welcome");
		} catch (Exception localException) {
			LogUtils.printExceptionStackTrace(localException);
		}
		Intent intent = new Intent(activity, WelcomeActivity.class);
		intent.putExtras(extras);
		activity.startActivityForResult(intent, 1001);
	}

	/**
	 * Same as startLogin plus the isSwitchUser flag, which lets one screen serve both first login
	 * and switching accounts.
	 */
	public void startSwitchUser(int pid, boolean isSwitchUser) {
		this.extras = new Bundle();
		try {
			this.extras.putString("appId", SdkConfig.gameId);
			this.extras.putString("channel", SdkConfig.channel);
			this.extras.putString("serverId", SdkConfig.serverId);
			this.extras.putString("merchantId", SdkConfig.merchantId);
			this.extras.putString("key", SdkConfig.key);
			this.extras.putString("appKey", SdkConfig.appKey);
			this.extras.putInt("CallingPid", pid);
			this.extras.putString("intent", "login");
			this.extras.putBoolean("isSwitchUser", isSwitchUser);
		} catch (Exception localException) {
			LogUtils.printExceptionStackTrace(localException);
		}

		Intent intent = new Intent(activity, Login_RegActivity.class);
		intent.putExtras(extras);
		activity.startActivity(intent);
	}

	/**
	 * The caller's bundle is passed as is; no CallingPid or config keys are added.
	 */
	public void startPayment(Bundle bundle) {
		Intent intent = new Intent(activity, PaymentActivity.class);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}

	/*
	 * 在后台同步配置后，重新读取渠道号和唯一标识
	 */
	public void refreshConfig() {
		// The sync runs on a worker thread, and its failure is only logged.
		new AsyncTask() {
			protected String runRefresh(String... params) {
				try {
					DynamicLoader.authApi.syncConfig(activity);
				} catch (Exception e) {
					LogUtils.printExceptionStackTrace(e);
				}
				return null;
			}

			// Runs on the main thread after the sync, even when it threw, re-reading channel and
			// deviceId into the static SdkConfig fields.
			protected void onRefreshDone(String result) {
				SdkConfig.channel = SdkConfig.getChannel(activity);
				SdkConfig.deviceId = SdkConfig.readUniqueId(activity);
			}

			@Override
			protected void onPostExecute(Object result) {
				onRefreshDone((String) result);
			}

			@Override
			protected Object doInBackground(Object[] params) {
				return runRefresh((String[]) params);
			}
		}.execute(new String[] { "" });
	}

	/**
	 * 检查实名认证状态
	 */
	public String checkRealNameAuth() {
		// Registered-user status takes priority over tourist status; a logged-out state and any
		// exception both report "false" with result 1.
		String json = null;

		if (busy) {
			return "have runing";
		}
		busy = true;

		try {
			JSONObject object = new JSONObject();
			boolean isLogined = DynamicLoader.utils.checkIsLogined(activity);
			boolean isTouristLogined = DynamicLoader.utils
					.checkIsTouristLogined(activity);

			if (isLogined) {
				object.put("isRealNameAuth",
						String.valueOf(DynamicLoader.utils
								.isRealNameAuth(activity)));
			} else if (isTouristLogined) {
				object.put("isRealNameAuth",
						String.valueOf(DynamicLoader.utils
								.isTourRealNameAuth(activity)));
			} else {
				object.put("isRealNameAuth", "false");
			}

			object.put("result", 1);
			json = object.toString();
		} catch (Exception e) {
			try {
				JSONObject object = new JSONObject();
				object.put("result", 1);
				object.put("isRealNameAuth", "false");
				json = object.toString();
			} catch (Exception e1) {
				json = e1.getMessage();
			}
		}

		busy = false;
		return json;
	}

	/**
	 * 获取免流链接 提供游戏原链接，ip地址和标识符进行获取Url
	 *
	 * @return {'result':0,'target_url':'xxxx'},需判断result，如果等于0就去到target_url，其他是失败走原链接
	 */
	public String requestPayUrl(String originalUrl, String ip, String flag) {
		// Flow: encode the URL, ask for a free-flow link, fill in the original URL when none comes
		// back, log the attempt, and return JSON.
		String local_ip = SdkUtils.getLocalIp();

		String encodedUrl = originalUrl;
		try {
			// When encoding throws, the raw originalUrl is sent unencoded.
			encodedUrl = URLEncoder.encode(originalUrl, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			LogUtils.printExceptionStackTrace(e1);
		}

		IConstant mconstants = new SdkConstants();
		// The pattern removes all whitespace, so "Model A\n11" becomes "ModelA11" before it is
		// passed to CollectApi.
		String deviceInfo = DeviceInfoUtils.getDeviceInfo(activity).replaceAll(
				"\\s*|\t|\r|\n", "");
		CollectApi collectApi = new CollectApi(activity, "1",
				mconstants.getSDK_Version(), deviceInfo);

		try {
			JSONObject object = new JSONObject();
			UnicomUser unicomUser = ObraTixApi.getFreeUrl(activity, local_ip,
					encodedUrl, ip, flag);
			// An empty target falls back to the original link with result 1, which per the
			// contract above tells the caller to use the original link.
			if (TextUtils.isEmpty(unicomUser.getTargetUrl())) {
				unicomUser.setTargetUrl(originalUrl);
				unicomUser.setResult(1);
			}
			object.put("result", unicomUser.getResult());
			object.put("target_url", unicomUser.getTargetUrl());

			// A successful lookup is logged with code 0, an empty message and the returned user.
			collectApi.logFreeFlow(0, "", originalUrl, unicomUser);
			return object.toString();
		} catch (Exception e) {
			// SDK errors are logged with their own code and message, and any other exception with
			// -100; both then fall through to the fallback below.
			if (e instanceof ObraTixExceptionCode) {
				ObraTixExceptionCode ex = (ObraTixExceptionCode) e;
				collectApi.logFreeFlow(ex.mCode, ex.getErrorMessage(),
						originalUrl, null);
			} else {
				collectApi.logFreeFlow(-100, e.getMessage(), originalUrl, null);
			}
		}

		// Fallback reply: result 1 with the original link, so the caller always has a URL to load.
		try {
			JSONObject object = new JSONObject();
			object.put("result", 1);
			object.put("target_url", originalUrl);
			return object.toString();
		} catch (JSONException e) {
			// Only when even this JSON fails is the exception message returned instead.
			return e.getMessage();
		}
	}

	/**
	 * Fetches the app config in place; only ObraTixExceptionCode is caught and logged.
	 */
	public void reportSession() {
		try {
			ObraTixApi.fetchAppConfig(activity);
		} catch (ObraTixExceptionCode e) {
			LogUtils.printExceptionStackTrace(e);
		}
	}

}
