/*
 * Runs the guest-account screens of a login and payment SDK inside one activity: a welcome panel
 * for the cached guest, a guest payment prompt, a phone-binding upgrade form, an image captcha
 * step and a real-name form. Panels are switched by visibility and slide animations. The int
 * fields flowState and authStep record which panel is up, so back presses, captcha replies and
 * upgrade success can route to the right next panel. Server calls go through DynamicLoader helpers
 * with callbacks. The verify-code request runs in an AsyncTask and posts back to the UI thread
 * through a Handler. Result-producing paths end in finishWithResult, which files a JSON string
 * under the caller's pid and wakes the thread waiting on that pid's lock.
 */
package com.obratix.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obratix.android.ErrorMessages;
import com.obratix.android.DynamicLoader;
import com.obratix.android.api.ObraTixAuth;
import com.obratix.android.api.ObraTixExceptionCode;
import com.obratix.android.api.CollectApi;
import com.obratix.android.api.SdkConfig;
import com.obratix.android.callbacklistener.SimpleTaskCallBackListener;
import com.obratix.android.helper.ActivityLauncher;
import com.obratix.android.helper.PaymentHelper;
import com.obratix.android.model.AgreementStore;
import com.obratix.android.model.TouristCache;
import com.obratix.android.model.TouristUserParceable;
import com.obratix.android.model.UserParcelable;
import com.obratix.android.utils.AreaData;
import com.obratix.android.utils.AreaPopup;
import com.obratix.android.utils.DialogUtils;
import com.obratix.android.utils.FormHelper;
import com.obratix.android.utils.LogUtils;
import com.obratix.android.utils.ResourceIds;
import com.obratix.android.utils.ToastUtils;
import com.obratix.android.widget.CheckBoxAgreeLayout;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TouristActivity extends BaseActivity {
    /**
     * Kept as a field so anonymous listeners and callbacks can pass the activity as a Context, and
     * so it can be cast back to Activity for ActivityLauncher.
     */
    Context context = this;
    private View mainLayout;

    private ImageButton closeButton;
    private ImageButton backButton;

    private Bundle extras;
    private int callingPid;

    private TextView titleView;
    private View loginPanel;
    private View containerView;
    private View captchaPanel;
    private View touristBindPanel;
    private View upgradePanel;

    private TextView nicknameView;
    private TextView logoutView;
    private TextView backView;

    /**
     * Values 0 to 4 share flowState with the state constants 101 to 103; the two ranges don't
     * overlap, so one int can hold either group without ambiguity.
     */
    private final int modeNone = 0;
    private final int modeLogin = 1;
    private final int modeTouristPay = 2;
    private final int modeRealName = 3;
    private final int modeVerify = 4;

    /**
     * Set to modeRealName only by showRealNameForm and reset to modeNone by showTouristView; while
     * it is modeRealName, onBackPressed refuses to leave the real-name form.
     */
    private int authStep;
    /**
     * Transitions traced through the code: showTouristView sets 0; showUpgradeView turns 0 or 101
     * into 1 and 103 or 2 into 102; showTouristPayView sets 2; showCaptchaView turns 1 into 101
     * and 102 into 103.
     */
    private int flowState;

    /**
     * what codes posted from the AsyncTask background thread to handler, which switches panels on
     * the UI thread.
     */
    private final int MSG_SHOW_CAPTCHA = 1001;
    private final int MSG_SHOW_UPGRADE = 1002;

    private Button continueButton;
    private View realNameInfoPanel;
    private View touristPanel;

    /**
     * 101 is the captcha panel reached from the welcome-side upgrade (modeLogin), 102 the upgrade
     * form reached from the payment prompt, and 103 the captcha panel reached from 102.
     */
    private final int stateCaptchaNew = 101;
    private final int stateUpgradeNew = 102;
    private final int statePayCaptcha = 103;

    private TextView touristNameView;
    private Button touristContinueButton;
    private CollectApi reporter;

    private TouristUserParceable touristUser;
    private TouristCache userStore;

    private EditText accountInput;
    private AreaPopup areaPopup;
    private RelativeLayout areaLayout;
    private TextView areaNameView;
    private EditText passwordInput;
    private EditText codeInput;
    private CheckBoxAgreeLayout agreementLayout;
    private Button upgradeButton;
    private Button sendCodeButton;
    /**
     * Started only after a verify code was sent successfully for accountInput, and cancelled in
     * onDestroy.
     */
    private FormHelper.ButtonCountDown countdownTimer;
    /**
     * Filled by submitUpgrade and read again by completeAction, which logs in or starts the bind
     * screen with these credentials.
     */
    private String accountName;
    private ImageButton clearAccountButton;
    private ImageButton clearCodeButton;

    private EditText captchaInput;
    private ImageView captchaImage;
    private Button captchaSubmitButton;
    private boolean realnameEnabled = false;
    /**
     * Set true whenever the captcha panel is shown; a -105 reply that arrives while it is true
     * toasts the server message and clears it, so the first -105 from the upgrade form only opens
     * the panel silently. onBackPressed resets it.
     */
    boolean captchaRequested = false;


    private Animation enterAnimation;
    private Animation exitAnimation;

    // 切换到验证码或升级界面
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Codes not listed here are ignored.
            switch(msg.what) {
                case MSG_SHOW_CAPTCHA:
                    showCaptchaView();
                    break;
                case MSG_SHOW_UPGRADE:
                    showUpgradeView();
                    break;
            }
        }
    };

    /**
     * Request code for LicenseAgreementActivity, matched in onActivityResult.
     */
    private static int licenseRequestCode = 9001;
    private String password;

    EditText bindAccountInput;
    EditText bindCodeInput;
    private View bindPanel;
    private Button bindButton;
    private Button authSuccessConfirmButton;
    private ImageButton clearBindAccountButton;
    private ImageButton clearBindCodeButton;
    private View successPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutRes.obratixActivityTourist);
        mainLayout = findViewById(ResourceIds.IdRes.obratixTouristMainLayout);
        userStore = new TouristCache(context);
        containerView = findViewById(ResourceIds.IdRes.obratixTitleLayout);
        upgradePanel = findViewById(ResourceIds.IdRes.obratixAreaLayout);
        loginPanel = findViewById(ResourceIds.IdRes.obratixTouristWelLayout);
        touristBindPanel = findViewById(ResourceIds.IdRes.obratixTouristBindLayout);
        captchaPanel = findViewById(ResourceIds.IdRes.obratixTouristCaptchaLayout);
        touristPanel = findViewById(ResourceIds.IdRes.obratixTouristPayLayout);
        realNameInfoPanel = findViewById(ResourceIds.IdRes.obratixTouristAuthLayout);
        closeButton = (ImageButton) findViewById(ResourceIds.IdRes.obratixTitleClose);
        backButton = (ImageButton) findViewById(ResourceIds.IdRes.obratixTitleBack);
        titleView = (TextView) findViewById(ResourceIds.IdRes.obratixTitleContent);

        // The title bar and close button start hidden; each show* method decides whether to reveal
        // them.
        closeButton.setVisibility(View.GONE);
        containerView.setVisibility(View.GONE);

        realnameEnabled = SdkConfig.getInstance().isRealnameEnabled();

        // 获取Intent传入的游客信息和游客数据保存
        extras = getIntent().getExtras();
        if (extras != null) {
            // The "intent" extra must be present whenever extras exist, since getString returns
            // null for a missing key and equals is then called on it.
            if (extras.getString("intent").equals("tourist")) {
                logoutView = (TextView) findViewById(ResourceIds.IdRes.obratixIdTouristSwitch);
                nicknameView = (TextView) findViewById(ResourceIds.IdRes.obratixTouristName);
                backView = (TextView) findViewById(ResourceIds.IdRes.obratixIdTouristEnter);
                continueButton = (Button) findViewById(ResourceIds.IdRes.obratixIdTouristWelUp);

                touristUser = userStore.getTouristUser();
                // Without a cached guest the name label keeps its layout text, while the welcome
                // panel still opens.
                if (touristUser != null) {
                    String nickname = "";
                    // Falls back to the numeric uid, e.g. an empty nickname with uid 12345 shows
                    // "12345".
                    if (!TextUtils.isEmpty(touristUser.nickname)) {
                        nickname = touristUser.nickname;
                    } else {
                        nickname += touristUser.uid;
                    }
                    nicknameView.setText(nickname);

                }

                logoutView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Logs the guest out, opens the normal login for the same caller pid and
                        // finishes without posting a result from here.
                        DynamicLoader.utils.loginout(context);
                        new ActivityLauncher((Activity)context).startLogin(callingPid);
                        finish();
                    }
                });
                backView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
                continueButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showUpgradeView();
                    }
                });
                // flowState is still modeNone on first entry, so showTouristView shows the welcome
                // panel without a slide animation.
                showTouristView();


            } else if (extras.getString("intent").equals("touristpay")) {
                // Payment entry: shows the guest pay prompt and puts flowState into
                // modeTouristPay, so back and close cancel the payment.
                showTouristPayView();
            }
            // These extras are copied into static SdkConfig, which later reporting and the
            // launcher read. Any exception is only logged, so callingPid can stay 0 and results
            // would then be filed under pid 0.
            try {
                com.obratix.android.model.SdkConfig.appId = extras.getString("appId");
                com.obratix.android.model.SdkConfig.channel = extras.getString("channel");
                com.obratix.android.model.SdkConfig.serverId = extras.getString("serverId");
                com.obratix.android.model.SdkConfig.merchantId = extras.getString("merchantId");
                com.obratix.android.model.SdkConfig.key = extras.getString("key");
                com.obratix.android.model.SdkConfig.appKey = extras.getString("appKey");
                callingPid = Integer.valueOf(extras.getInt("CallingPid"));
            } catch (Exception e) {
                LogUtils.printExceptionStackTrace(e);
            }
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // cancelPayment only acts in states 102 and 2; in any other state this click
                    // does nothing.
                    cancelPayment();
                }
            });
            areaLayout = (RelativeLayout) findViewById(ResourceIds.IdRes.obratixIdRegAreaRl);
            areaNameView = (TextView) findViewById(ResourceIds.IdRes.obratixIdRegAreaName);
            // Assumes AreaData.countries has at least one entry. An empty list would throw here.
            areaNameView.setText(AreaData.countries.get(0).getName());
            areaPopup = new AreaPopup(context, areaNameView, containerView, mainLayout, containerView);
            areaLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    areaPopup.show();
                }
            });
        }


        // The real-name widgets are wired whether or not extras were passed, since
        // showRealNameForm can be reached from either entry path.
        bindPanel = findViewById(ResourceIds.IdRes.obratixAuthenticationLayout);
        successPanel = findViewById(ResourceIds.IdRes.authSuccessLayout); //实名认证成功界面
        bindAccountInput = (EditText) findViewById(ResourceIds.IdRes.obratixEditAuthenticationName);
        bindCodeInput = (EditText) findViewById(ResourceIds.IdRes.obratixEditAuthenticationIdNumber);
        bindButton = (Button)findViewById(ResourceIds.IdRes.obratixAuthenticationSubmit);
        clearBindAccountButton = (ImageButton) findViewById(ResourceIds.IdRes.obratixAuthenticationNameDel);
        clearBindCodeButton = (ImageButton) findViewById(ResourceIds.IdRes.obratixAuthenticationIdNumberDel);
        authSuccessConfirmButton = (Button) findViewById(ResourceIds.IdRes.bagamesdkAuthSuccessComfirm);

        // The three FormHelper listeners show or hide the clear button as the text, touch and
        // focus of the field change.
        bindAccountInput.addTextChangedListener(new FormHelper.ClearTextWatcher(clearBindAccountButton));
        bindAccountInput.setOnTouchListener(new FormHelper.TouchClearListener(bindAccountInput, clearBindAccountButton));
        bindAccountInput.setOnFocusChangeListener(new FormHelper.FocusClearListener(clearBindAccountButton));

        bindCodeInput.addTextChangedListener(new FormHelper.ClearTextWatcher(clearBindCodeButton));
        bindCodeInput.setOnTouchListener(new FormHelper.TouchClearListener(bindCodeInput, clearBindCodeButton));
        bindCodeInput.setOnFocusChangeListener(new FormHelper.FocusClearListener(clearBindCodeButton));

        clearBindAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bindAccountInput.setText("");
            }
        });

        clearBindCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bindCodeInput.setText("");
            }
        });
        bindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Submits only when FormHelper accepts both fields; on rejection nothing is sent.
                if (FormHelper.checkRealnameInput(context, bindAccountInput, bindCodeInput)) {
                    submitRealName();
                }
            }
        });

        authSuccessConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The success panel's confirm button is the only way forward after real-name
                // success; completeAction picks the next step from flowState.
                completeAction();
            }
        });

    }

    /**
     * Branches in order, so the first matching flowState wins: modeLogin hands off to the bind
     * screen, stateUpgradeNew logs in and resumes payment, 4 returns the cached guest, and
     * real-name done with modeNone also returns the cached guest.
     */
    private void completeAction() {
        if (flowState == modeLogin) {
            // Passes the upgraded credentials on to the bind screen and finishes without filing a
            // result here.
            new ActivityLauncher((Activity)context).startTouristBind(callingPid, accountName, password);//游客
            finish();
        } else if (flowState == stateUpgradeNew) {
            // Upgrade during payment: logs in with the new phone account, then saves the session
            // and continues the pending payment with the original extras.
            DynamicLoader.activityHelper.login(accountName, password, "", "", new SimpleTaskCallBackListener(context) {
                @Override
                public void onSuccess(Bundle data) {
                    ObraTixAuth auth = data.getParcelable("auth");
                    // A success without an auth object leaves the activity open with no result.
                    if (auth == null) {
                        return;
                    }
                    DynamicLoader.providerHelper.saveLoginUser(auth, accountName, password);
                    UserParcelable user = new UserParcelable();
                    user.username = accountName;
                    user.password = password;
                    // The login user and the account user are both saved before the pre-pay step
                    // starts.
                    DynamicLoader.providerHelper.saveAccountUser(user, auth);
                    PaymentHelper.startPrePay(TouristActivity.this, extras);
                    TouristActivity.this.finish();
                }

                @Override
                public void onFailed(Bundle data) {
                    // e_code defaults to -1 when the failure bundle lacks it.
                    int code = data.getInt("e_code", -1);
                    data.getString("message");
                    ToastUtils.showShort(context, "退出游戏重新登录" + code);
                    reporter = new CollectApi(context, com.obratix.android.model.SdkConfig.serverId, com.obratix.android.model.SdkConfig.merchantId,
                            com.obratix.android.model.SdkConfig.appId, "", com.obratix.android.model.SdkConfig.sessionId,
                            com.obratix.android.model.SdkConfig.extraData, com.obratix.android.model.SdkConfig.channel, com.obratix.android.model.SdkConfig.sdkVersion);
                    // Reports a failed login with status 1, then cancelPayment files error 6001,
                    // since flowState is still stateUpgradeNew here.
                    reporter.reportLogin(1, accountName , code);
                    cancelPayment();
                }
            });
        } else if (flowState == 4) {
            touristUser = userStore.getTouristUser();
            // The JSON built here matches returnLoginResult: result "1" as a string, uid, the
            // nickname as both username and nickname, access_token, expire_times from expire_in,
            // and refresh_token.
            JSONObject result = new JSONObject();
            String resultCode = "1";
            String uid = String.valueOf(touristUser.uid);
            String token = touristUser.access_token;

            String time = String.valueOf(touristUser.expire_in);
            String refresh = touristUser.access_token;

            String  nickname = (!TextUtils.isEmpty(touristUser.nickname)) ?
                    touristUser.nickname : (touristUser.uid+"");
            String username = nickname;
            try {
                result.put("result", resultCode);
                result.put("uid", uid);
                result.put("username", username);
                result.put("nickname", nickname);
                result.put("access_token", token);
                result.put("expire_times", time);
                result.put("refresh_token", refresh);
            } catch (JSONException e) {
                LogUtils.printExceptionStackTrace(e);
            }
            finishWithResult(result);

        } else if (authStep == modeRealName && flowState == modeNone) { // 实名已填，登录
            // The guest is reread from the cache, so touristUser reflects whatever TouristCache
            // holds now.
            touristUser = userStore.getTouristUser();
            JSONObject result = new JSONObject();
            String resultCode = "1";
            String uid = String.valueOf(touristUser.uid);
            String token = touristUser.access_token;

            String time = String.valueOf(touristUser.expire_in);
            String refresh = touristUser.access_token;

            String  nickname = (!TextUtils.isEmpty(touristUser.nickname)) ?
                    touristUser.nickname : (touristUser.uid+"");
            String username = nickname;
            try {
                result.put("result", resultCode);
                result.put("uid", uid);
                result.put("username", username);
                result.put("nickname", nickname);
                result.put("access_token", token);
                result.put("expire_times", time);
                result.put("refresh_token", refresh);
            } catch (JSONException e) {
                LogUtils.printExceptionStackTrace(e);
            }
            finishWithResult(result);
        }
    }

    /**
     * Needs touristUser loaded; its uid ties the real-name data to the guest.
     */
    private void submitRealName() {
        String uid = String.valueOf(touristUser.uid);
        // Spaces are stripped anywhere in the text, e.g. "1101 0519 9001" is sent as
        // "110105199001".
        String realName = bindAccountInput.getText().toString().replaceAll(" ", "");
        String idNumber = bindCodeInput.getText().toString().replaceAll(" ", "");
        DynamicLoader.activityHelper.submitRealname(uid, realName, idNumber, new SimpleTaskCallBackListener(context) {
            @Override
            public void onSuccess(Bundle data) {
                bindAccountInput.setText("");
                bindCodeInput.setText("");
                // Fields are cleared only on success; on failure the toast shows the server
                // message and the input stays for correction.
                showSuccessPanel();
            }

            @Override
            public void onFailed(Bundle data) {
                String message = data.getString("message"); // 错误信息
                ToastUtils.showShort(context, message);
            }
        });

    }
    /**
     * The success panel is made visible before the animations start and the bind panel hidden
     * after, so both panels are in place while the slide runs.
     */
    final void showSuccessPanel() {
        successPanel.setVisibility(View.VISIBLE);
        enterAnimation =  AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixToLeft);
        exitAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixFromRight);
        bindPanel.setAnimation(enterAnimation);
        successPanel.setAnimation(exitAnimation);
        enterAnimation.start();
        exitAnimation.start();
        bindPanel.setVisibility(View.GONE);
    }

    /**
     * Shows the real-name form after an upgrade and disables leaving it: back becomes INVISIBLE,
     * close is GONE, and authStep makes onBackPressed refuse.
     */
    private void showRealNameForm() { //实名认证界面
        containerView.setVisibility(View.VISIBLE);
        loginPanel.setVisibility(View.GONE);
        realNameInfoPanel.setVisibility(View.VISIBLE);
        successPanel.setVisibility(View.GONE);
        bindPanel.setVisibility(View.VISIBLE);
        titleView.setText("实名认证");
        enterAnimation =  AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixToLeft);
        exitAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixFromRight);
        touristBindPanel.setAnimation(enterAnimation);
        realNameInfoPanel.setAnimation(exitAnimation);
        enterAnimation.start();
        exitAnimation.start();
        // INVISIBLE rather than GONE keeps the button's space, so the title stays where it was.
        backButton.setVisibility(View.INVISIBLE);
        closeButton.setVisibility(View.GONE);
        upgradePanel.setVisibility(View.GONE);
        touristBindPanel.setVisibility(View.GONE);
        // flowState is left unchanged, so completeAction still knows which upgrade path led here.
        authStep = modeRealName; //判断实名认证状态
    }

    /**
     * Widgets and the click listener are bound once, guarded by touristNameView being null; later
     * calls only switch panels.
     */
    private void showTouristPayView() {
        if (touristNameView == null) {
            touristNameView = (TextView) findViewById(ResourceIds.IdRes.obratixTouristPayName);
            touristContinueButton = (Button) findViewById(ResourceIds.IdRes.obratixIdTouristPayUp);
            // Assumes TouristCache holds a guest; its nickname or uid fills the label.
            touristUser = userStore.getTouristUser();
            String nickname = !TextUtils.isEmpty(touristUser.nickname) ?
                    touristUser.nickname : String.valueOf(touristUser.uid);
            touristNameView.setText(nickname);
            touristContinueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showUpgradeView();
                }
            });
        }
        touristPanel.setVisibility(View.VISIBLE);
        flowState = modeTouristPay;
        titleView.setText("");
        backButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.VISIBLE);
        containerView.setVisibility(View.VISIBLE);
        // The title container is narrowed to 160dp here, against 260dp on the upgrade form.
        containerView.setLayoutParams(new LinearLayout.LayoutParams(DynamicLoader.utils.dip2px(context, 160.0f),
                ViewGroup.LayoutParams.MATCH_PARENT));
        captchaPanel.setVisibility(View.GONE);
        touristBindPanel.setVisibility(View.GONE);
        loginPanel.setVisibility(View.GONE);
        upgradePanel.setVisibility(View.GONE);
    }

    /**
     * Shows the phone-binding upgrade form and moves flowState to the upgrade state that matches
     * where the user came from.
     */
    private void showUpgradeView() {
        // 游客升级转正; 绑定手机
        touristBindPanel.setVisibility(View.VISIBLE);
        // accountInput doubles as the marker that the form's listeners are already attached, so
        // repeated visits don't add listeners twice.
        if (accountInput == null) {
            accountInput = (EditText) findViewById(ResourceIds.IdRes.obratixEditUsernameBind);
            codeInput = (EditText) findViewById(ResourceIds.IdRes.obratixEditCaptchaBind);
            passwordInput = (EditText) findViewById(ResourceIds.IdRes.obratixEditPasswordBind);
            clearAccountButton = (ImageButton) findViewById(ResourceIds.IdRes.obratixBindUsernameDel);
            clearCodeButton = (ImageButton) findViewById(ResourceIds.IdRes.obratixBindCaptchaDel);
            agreementLayout = (CheckBoxAgreeLayout) findViewById(ResourceIds.IdRes.obratixIdCheckboxAgreeLayoutTouristBind);
            upgradeButton = (Button) findViewById(ResourceIds.IdRes.obratixSubmitBind);
            sendCodeButton = (Button) findViewById(ResourceIds.IdRes.obratixIdBindObtain);

            accountInput.setOnTouchListener(new FormHelper.TouchClearListener(accountInput, clearAccountButton));
            accountInput.setOnFocusChangeListener(new FormHelper.FocusClearListener(clearAccountButton));
            accountInput.addTextChangedListener(new FormHelper.ClearTextWatcher(clearAccountButton));

            codeInput.setOnTouchListener(new FormHelper.TouchClearListener(codeInput, clearCodeButton));
            codeInput.setOnFocusChangeListener(new FormHelper.FocusClearListener(clearCodeButton));
            codeInput.addTextChangedListener(new FormHelper.ClearTextWatcher(clearCodeButton));

            // Leaving the password field hides both clear buttons, which the other fields'
            // listeners would otherwise leave showing.
            passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (!hasFocus) {
                        clearAccountButton.setVisibility(View.GONE);
                        clearCodeButton.setVisibility(View.GONE);
                    }
                }
            });
            clearAccountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    accountInput.setText("");
                }
            });
            clearCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    codeInput.setText("");
                }
            });
            agreementLayout.setButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAgreement();
                }
            });
            upgradeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Requires a valid phone, code and password and a checked agreement before
                    // submitUpgrade runs.
                    if (FormHelper.checkPhoneForm(context, accountInput, codeInput, passwordInput, agreementLayout.isChecked())) {
                        submitUpgrade();
                    }
                }
            });

            countdownTimer = new FormHelper.ButtonCountDown(sendCodeButton);
            sendCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (FormHelper.checkPhoneInput(context, accountInput)) {
                        sendCaptcha(accountInput, "", "");
                        // Disabled until the AsyncTask's onPostExecute re-enables it, which
                        // happens after success and failure alike.
                        sendCodeButton.setClickable(false);
                    }
                }
            });

        }
        // Entering from the welcome panel slides left; returning from a captcha panel slides back
        // right; a flowState of modeLogin or stateUpgradeNew matches no branch and only refreshes
        // the panels below.
        if (flowState == modeNone) {
            enterAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixToLeft);
            exitAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixFromRight);
            loginPanel.setAnimation(enterAnimation);
            touristBindPanel.setAnimation(exitAnimation);
            enterAnimation.start();
            exitAnimation.start();
            closeButton.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
            flowState = modeLogin; // set mode=login
        } else if (flowState == stateCaptchaNew) {
            enterAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixFromLeft);
            exitAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixToRight);
            touristBindPanel.setAnimation(enterAnimation);
            captchaPanel.setAnimation(exitAnimation);
            enterAnimation.start();
            exitAnimation.start();
            closeButton.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
            flowState = modeLogin; // set mode=login
        } else if (flowState == statePayCaptcha) {
            enterAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixFromLeft);
            exitAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixToRight);
            touristBindPanel.setAnimation(enterAnimation);
            captchaPanel.setAnimation(exitAnimation);
            enterAnimation.start();
            exitAnimation.start();
            closeButton.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);
            flowState = stateUpgradeNew;
        } else if (flowState == modeTouristPay) {
            enterAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixFromLeft);
            exitAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixToRight);
            touristBindPanel.setAnimation(enterAnimation);
            touristPanel.setAnimation(exitAnimation);
            flowState = stateUpgradeNew;
            closeButton.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);
        }
        titleView.setText("升级");
        upgradePanel.setVisibility(View.VISIBLE);
        containerView.setVisibility(View.VISIBLE);
        containerView.setLayoutParams(new LinearLayout.LayoutParams(DynamicLoader.utils.dip2px(context, 260.0f),
                ViewGroup.LayoutParams.MATCH_PARENT));
        loginPanel.setVisibility(View.GONE);
        captchaPanel.setVisibility(View.GONE);
        touristPanel.setVisibility(View.GONE);
        // The code and password are cleared on each visit while the phone number is kept.
        codeInput.setText("");
        passwordInput.setText("");

    }

    /**
     * Returns to the welcome panel and resets both state fields, so the next forward step starts
     * from modeNone.
     */
    private void showTouristView() {
        loginPanel.setVisibility(View.VISIBLE);
        // The slide back runs only when leaving the upgrade form; first display has no animation.
        if (flowState == modeLogin) {// back login
            enterAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixFromLeft);
            exitAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixToRight);
            loginPanel.setAnimation(enterAnimation);
            touristBindPanel.setAnimation(exitAnimation);
            enterAnimation.start();
            exitAnimation.start();
        }
        upgradePanel.setVisibility(View.GONE);
        containerView.setVisibility(View.GONE);
        touristBindPanel.setVisibility(View.GONE);
        captchaPanel.setVisibility(View.GONE);
        touristPanel.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
        backButton.setVisibility(View.VISIBLE);
        authStep = modeNone;//判断实名认证状态
        flowState = modeNone;
    }

    /**
     * Shows the image captcha panel; a second call while it is already visible only reloads the
     * image.
     */
    private void showCaptchaView() {
        captchaRequested = true;
        // captchaInput marks one-time binding of the captcha widgets.
        if (captchaInput == null) {
            captchaInput = (EditText) findViewById(ResourceIds.IdRes.obratixCaptchaEdit);
            captchaImage = (ImageView) findViewById(ResourceIds.IdRes.obratixCaptchaImg);
            captchaSubmitButton = (Button) findViewById(ResourceIds.IdRes.obratixCaptchaLogin);
            // The image itself is the refresh control: each tap calls doGetCaptcha to load a new
            // picture.
            captchaImage.setOnClickListener(new FormHelper.ClickCallback() {
                @Override
                public void click(View view) {
                    doGetCaptcha(captchaImage);
                }
            });

            captchaSubmitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String captchaCode = captchaInput.getText().toString();
                    if (TextUtils.isEmpty(captchaCode)) {
                        ToastUtils.showShort(context, "请输入验证码");
                    } else {
                        // Uppercased with the default locale before sending, e.g. "ab3k" is sent
                        // as "AB3K".
                        captchaCode = captchaCode.toUpperCase(Locale.getDefault());
                        DialogUtils.showProgressDialog(context, null, "数据发送中，请稍候...", true, false);
                        // Resends the verify-code request with the typed captcha; sendCaptcha
                        // dismisses the progress dialog when it finishes.
                        sendCaptcha(accountInput, captchaCode, "");
                    }
                }
            });
        }
        captchaInput.setText("");
        // Repeated -105 replies land here, so flowState is not advanced twice.
        if (captchaPanel.getVisibility() == View.VISIBLE) {
            doGetCaptcha(captchaImage);
            return;
        }
        captchaPanel.setVisibility(View.VISIBLE);
        containerView.setVisibility(View.VISIBLE);

        // A white placeholder clears the previous picture, then performClick fires the image
        // listener, which fetches a new one.
        captchaImage.setImageDrawable(new ColorDrawable(Color.WHITE));
        titleView.setText("验证");
        captchaImage.performClick();
        enterAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixToLeft);
        exitAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixFromRight);
        captchaPanel.setAnimation(exitAnimation);
        touristBindPanel.setAnimation(enterAnimation);
        // Records which upgrade path opened the captcha so showUpgradeView can return to it.
        if (flowState == modeLogin) {
            flowState = stateCaptchaNew;
        } else if (flowState == stateUpgradeNew) {
            flowState = statePayCaptcha;
        }
        enterAnimation.start();
        exitAnimation.start();
        upgradePanel.setVisibility(View.GONE);
        touristBindPanel.setVisibility(View.GONE);
        touristPanel.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
        backButton.setVisibility(View.VISIBLE);
    }

    /**
     * Sends a verify code for the phone in view, with an optional captcha; success returns to the
     * upgrade form, and error -105 opens or refreshes the captcha panel.
     */
    protected void sendCaptcha(final TextView view, final String captcha, final String extra) {
        // The account and area code are read on the calling thread before the task starts, since
        // doInBackground should not touch views.
        final String account = view.getText().toString().trim();
        // The area code comes from the country picked in AreaPopup, read through
        // AreaData.selectedIndex.
        final String areaCode = String.valueOf(AreaData.countries.get(AreaData.selectedIndex).getCode());

        new AsyncTask() {//异步处理
            @Override
            protected void onPostExecute(Object o) {
                // doInBackground always returns null, so o is null here and the result string is
                // not used.
                finishRequest((String)o);
            }

            private void finishRequest(String result) {
                DialogUtils.dismissProgressDialog();
                // Re-enables the send button disabled by its click handler, whether the send
                // worked or not.
                sendCodeButton.setClickable(true);
            }

            @Override
            protected void onProgressUpdate(Object[] values) {
                showProgress((String[])values);
            }

            private void showProgress(String[] values) {
                // Shows only the first string passed to publishProgress, as a long toast.
                if (values == null) {
                    return;
                }
                ToastUtils.showLong(context, values[0]);
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                // execute receives an empty String array, so objects carries no input; the request
                // uses the captured finals.
                return requestCaptcha((String[])objects);
            }

            private String requestCaptcha(String[] values) {
                try {
                    // Throws ObraTixExceptionCode when the server rejects the request, skipping
                    // the success steps below.
                    DynamicLoader.authApi.sendVerifyCode(context, account, areaCode, captcha, extra);
                    publishProgress(new String[]{"已发送验证码"});
                    Message msg = new Message();
                    // Success moves the user back to the upgrade form, from 101 to modeLogin or
                    // from 103 to stateUpgradeNew, so the code can be typed.
                    msg.what = MSG_SHOW_UPGRADE;
                    handler.sendMessage(msg);
                    if (view == accountInput) {
                        countdownTimer.start();
                    }
                } catch (ObraTixExceptionCode e) {
                    final String message = e.getErrorMessage();
                    // -105 means the server wants an image captcha first.
                    if (e.mCode == -105) { // 需要验证
                        if (captchaRequested) {
                            // A toast has to be shown on the UI thread, and this runs inside
                            // doInBackground.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.showShort(context, message);
                                }
                            });
                            captchaRequested = false;
                        }
                        Message msg = new Message();
                        msg.what = MSG_SHOW_CAPTCHA;
                        handler.sendMessage(msg);
                    } else {
                        // Any other error code is shown as a toast through onProgressUpdate, and
                        // the panel stays as it is.
                        publishProgress(new String[]{"获取验证码失败，" + message});
                    }
                }
                return null;
            }
        }.execute(new String[0]);
    }

    /**
     * Upgrades the guest, identified by its access token, to a phone account using the form's
     * values; accountName and password are saved for completeAction.
     */
    private void submitUpgrade() {
        accountName = accountInput.getText().toString().trim();
        String areaCode = String.valueOf(AreaData.countries.get(AreaData.selectedIndex).getCode());
        String captcha = codeInput.getText().toString().trim();
        String access_token = touristUser.access_token;
        password = passwordInput.getText().toString().trim();
       DynamicLoader.activityHelper.upgradeTourist(
                accountName, areaCode, captcha, access_token, password, new SimpleTaskCallBackListener(context) {
                    @Override
                    public void onSuccess(Bundle data) {
                       // On success both the login cache and the guest cache are cleared before
                       // moving on.
                       DynamicLoader.providerHelper.clearLoginCache();
                        userStore.clearTouristUser();

                        // Only the welcome-side upgrade reports a registration and shows the
                        // success toast; the payment-side upgrade goes straight on.
                        if (flowState == modeLogin) {
                            reporter = new CollectApi(context);
                            reporter.reportRegister(0, accountName, 0);
                            ToastUtils.showShort(context, "升级成功");
                            afterUpgrade();
                        } else if (flowState == stateUpgradeNew){
                            afterUpgrade();
                        }
                    }

                    @Override
                    public void onFailed(Bundle data) {
                        // e_code falls back to -1 and is reported with status 1 as a failed
                        // registration.
                        int code = data.getInt("e_code", -1);
                        String message = data.getString("message"); //错误信息
                         ToastUtils.showShort(context, message);
                        reporter = new CollectApi(context);
                        reporter.reportRegister(1, accountName, code);
                    }
                }
       );
    }

    /**
     * A config value of exactly 1 requires real-name data before continuing; any other value
     * continues at once.
     */
    private void afterUpgrade() {
        if (SdkConfig.getInstance().getGuestUpdateRealnameVerified() == 1) {
            showRealNameForm(); // 显示实名提交
        } else {
            completeAction(); // 直接登录
        }
    }

    @Override
    public void onBackPressed() {
        captchaRequested = false; // reset Flag
        if (authStep == modeRealName) {
            ToastUtils.showShort(context, "请先完成实名认证!");
            return;
        }
        if (flowState == 4 && authStep == 4) {
            ToastUtils.showShort(context, "请先完成实名认证!");
            return;
        }
        if (flowState == modeLogin) {
            showTouristView();
        } else if (flowState == stateCaptchaNew || flowState == statePayCaptcha) {
            showUpgradeView();
        } else if (flowState == stateUpgradeNew || flowState == modeTouristPay) {
            cancelPayment();
        } else {
            // This branch returns the cached guest to the caller, so it reloads touristUser from
            // TouristCache first.
            touristUser = userStore.getTouristUser();

            AgreementStore store = new AgreementStore(context);
            // Seeds a not-agreed record for this uid on first use, so isAgreed has an entry to
            // read.
            if (!store.hasAgreeRecord(touristUser.uid + "")) {
                store.setAgreed(touristUser.uid + "", false);
            }

            // If agreement signing is enabled and this uid has not agreed, the license screen
            // decides; onActivityResult handles its answer.
            if(SdkConfig.getInstance().isAgreementSigned() && !store.isAgreed(touristUser.uid + "")) {
                Intent intent = new Intent(context, LicenseAgreementActivity.class);
                intent.putExtra("IN_TYPE", "IN_TYPE_TOUR_AUTO_LOGIN");
                intent.putExtra("UID", touristUser.uid + "");
                startActivityForResult(intent, licenseRequestCode);
            } else {
                returnLoginResult();
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the license screen's codes are handled: 1003 returns the guest login, 1004 logs out
        // and reports error 6002, and any other code leaves the activity open.
        if(requestCode == licenseRequestCode) {
            if(resultCode == 1003) {
                returnLoginResult();
            } else if(resultCode == 1004) {
                // 用户不同意，退出登录
                DynamicLoader.utils.loginoutUser(context);
                DynamicLoader.utils.loginoutTourist(context);

                JSONObject result = new JSONObject();
                try {
                    result.put("result", -1);
                    result.put("error_msg", ErrorMessages.getErrorMessage(6002));
                    result.put("error_code", 6002);
                } catch (Exception e) {
                    LogUtils.printExceptionStackTrace(e);
                }
                finishWithResult(result);
            }
        }
    }

    /**
     * Builds the success JSON from touristUser, which must already be loaded, and finishes.
     */
    private void returnLoginResult() {
        JSONObject result = new JSONObject();
        String resultCode = "1";
        String uid = String.valueOf(touristUser.uid);
        String token = touristUser.access_token;

        String time = String.valueOf(touristUser.expire_in);
        String refresh = touristUser.access_token;

        // The nickname falls back to the uid and is also used as username.
        String nickname = (!TextUtils.isEmpty(touristUser.nickname)) ?
                touristUser.nickname : (touristUser.uid+"");
        String username = nickname;
        try {
            result.put("result", resultCode);
            result.put("uid", uid);
            result.put("username", username);
            result.put("nickname", nickname);
            result.put("access_token", token);
            result.put("expire_times", time);
            result.put("refresh_token", refresh);
        } catch (JSONException e) {
            LogUtils.printExceptionStackTrace(e);
        }
        finishWithResult(result);
    }

    /**
     * Files a cancel result only in states 102 and 2; in other states it does nothing and the
     * activity stays open.
     */
    private void cancelPayment() {
        if (flowState == stateUpgradeNew || flowState == modeTouristPay) {//操作反馈给游戏
            JSONObject result = new JSONObject();
            try {
                // Error results use an int -1 for result, while success results use the string
                // "1".
                result.put("result", -1);
                result.put("error_msg", "用户取消支付");
                result.put("error_code", 6001);
            } catch (Exception e) {
                LogUtils.printExceptionStackTrace(e);
            }

            finishWithResult(result);
        }
    }

    /**
     * The result is stored before waking the waiter, so the thread blocked on this pid's lock
     * finds it when notifyAll releases it.
     */
    protected void finishWithResult(JSONObject result) {
        if (result != null)
            ActivityLauncher.pidResults.put(callingPid, result.toString());
        // The lock object is looked up by callingPid; with no lock registered the synchronized
        // block throws, the exception is logged, and the activity still finishes.
        Integer lock = ActivityLauncher.pidLocks.get(callingPid);
        try {
            synchronized (lock) {
                lock.notifyAll();
            }
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
        }
        // A null result still wakes the waiter and finishes.
        finish();
    }

    @Override
    protected void onDestroy() {
        // The progress dialog is dismissed in case a captcha submit is still running.
        DialogUtils.dismissProgressDialog();
        if (handler != null) {
            // Dropping pending MSG_SHOW_* messages stops a late captcha reply from switching
            // panels on a destroyed activity.
            handler.removeCallbacksAndMessages(null);
        }
        if (countdownTimer != null) {
            // Cancelled and cleared so the countdown no longer updates sendCodeButton after
            // destroy.
            countdownTimer.cancel();
            countdownTimer = null;
        }
        super.onDestroy();
    }
}
