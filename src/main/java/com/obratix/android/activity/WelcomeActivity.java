/*
 * Shows the cached user's name and avatar with an entry animation, then posts continueLogin to
 * finish with 2001 after SHOW_TIME. A switch-account click or the back key can end the screen
 * first. All three exits go through finishWithCode, whose resultSent flag lets only the first
 * result through. The avatar is downloaded on an AsyncTask and shown only when a bitmap comes
 * back.
 */
package com.obratix.android.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.obratix.android.DynamicLoader;
import com.obratix.android.api.ObraTixExceptionCode;
import com.obratix.android.model.UserCache;
import com.obratix.android.model.UserParcelable;
import com.obratix.android.utils.ImageUtils;
import com.obratix.android.utils.LogUtils;
import com.obratix.android.utils.ResourceIds;

/**
 * 缓存账号自动登录后的欢迎界面。短暂显示后以2001返回Login_RegActivity继续登录；
 * 点击“切换账号”时注销该账号，以2003返回，并在"keykey"中带回CallingPid。
 */
public class WelcomeActivity extends BaseActivity {

    /** 继续登录 */
    public static final int RESULT_CONTINUE = 2001;
    /** 切换账号 */
    public static final int RESULT_SWITCH = 2003;

    /**
     * How many milliseconds the welcome screen stays before it continues on its own.
     */
    private static final long SHOW_TIME = 2000L;

    private int callingPid;
    /**
     * Set by the first finishWithCode; a later timer, back press or click is then ignored, so
     * exactly one result code leaves this screen.
     */
    private boolean resultSent = false;
    /**
     * Tied to the main looper so continueLogin runs on the UI thread, where setResult and finish
     * are called.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable continueLogin = new Runnable() {
        @Override
        public void run() {
            finishWithCode(RESULT_CONTINUE, new Intent());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutRes.obratixActivityWelcome);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Bundle.getInt gives 0 when the extra is missing, and with no extras the field also
            // stays 0; that 0 is what goes back under keykey.
            callingPid = extras.getInt("CallingPid");
        }

        UserParcelable user = new UserCache(this).getUser();
        TextView nameView = (TextView) findViewById(ResourceIds.IdRes.obratixIdWelcomeName);
        ImageView avatarView = (ImageView) findViewById(ResourceIds.IdRes.obratixIdWelcomeAvatar);
        View changeView = findViewById(ResourceIds.IdRes.obratixIdWelcomeChange);
        View container = findViewById(ResourceIds.IdRes.obratixIdWelcomeContainer);

        // 昵称为空时依次显示用户名、uid
        String name = user.nickname;
        if (TextUtils.isEmpty(name)) {
            // For example, when both nickname and username are empty the uid is shown, as in
            // "10086".
            name = !TextUtils.isEmpty(user.username) ? user.username : String.valueOf(user.uid);
        }
        nameView.setText(name);
        if (!TextUtils.isEmpty(user.avatar)) {
            loadAvatar(avatarView, user.avatar);
        }

        changeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchAccount();
            }
        });

        container.startAnimation(AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixFromTop));
        // The timer starts together with the animation; onDestroy cancels it if the screen goes
        // away first.
        handler.postDelayed(continueLogin, SHOW_TIME);
    }

    /**
     * 切换账号：先注销缓存的账号，Login_RegActivity重新打开时才不会再次自动登录
     */
    private void switchAccount() {
        if (resultSent) {
            return;
        }
        // Cancelled first so the timer cannot send 2001 while the account is being logged out.
        handler.removeCallbacks(continueLogin);
        DynamicLoader.utils.loginoutUser(this);
        Intent data = new Intent();
        data.putExtra("keykey", callingPid);
        finishWithCode(RESULT_SWITCH, data);
    }

    /** 返回键等同于继续登录，不能以其他结果码离开 */
    @Override
    public void onBackPressed() {
        handler.removeCallbacks(continueLogin);
        finishWithCode(RESULT_CONTINUE, new Intent());
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(continueLogin);
        super.onDestroy();
    }

    private void finishWithCode(int resultCode, Intent data) {
        if (resultSent) {
            return;
        }
        resultSent = true;
        // The result is set before finish so the caller receives it, and the exit animation is set
        // right after finish, which is where overridePendingTransition takes effect.
        setResult(resultCode, data);
        finish();
        overridePendingTransition(0, ResourceIds.AnimRes.obratixToTop);
    }

    /** 在后台加载头像，失败时保留布局中的默认头像 */
    private void loadAvatar(final ImageView avatarView, final String url) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                // Runs off the main thread; an ObraTixExceptionCode is logged and turns into null.
                try {
                    return DynamicLoader.authApi.loadAvatar(getApplicationContext(), url);
                } catch (ObraTixExceptionCode e) {
                    LogUtils.printExceptionStackTrace(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    ImageUtils.setBitmap(avatarView, bitmap);
                }
            }
        }.execute();
    }
}
