/*
 * Process-wide singleton that holds four cache stores: the logged-in user, tourist logins, saved
 * usernames and passwords, and user info kept by uid. It writes login results into them.
 * getInstance creates it lazily with double-checked locking. init must be called with a Context
 * before any other method, because every store field stays null until then. updateUserInfo
 * refreshes the saved user, saveLoginUser replaces it with a newly built one, and the remaining
 * methods pass straight through to the tourist or user-info store.
 */
package com.obratix.android.helper;

import android.content.Context;
import android.text.TextUtils;

import com.obratix.android.api.ObraTixAuth;
import com.obratix.android.api.SdkConfig;
import com.obratix.android.model.TouristCache;
import com.obratix.android.model.UserCache;
import com.obratix.android.model.UserParcelable;
import com.obratix.android.model.UserinfoCacheStore;
import com.obratix.android.model.UsernamePasswordCache;

public class ProviderHelper {
    private Context appContext;
    private UserCache userStore;
    private TouristCache touristLoginStore;
    private UsernamePasswordCache usernamePasswordStore;
    private UserinfoCacheStore userinfoStore;

    /**
     * Declared volatile so a thread that skips the lock still sees a fully built instance.
     */
    private static volatile ProviderHelper instance;

    /**
     * The lock is taken only while instance is still null; the second null check stops two threads
     * from each creating one.
     */
    public static ProviderHelper getInstance() {
        if (instance == null) {
            synchronized (ProviderHelper.class) {
                if (instance == null) {
                    instance = new ProviderHelper();
                }
            }

        }
        return instance;
    }

    /**
     * Each call rebuilds all four stores from the given context and replaces any earlier ones. It
     * returns the shared instance so calls can be chained after getInstance.
     */
    public ProviderHelper init(Context context){
        synchronized (ProviderHelper.class) {
            appContext = context;
            userStore = new UserCache(appContext);
            touristLoginStore = new TouristCache(appContext);
            usernamePasswordStore= new UsernamePasswordCache(appContext);
            userinfoStore= new UserinfoCacheStore(appContext);

        }
        return instance;
    }
    /**
     * Starts from the stored user, so fields not set here keep their saved values, such as uid,
     * username and the passwords. getUser must return a saved user for this to work.
     */
    public void updateUserInfo(UserParcelable loginData, ObraTixAuth auth) {
   UserParcelable oldModel = userStore.getUser();
   oldModel.access_token= loginData.access_token;
   oldModel.refresh_token= loginData.access_token;
   oldModel.expire_in= loginData.expire_in;
   oldModel.long_expire_in= loginData.long_expire_in;
   oldModel.last_login_time= SdkConfig.getCurrentServerTime();
   // Without auth, only tokens, expiry times and login time change; profile fields stay as stored.
   if (auth != null) {
       oldModel.nickname=auth.mUName;
       oldModel.avatar= auth.mAvatar;
       oldModel.s_avatar= auth.mBig_Avatar;
       oldModel.realname_verified= auth.realname_verified;
       oldModel.h5_paid_download= auth.h5_paid_download;
       oldModel.h5_paid_download_sameSign= auth.h5_paid_download_sameSign;
		}
        userStore.saveUser(oldModel);
	}

	/**
	 * Builds a new UserParcelable from scratch. Anything stored before that is not set here, such
	 * as remember_passwrod or is_fast_reg, is lost on save.
	 */
	public void saveLoginUser(ObraTixAuth auth, String username, String originalPassword) {
    UserParcelable oldModel = new UserParcelable();
    if (!TextUtils.isEmpty(auth.mMid)) {
        // An empty mMid leaves uid at 0. A non-numeric one throws NumberFormatException from
        // parseInt.
        oldModel.uid= Integer.parseInt(auth.mMid);
    }

    if (username!= null) {
        oldModel.username= username;
    }
    if (auth.mUName!= null) {
        oldModel.nickname= auth.mUName;
    }

    oldModel.access_token= auth.mAccessKey;
    oldModel.refresh_token= auth.mAccessKey;
    // An empty expiry string leaves the field at 0. A non-numeric one throws from Long.valueOf.
    if (!TextUtils.isEmpty(auth.mExpires)) {
        oldModel.expire_in= Long.valueOf(auth.mExpires);
    }
		if(!TextUtils.isEmpty(auth.mLongExpires)){
			oldModel.long_expire_in= Long.valueOf(auth.mLongExpires);
		}

    oldModel.avatar= auth.mAvatar;

    oldModel.s_avatar= auth.mBig_Avatar;

    oldModel.realname_verified= auth.realname_verified;

    oldModel.h5_paid_download= auth.h5_paid_download;

    oldModel.h5_paid_download_sameSign= auth.h5_paid_download_sameSign;

    // A null password leaves both password fields null, so a login without a password stores none.
    if (originalPassword!= null) {
        oldModel.original_password= originalPassword;
        oldModel.password= originalPassword;
    }
    oldModel.last_login_time= SdkConfig.getCurrentServerTime();

 userStore.saveUser(oldModel);
    userStore.getUser();
	}

	/**
	 * Clears only the tourist-login store; the current user store is left untouched.
	 */
	public void clearLoginCache() {
		touristLoginStore.clear();
	}
	/**
	 * Tourist users go through saveAuthUserByUid, while regular accounts below use saveAuthUser on
	 * the same user-info store.
	 */
	public void saveTouristUser(UserParcelable model, ObraTixAuth auth) {
		userinfoStore.saveAuthUserByUid(model, auth);
		
	}
	public void saveAccountUser(UserParcelable model, ObraTixAuth auth){
		userinfoStore.saveAuthUser(model, auth);
	}
	/**
	 * Adds the model to the user-info store without any auth data.
	 */
	public void addUser(UserParcelable model) {
		userinfoStore.addUser(model);
		
	}


}
