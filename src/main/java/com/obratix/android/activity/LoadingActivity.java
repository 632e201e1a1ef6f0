/*
 * Answers a status request from another process without showing any content. onCreate reads an
 * action from the intent extras and checks or clears login state through DynamicLoader.utils. It
 * builds a JSON reply and files it in ActivityLauncher.pidResults under the caller's pid.
 * finishWithResult then wakes the threads waiting on that pid's monitor in
 * ActivityLauncher.pidLocks and closes the activity. The reply is stored before notifyAll, so a
 * woken waiter can read it.
 */
package com.obratix.android.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;

import com.obratix.android.DynamicLoader;
import com.obratix.android.helper.ActivityLauncher;
import com.obratix.android.model.TouristCache;
import com.obratix.android.model.TouristUserParceable;
import com.obratix.android.model.UserCache;
import com.obratix.android.model.UserParcelable;
import com.obratix.android.utils.LogUtils;
import com.obratix.android.utils.ResourceIds;

import org.json.JSONObject;

public class LoadingActivity extends Activity{
	private Context context;
	private int callingPid;
	private Bundle extras;
	private TouristCache touristStore;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceIds.LayoutRes.obratixActivityLoading);
		context = this;
		touristStore = new TouristCache(context);
		
		extras = getIntent().getExtras();
		// A missing pid extra defaults to 0, so the reply would then be filed under key 0.
		callingPid = Integer.valueOf(extras.getInt("CallingPid", 0));
		String action = extras.getString("action");
		// A null or empty action means checklogin; the matching below ignores case, so
		// "CheckLogin" or "OBRATIX_LOGOUT" are accepted too.
		if(action == null || action.equals("")) {
			action = "checklogin";
		}
		
		context = this;
		
		// Drops any reply left from an earlier request for this pid, so the only reply stored is
		// the one put at the end of this method.
		ActivityLauncher.pidResults.remove(callingPid);
    	JSONObject json = null;
		try {
		json = new JSONObject();
		json.put("result", -1);
		json.put("error_msg", "用户未登录或登录已超时");
		json.put("error_code", 3001);
    	} catch (Exception e) {
    		LogUtils.printExceptionStackTrace(e);
    	}
		// Default reply of result -1 with error_code 3001, kept when the action matches none of
		// the branches below.
		String resultValue = json.toString();
		
		if(action.equalsIgnoreCase("checklogin")) {
			try {
				json = new JSONObject();
				boolean isUserLogined = DynamicLoader.utils.checkIsLogined(context);
				boolean isTouristLogined = DynamicLoader.utils.checkIsTouristLogined(context);
				
				// Every branch reports result 1, and only logined differs: "true" when either a
				// registered or a tourist session exists, otherwise "false".
				if(isUserLogined) {
					json.put("result", 1);
	        		json.put("logined", String.valueOf(isUserLogined));
				} else if(isTouristLogined) {
					json.put("result", 1);
	        		json.put("logined", String.valueOf(isTouristLogined));
				} else {
					json.put("result", 1);
	        		json.put("logined", String.valueOf(false));
				}
        		
        		resultValue = json.toString();
			} catch (Exception e) {
	        	try {
	        		json = new JSONObject();
	        		json.put("result", 1);
	        		json.put("logined", "false");
				} catch (Exception e1) {
					LogUtils.printExceptionStackTrace(e1);
				}
				
				resultValue = json.toString();
			}
			
		} else if(action.equalsIgnoreCase("obratix_logout")) {
			json = null;
			
			try {
				// Both the user and the tourist sessions are cleared; if either call throws, the
				// reply becomes error_code 3003.
				DynamicLoader.utils.loginoutUser(context);
				DynamicLoader.utils.loginoutTourist(context);
					
				json = new JSONObject();
        		json.put("result", "1");
        		json.put("tips", "注销成功");
			} catch (Exception e) {
				LogUtils.printExceptionStackTrace(e);
				try {
					json = new JSONObject();
					json.put("result", -1);
					json.put("error_msg", "注销失败");
					json.put("error_code", 3003);
				} catch (Exception e1) {
					LogUtils.printExceptionStackTrace(e1);
				}
			}
			
			resultValue = json.toString();
			
		} else if(action.equalsIgnoreCase("getuserinfo")) {
			json = null;
			
			try{
				TouristUserParceable touristUser = touristStore.getTouristUser();
				// The tourist state is judged from the cached tourist object and checked first, so
				// a tourist session wins over a registered one when both exist.
				boolean isTouristLogined = DynamicLoader.utils.checkIsTouristLogined(touristUser);
				boolean isUserLogined = DynamicLoader.utils.checkIsLogined(context);
				
				if(isTouristLogined) {
					json = new JSONObject();
					json.put("result", "1");
					json.put("uid", touristUser.uid);
					json.put("username", touristUser.nickname);
					json.put("access_token", touristUser.access_token);
					json.put("avatar", touristUser.avatar);
					json.put("s_avatar", touristUser.s_avatar);
					json.put("expire_times", touristUser.expire_in);
					json.put("refresh_token", touristUser.refresh_token);
					json.put("last_login_time", touristUser.last_login_time);
					
					resultValue = json.toString();
				} else if(isUserLogined) {
					UserCache userStore = new UserCache(context);
					UserParcelable loginedUser = userStore.getUser();

					json = new JSONObject();
					json.put("result", "1");
					json.put("uid", loginedUser.uid);
					json.put("username", loginedUser.nickname);
					json.put("access_token", loginedUser.access_token);
					json.put("avatar", loginedUser.avatar);
					json.put("s_avatar", loginedUser.s_avatar);
					json.put("expire_times", loginedUser.expire_in);
					json.put("refresh_token", loginedUser.refresh_token);
					json.put("last_login_time", loginedUser.last_login_time);
					
					resultValue = json.toString();
				} else {
					// Neither session exists: error_code 3002, the same reply used when reading
					// either cache throws.
					json = new JSONObject();
					json.put("result", -1);
					json.put("error_msg", "用户未登录或登录已超时");
					json.put("error_code", 3002);
					resultValue = json.toString();
				}
			}catch (Exception e) {
				json = new JSONObject();

				try {
					json.put("result", -1);
					json.put("error_msg", "用户未登录或登录已超时");
					json.put("error_code", 3002);
				} catch (Exception e1) {
					LogUtils.printExceptionStackTrace(e1);
				}
				
				resultValue = json.toString();
			}
			
		}
		
		// Stored before finishWithResult wakes the waiters, so the reply is already in place when
		// they resume.
		ActivityLauncher.pidResults.put(callingPid, resultValue);
		finishWithResult();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes an ACTION_DOWN outside the window so it never reaches Activity's default
		// outside-touch handling; other touches go on as normal.
		if (event.getAction() == MotionEvent.ACTION_DOWN && isTouchOutside(this, event)) {
			return true;
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * check activity touched screen outside
	 */
	private boolean isTouchOutside(Activity context, MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		// The slop widens the bounds on every side, so with slop 8 and a 600-pixel-wide window x =
		// -10 is outside while x = 605 still counts as inside.
		int slop = ViewConfiguration.get(context).getScaledWindowTouchSlop();
		View decorView = context.getWindow().getDecorView();
		return (x < -slop) || (y < -slop) || (x > (decorView.getWidth() + slop)) || (y > (decorView.getHeight() + slop));
	}
	
	protected void finishWithResult() {
		// If no lock is registered for the pid, synchronized throws NullPointerException; the
		// catch logs it and finish still runs.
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
}
