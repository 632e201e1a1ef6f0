/*
 * Base for background threads that work on one account, either a registered user or a tourist, and
 * write the results to local stores. Each constructor copies the given account and opens only the
 * stores for its own kind, so only that kind's save methods can be used. The user methods reload
 * the stored record, overwrite its tokens and profile fields and save it again, but skip the write
 * when the stored uid no longer matches this thread's user. Account callbacks run on the main
 * thread through mainHandler, and cancel clears the running flag.
 */
package com.obratix.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obratix.android.ObraTix;
import com.obratix.android.model.TouristUserParceable;
import com.obratix.android.model.UserParcelable;
import com.obratix.android.model.TouristCache;
import com.obratix.android.model.UserCache;
import com.obratix.android.model.UserinfoCacheStore;

public abstract class UserSyncThread extends Thread {

	public final long syncTimeoutMillis = 60000L;
	public volatile boolean running = true;
	protected Context context;
	protected UserParcelable userParcelable;
	protected TouristUserParceable touristUser;
	protected UserCache userStore;
	protected UserinfoCacheStore userSessionStore;
	protected TouristCache touristStore;
	protected CollectApi collectApi;
	protected String loginType = "1";
	public Handler mainHandler;

	public UserSyncThread(Context context, UserParcelable userParcelable) {
		this.context = context;
		// The uid of this copy is what saveUserLogin and updateUser compare with the stored user.
		this.userParcelable = userParcelable.copy();
		userStore = new UserCache(context);
		userSessionStore = new UserinfoCacheStore(context);
		mainHandler = new Handler(Looper.getMainLooper());
	}

	public UserSyncThread(Context context, TouristUserParceable userParcelable) {
		this.context = context;
		this.touristUser = userParcelable.copy();
		touristStore = new TouristCache(context);
		mainHandler = new Handler(Looper.getMainLooper());
	}

	protected void saveTouristLogin(TouristUserParceable tupc,
			ObraTixAuth auth) {
		// Updates the stored tourist's tokens, login time in server time and login flag. When auth
		// is given, the profile is written both as separate store entries and on the record.
		TouristUserParceable tc = touristStore.getTouristUser();
		tc.access_token = tupc.access_token;
		tc.refresh_token = tupc.refresh_token;
		tc.expire_in = tupc.expire_in;
		tc.last_login_time = SdkConfig.getCurrentServerTime();
		tc.is_login = true;
		if (auth != null) {
			touristStore.put("nickname", auth.mUName);
			touristStore.put("avatar", auth.mAvatar);
			touristStore.put("s_avatar", auth.mBig_Avatar);
			tc.nickname = auth.mUName;
			tc.avatar = auth.mAvatar;
			tc.s_avatar = auth.mBig_Avatar;
			tc.realname_verified = auth.realname_verified;
		}
		touristStore.saveTouristUser(tc);
	}

	protected void saveUserLogin(UserParcelable up, ObraTixAuth auth) {
		UserParcelable user = userStore.getUser();
		// Returns without writing when a different user is now stored, so this thread's result
		// does not overwrite another account.
		if(user.uid!=userParcelable.uid){
			return;
		}
		user.access_token = up.access_token;
		user.refresh_token = up.access_token;
		user.expire_in = up.expire_in;
		user.last_login_time = SdkConfig.getCurrentServerTime();
		if (auth != null) {
			user.nickname = auth.mUName;
			user.avatar = auth.mAvatar;
			user.s_avatar = auth.mBig_Avatar;
			user.realname_verified = auth.realname_verified;
		}
		userStore.saveUser(user);
	}

	/**
	 * Unlike saveUserLogin, this dereferences auth with no check, so auth must not be null.
	 * Tokens, expiry and profile fields come from auth, while update supplies only the uid and
	 * username.
	 */
	public void updateUser(UserParcelable update,
			ObraTixAuth auth) {
		UserParcelable up = userStore.getUser();
		if(up.uid!=userParcelable.uid){
			return;
		}			
		up.uid = Integer.valueOf(update.uid);
		if (update.username != null) {
			up.username = update.username.toString();
		}
		if (auth.mUName != null) {
			up.nickname = auth.mUName;
		}
		up.access_token = auth.mAccessKey;
		up.refresh_token = auth.mAccessKey;
		up.expire_in = Long.valueOf(auth.mExpires);
		up.long_expire_in = Long.valueOf(auth.mLongExpires);
		up.avatar = auth.mAvatar;
		up.s_avatar = auth.mBig_Avatar;
		up.last_login_time = SdkConfig.getCurrentServerTime();
		up.realname_verified = auth.realname_verified;
		up.h5_paid_download = auth.h5_paid_download;
		up.h5_paid_download_sameSign = auth.h5_paid_download_sameSign;
		userStore.saveUser(up);
	}

	public void notifyAccountInvalid() {
		// Posts to the main looper so onAccountInvalid runs on the UI thread; nothing is posted if
		// no account callback is registered when this is called.
		if (mainHandler != null&&ObraTix.getInstance().mAccountCallBack!=null) {
			mainHandler.post(new Runnable(){

				@Override
				public void run() {
					ObraTix.getInstance().mAccountCallBack.onAccountInvalid();
				}});
		}
	}

	public void cancel() {
		// Only a live thread is flagged; if the thread has not started or has already finished,
		// running stays true.
		if (isAlive()) {
			running = false;
		}
	}

}
