/*
 * Runs every account step in one activity: login, phone and username registration, image captcha,
 * password reset, activation codes, external one-click sign-in, coupons, real-name binding and
 * license agreement. Each step is a panel in one layout. Show methods read currentState to pick
 * which outgoing panel slides away, toggle visibility, then write the new state, and onBackPressed
 * walks back by that state and by pageMode. Server calls go through DynamicLoader helpers or
 * AsyncTasks, and background results that must switch panels are posted to uiHandler.
 * finishWithResult ends the session by storing a JSON answer under the caller's pid and waking
 * whoever waits on that pid's lock.
 */
package com.obratix.android.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obratix.android.DynamicLoader;
import com.obratix.android.ErrorMessages;
import com.obratix.android.api.ObraTixAuth;
import com.obratix.android.api.ObraTixExceptionCode;
import com.obratix.android.api.BiliLoginChecker;
import com.obratix.android.api.CollectApi;
import com.obratix.android.api.SdkConfig;
import com.obratix.android.api.TokenRefreshTask;
import com.obratix.android.api.TouristLoginRefreshTask;
import com.obratix.android.api.UserSyncThread;
import com.obratix.android.callbacklistener.SimpleTaskCallBackListener;
import com.obratix.android.helper.ActivityLauncher;
import com.obratix.android.model.AgreementStore;
import com.obratix.android.model.CouponInfo;
import com.obratix.android.model.TouristCache;
import com.obratix.android.model.TouristUserParceable;
import com.obratix.android.model.UNamePwdMap;
import com.obratix.android.model.UserCache;
import com.obratix.android.model.UserParcelable;
import com.obratix.android.model.UserinfoCache;
import com.obratix.android.model.UserinfoCacheStore;
import com.obratix.android.model.UsernamePasswordCache;
import com.obratix.android.utils.AreaData;
import com.obratix.android.utils.AreaPopup;
import com.obratix.android.utils.DialogUtils;
import com.obratix.android.utils.FormHelper;
import com.obratix.android.utils.LogUtils;
import com.obratix.android.utils.ResourceIds;
import com.obratix.android.utils.SdkUtils;
import com.obratix.android.utils.ToastUtils;
import com.obratix.android.utils.VisibleTextTransformation;
import com.obratix.android.widget.APScrollView;
import com.obratix.android.widget.CheckBoxAgreeLayout;
import com.obratix.android.widget.SwitchImg;
import com.obratix.android.widget.UserAutoViewAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 欢迎界面，登录、注册、快速登录
 */
public class Login_RegActivity extends BaseActivity {
    /**
     * Holds this activity. It is passed wherever a Context is needed and cast back to Activity
     * when ActivityLauncher starts the welcome, tourist or switch-user screens.
     */
    private Context context;
    /**
     * Set only at entry points and by resetToLogin, unlike currentState, which follows every panel
     * change. onBackPressed reads it to decide whether leaving the root panel closes with the
     * login error or the register error, or returns to the one-click panel.
     */
    private int pageMode;// 0登录, 1注册, 4一键登录
    /**
     * Names the panel now on screen. Every show method reads it first to choose the slide
     * animation and, for captcha and activation, which action the submit button gets, and only
     * then overwrites it. Reading it after the write would animate the wrong panel.
     */
    private int currentState;
    /**
     * The STATE_ and CODE_CAPTCHA_ constants all live in currentState, so their values must stay
     * distinct. STATE_ACTIVATE (3) also doubles as a uiHandler message code, so it must not
     * collide with the MSG_ values either.
     */
    private final int STATE_IDLE = 0;//初始
    private final int STATE_REGISTER = 1;//注册界面
    private final int STATE_REGISTER_SUBMIT = 2;//手机注册提交界面
    private final int STATE_ACTIVATE = 3;//激活界面
    private final int STATE_ONE_CLICK = 4;//一键登录界面
    private final int STATE_COUPON = 5;//优惠卷
    private final int STATE_UNAME_REGISTER = 6;//用户名注册界面
    private final int STATE_RESET_PWD = 7;//找回密码界面
    private final int STATE_TOURIST = 8;//游客登录未激活
    private final int STATE_INACTIVE = 9;//已缓存游客未激活
    private final int STATE_REALNAME = 10;//实名制
    /**
     * Captcha panel states, one per screen that can open the captcha. showCaptchaDialog stores the
     * matching code, and onBackPressed uses it to return to the screen that asked for the captcha.
     */
    private final int CODE_CAPTCHA_LOGIN = 101;//图形验证码（游客登陆）
    private final int CODE_CAPTCHA_REG = 102;//图形验证码（用户名注册）
    private final int CODE_CAPTCHA_RESET_PWD = 103;//图形验证码（找回密码）
    private final int CODE_CAPTCHA_SUBMIT = 104;//图形验证码（手机注册提交）
    private final int CODE_CAPTCHA_PHONE = 105;//图形验证码（手机注册）
    private final int STATE_REGISTER_DONE = 106;//注册成功
    /**
     * Message codes for uiHandler. Background callbacks send these instead of touching views, so
     * the panel switch runs on the main thread.
     */
    private final int MSG_SHOW_CAPTCHA = 1001;
    private final int MSG_SHOW_RESET_PWD = 1002;
    private final int MSG_CHECK = 1003;
    private final int MSG_SHOW_REGISTER_SUBMIT = 1004;
    private final int MSG_SHOW_LOGIN = 1005;
    private final int MSG_SHOW_AUTH = 1006;
    /**
     * Continuation tags. activateAccount and claimCoupon receive one of these and branch on it:
     * account login, fresh tourist login, or a tourist restored from cache.
     */
    private final int REQ_LOGIN = 2001;// 账号密碼登录
    private final int REQ_TOURIST_LOGIN = 2002;// 游客登录
    private final int REQ_CACHED_TOURIST_LOGIN = 2003;// 已缓存游客登录
    /**
     * Read from the launch extras. It is the key into ActivityLauncher.pidResults, where the
     * answer is stored, and into ActivityLauncher.pidLocks, the object whose waiters are notified
     * when the activity finishes.
     */
    private int callingPid;
    private APScrollView loginScroll;
    private APScrollView registerScroll;
    /**
     * The latest auth returned by any login path: account, SSO, tourist or cached restore.
     * Activation reads its access key, coupon claiming sends it, and the tourist result JSON is
     * built from it, so each login path must set it before those steps run.
     */
    private ObraTixAuth currentAuth;
    private Bundle intentExtras;
    private EditText accountEdit;
    private UserAutoViewAdapter historyAdapter;
    private UsernamePasswordCache unamePwdStore;
    /**
     * Both are filled once, when the history popup is first built, from the keys of the saved
     * username-to-password map.
     */
    private List historyNames;
    private Map historyMap;
    private SwitchImg switchImg;
    private PopupWindow historyPopup;
    private RelativeLayout accountSwitchLayout;
    private TextView accountSwitchText;
    private AreaPopup accountSwitcher;
    private EditText passwordEdit;
    private EditText registerAccountEdit;
    private EditText registerPasswordEdit;
    private EditText activateCodeEdit;
    private TextView switchHintText;
    private CheckBox rememberPasswordCheck;
    private Button loginBtn;
    private Button registerBtn;
    private Button registerSubmitBtn;
    private Button activateBtn;
    private Button oneClickLoginBtn;
    private Button couponConfirmBtn;
    private TextView backToLoginText;
    private TextView couponTitleText;
    private TextView couponItemText;
    private TextView couponTimeText;
    private TextView quickRegisterText;
    private ImageButton clearAccountBtn;
    private ImageButton clearRegisterAccountBtn;
    private ImageButton clearCodeBtn;
    /**
     * Shared by validation, registration and login. Each validate or submit method overwrites the
     * pair from its own form, and later steps such as finishUserLogin, the skip button and the
     * register-done button read whatever was written last.
     */
    private String currentUsername;
    private String currentPassword;
    /**
     * Records the username-register agreement checkbox at validation time. Only
     * validateRegisterInput writes it.
     */
    private boolean agreeChecked = false;
    private TextView quickLoginText;
    private TextView forgetPasswordText;
    private EditText registerInfoEdit;
    private View registerSubmitView;
    private View registerGetCodeView;
    private Button sendCodeBtn; //当前面板中的 "发送验证码"
    private TextView accountLabel;
    private CheckBoxAgreeLayout agreementLayout;
    /**
     * Copied from SdkConfig in onCreate. When false, the link from the phone form to username
     * registration is hidden.
     */
    private boolean showRegisterEntry = true;
    private ImageView captchaImage;
    private EditText captchaInput;
    private Button captchaSubmitBtn;
    private UserCache userStore;
    /**
     * The account record being logged in. onCreate, loginSavedUser and finishWithUserResult
     * replace it from UserCache, and registration and loginAccount write the typed username and
     * password into it before their server calls.
     */
    private UserParcelable currentUser;
    private TouristUserParceable touristUser;
    private TouristCache touristStore;
    private UserinfoCache userinfoCache;
    private UserinfoCacheStore userinfoManager;
    private EditText codeEdit;
    private Button countdownBtn;
    private FormHelper.CountdownTicker countdownTimer;
    private View rootView;
    private View loginFormView;
    private View registerFormView;
    private View activateFormView;
    private View oneClickFormView;
    private View couponView;
    private View captchaView;
    private View accountAnchorView;
    private View areaView;
    private View unameRegisterView;
    private View resetPwdView;
    private View authView;
    private View registerDoneView;
    private View paidTipView;
    private ImageButton closeBtn;
    private ImageButton backBtn;
    private TextView titleText;
    private Animation animIn;
    private Animation animOut;
    private CollectApi reporter;
    private EditText regAccountEdit;
    private EditText regPasswordEdit;
    private ImageButton regClearBtn;
    private CheckBoxAgreeLayout regAgreementLayout;
    private Button regSubmitBtn;
    /**
     * From SdkConfig in onCreate. It controls the tourist link in initLoginViews, but the
     * quickRegister check that runs right after it sets that link's final visibility.
     */
    private boolean allowQuickLogin = true;
    private EditText smsPhoneEdit;
    private EditText smsCodeEdit;
    private EditText smsPasswordEdit;
    private ImageButton smsClearPhoneBtn;
    private ImageButton smsClearCodeBtn;
    private Button smsSubmitBtn;
    private Button smsSendBtn;
    /**
     * Countdown for the reset-password send button. It is created on the first showResetPwdForm
     * and started by sendSmsCode only when the SMS went to smsPhoneEdit.
     */
    private CountDownTimer smsTimer;
    /**
     * Static, so a later instance of this activity can still reach background refresh threads
     * started by an earlier one. stopCacheThreads cancels them, which requires each to be a
     * UserSyncThread.
     */
    private static Thread userCacheThread;
    private static Thread spareCacheThread;
    private static Thread touristCacheThread;
    private EditText bindNameEdit;
    private EditText bindCodeEdit;
    private Button bindSubmitBtn;
    private Button bindSkipBtn;
    private ImageButton bindClearNameBtn;
    private ImageButton bindClearCodeBtn;
    private View bindRealnameView;
    private View bindTipView;
    private Button registerDoneBtn;
    /**
     * Created only on the login entry path. onCreate asks it whether the external app is already
     * signed in, to open on the one-click panel instead of the login form.
     */
    private BiliLoginChecker loginChecker;
    /**
     * Request codes for the external sign-on activity (1000) and the license screen (9001).
     * onActivityResult also handles a literal 1001, whose replies carry WelcomeActivity result
     * codes.
     */
    private static int REQUEST_BILI_LOGIN = 1000;
    private static int REQUEST_LICENSE = 9001;
    private boolean isSwitchUser = false;
    /**
     * Holds one of the AUTH_TYPE_ values while the real-name panel was opened by
     * showLoginAuthSubmit. At -1 the panel came from registration, and the skip button then
     * returns to login or ends with result "1". The skip handler resets it to -1 after acting.
     */
    private int pendingAuthType = -1;// 当前需要处理的实名认证类型
    /**
     * Set by showCaptchaDialog. On a captcha mismatch, the server message is toasted only while
     * this is true, and then it is cleared. So a first mismatch before the panel exists just opens
     * the panel, while a mismatch typed into the open panel shows the error before the image
     * reloads.
     */
    boolean captchaPending = false;
    private final int AUTH_TYPE_LOGIN = 1;// 登录认证
    private final int AUTH_TYPE_AUTO_LOGIN = 2;// 自动登录认证
    private final int AUTH_TYPE_TOURIST = 3;// 游客认证
    private final int AUTH_TYPE_TOURIST_PAGE = 4;
    /**
     * Values compared with realname_verified on the user and auth records. submitRealnameForUser
     * writes 1 into the cached user after a successful bind.
     */
    public static final int LOGIN_AUTH_VERIFIED = 1; // 已实名验证通过
    public static final int LOGIN_AUTH_NOT_VERIFIED = 0;// 未实名验证
    /**
     * Set only by finishWithTouristResult. continueAfterCoupon sends it back when neither coupon
     * flag is set. If it was never set, finishWithResult gets null, stores nothing and still
     * finishes.
     */
    private JSONObject pendingResultJson;
    /**
     * Set by onUserAuthSuccess and completeTouristLogin just before showing a coupon.
     * continueAfterCoupon checks the account flag first, so if both were set the account login
     * wins.
     */
    private boolean couponAfterUserLogin = false;// 账号登录的优惠券：领取或返回后继续登录
    private boolean couponAfterTouristLogin = false;// 回头游客的优惠券：领取或返回后进入游客页
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the activity, the
     * main thread, so messages sent from AsyncTask background work or from server callbacks change
     * views safely.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // STATE_ACTIVATE is used directly as the message code for opening the activation
                // panel, the only state constant used this way.
                case STATE_ACTIVATE:
                    showActivateForm();
                    break;
                case MSG_SHOW_CAPTCHA:
                    showCaptchaDialog();
                    break;
                case MSG_SHOW_RESET_PWD:
                    showResetPwdForm();
                    break;
                case MSG_SHOW_REGISTER_SUBMIT:
                    showRegisterSubmit();
                    break;
                case MSG_SHOW_LOGIN:
                    resetToLogin();
                    break;
                case MSG_SHOW_AUTH:
                    showAuthSubmit();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Records the welcome screen's reply code before real-name or license steps.
     * finishWithAutoLoginResult fills the account fields only when it equals
     * WelcomeActivity.RESULT_CONTINUE, otherwise an empty JSON object is returned.
     */
    private int lastResultCode = 0;

    /**
     * Reads config flags, builds the caches, finds every panel, then branches on the required
     * extra "intent": tourist_bind pre-fills the login form, login tries cached account or tourist
     * sessions before showing a form, and register opens phone registration. The extras and their
     * "intent" string must be present, because both are dereferenced without checks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutRes.obratixLoginMain);

        allowQuickLogin = SdkConfig.getInstance().isTouristRegisterEnabled();
        showRegisterEntry = SdkConfig.getInstance().isNamePwdRegisterEnabled();
        context = this;
        userStore = new UserCache(context);
        currentUser = new UserParcelable();
        touristStore = new TouristCache(context);
        unamePwdStore = new UsernamePasswordCache(context);
        rootView = findViewById(ResourceIds.IdRes.obratixLoginMain);
        loginFormView = findViewById(ResourceIds.IdRes.obratixLoginLayout);
        registerFormView = (LinearLayout) findViewById(ResourceIds.IdRes.obratixRegisterLayout);
        activateFormView = (LinearLayout) findViewById(ResourceIds.IdRes.obratixActivateLayout);
        oneClickFormView = (LinearLayout) findViewById(ResourceIds.IdRes.obratixOneClickLoginLayout);
        couponView = (LinearLayout) findViewById(ResourceIds.IdRes.obratixCouponLayout);
        captchaView = (LinearLayout) findViewById(ResourceIds.IdRes.obratixCaptchaLayout);
        accountAnchorView = findViewById(ResourceIds.IdRes.obratixTitleLayout);
        areaView = findViewById(ResourceIds.IdRes.obratixAreaLayout);
        unameRegisterView = findViewById(ResourceIds.IdRes.obratixUnameRegisterLayout);
        resetPwdView = findViewById(ResourceIds.IdRes.obratixResetPwdLayout);
        authView = findViewById(ResourceIds.IdRes.obratixAuthenticationLayout);
        registerDoneView = findViewById(ResourceIds.IdRes.obratixPointLayout);
        paidTipView = findViewById(ResourceIds.IdRes.obratixTipPaidLayout);
        registerSubmitView = findViewById(ResourceIds.IdRes.obratixRegisterSubmitLayout);
        registerGetCodeView = findViewById(ResourceIds.IdRes.obratixRegisterGetCaptchaLayout);

        closeBtn = (ImageButton) findViewById(ResourceIds.IdRes.obratixTitleClose);
        backBtn = (ImageButton) findViewById(ResourceIds.IdRes.obratixTitleBack);
        titleText = (TextView) findViewById(ResourceIds.IdRes.obratixTitleContent);
        closeBtn.setVisibility(View.VISIBLE);
        intentExtras = getIntent().getExtras();
        callingPid = intentExtras.getInt("CallingPid");
        userinfoManager = new UserinfoCacheStore(context);
        userinfoCache = userinfoManager.getUserinfoCache();
        // Writes the passed credentials into the user cache as both password and
        // original_password, so the initLoginViews call below pre-fills them through
        // restoreLastAccount. A missing extra falls back to empty strings.
        if (intentExtras.getString("intent").equals("tourist_bind")) {
            loginFormView.setVisibility(View.VISIBLE);
            try {
                currentUsername = intentExtras.getString("username");
                currentPassword = intentExtras.getString("password");
            } catch (Exception e) {
                LogUtils.printExceptionStackTrace(e);
                currentUsername = "";
                currentPassword = "";
            }
            UserParcelable user = new UserParcelable();
            user.username = currentUsername;
            user.password = currentPassword;
            user.original_password = currentPassword;
            userStore.saveUser(user);
            initLoginViews();
        }
        // Picks the first that applies: a cached account with an access token, then a cached
        // tourist with a token marked logged in, then the one-click panel if the external app is
        // signed in, else the login form. The two cached paths hide the root view and show a
        // progress dialog while the session is checked in the background.
        if (intentExtras.getString("intent").equals("login")) {

            loginChecker = new BiliLoginChecker();
            currentUser = new UserCache(context).getUser();
            touristUser = new TouristCache(context).getTouristUser();
            if (currentUser != null && !TextUtils.isEmpty(currentUser.access_token)) {
                DialogUtils.showProgressDialog(context, null, "数据发送中，请稍候...", true, false);
                rootView.setVisibility(View.GONE);
                loginSavedUser();
            } else if (touristUser != null && !TextUtils.isEmpty(touristUser.access_token)
                    && !TextUtils.isEmpty(touristUser.uid + "")
                    && touristUser.is_login) {
                DialogUtils.showProgressDialog(context, null, "数据发送中，请稍候...", true, false);
                rootView.setVisibility(View.GONE);
                loginSavedTourist();
            } else {
                if (loginChecker.isBiliLoggedIn(this)) {
                    pageMode = STATE_ONE_CLICK;
                    currentState = STATE_ONE_CLICK;
                    oneClickFormView.setVisibility(View.VISIBLE);
                } else
                    loginFormView.setVisibility(View.VISIBLE);
            }
            // Runs on every login path, even the silent ones, so the login fields and listeners
            // exist if a cached session fails and resetToLogin brings the form back.
            initLoginViews();
            // When switching users, the fields that restoreLastAccount just filled are emptied so
            // the previous account is not reused.
            isSwitchUser = intentExtras.getBoolean("isSwitchUser");
            if (isSwitchUser) {
                accountEdit.setText("");
                passwordEdit.setText("");
            }
        } else if (intentExtras.getString("intent").equals("register"))
            showRegisterView();


        // Copies the launch config into static fields of the model SdkConfig. The CollectApi
        // reporters built later in registration and login callbacks read these values.
        com.obratix.android.model.SdkConfig.appId = intentExtras.getString("appId");
        com.obratix.android.model.SdkConfig.channel = intentExtras.getString("channel");
        com.obratix.android.model.SdkConfig.serverId = intentExtras.getString("serverId");
        com.obratix.android.model.SdkConfig.merchantId = intentExtras.getString("merchantId");
        com.obratix.android.model.SdkConfig.key = intentExtras.getString("key");
        com.obratix.android.model.SdkConfig.appKey = intentExtras.getString("appKey");

        // Clean trash
        ActivityLauncher.pidResults.remove(Integer.valueOf(callingPid));

        // Register auth panel
        registerInfoEdit = (EditText) findViewById(ResourceIds.IdRes.obratixEditNicenameReg);
        // Removing any result left under this pid ensures the waiting caller reads only what this
        // session stores.
        sendCodeBtn = (Button) findViewById(ResourceIds.IdRes.obratixIdRegBtnNext);
        accountLabel = (TextView) findViewById(ResourceIds.IdRes.obratixIdTxtTelReg);
        accountSwitchLayout = (RelativeLayout) findViewById(ResourceIds.IdRes.obratixIdRegAreaRl);
        accountSwitchText = (TextView) findViewById(ResourceIds.IdRes.obratixIdRegAreaName);
        // Shows the preselected area name. refreshAreaList updates it once the server list
        // arrives, and the same selected index supplies the area code for SMS, registration and
        // reset calls.
        accountSwitchText.setText(AreaData.countries.get(AreaData.selectedIndex).getName());
        accountSwitcher = new AreaPopup(
                context,
                accountSwitchText, accountAnchorView,
                rootView, accountAnchorView
        );
        accountSwitchLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                accountSwitcher.show();
            }
        });
        refreshAreaList();

        registerPasswordEdit = (EditText) findViewById(ResourceIds.IdRes.obratixEditPasswordReg);
        registerAccountEdit = (EditText) findViewById(ResourceIds.IdRes.obratixEditUsernameReg);
        codeEdit = (EditText) findViewById(ResourceIds.IdRes.obratixEditCaptcha);
        countdownBtn = (Button) findViewById(ResourceIds.IdRes.obratixIdRegisterObtain);
        // Drives the phone-form resend button. Each tick shows whole seconds left, for example
        // 59500 ms gives 59, and keeps the button unclickable. onFinish makes it clickable again
        // and clears its text. sendSmsCode starts it only when the SMS went to
        // registerAccountEdit.
        countdownTimer = new FormHelper.CountdownTicker() {
            @Override
            public void onTick(long millisUntilFinished) {
                if (countdownBtn != null) {
                    countdownBtn.setText(millisUntilFinished / 1000L + "");
                    countdownBtn.setClickable(false);
                }
            }

            @Override
            public void onFinish() {
                if (countdownBtn != null) {
                    countdownBtn.setClickable(true);
                    countdownBtn.setText("");
                }
            }
        };
        // Both listeners send an SMS for registerAccountEdit with no captcha and the empty code
        // type. The countdown button disables itself and sendCodeBtn, while sendCodeBtn disables
        // only itself. sendSmsCode's onFinish makes both clickable again.
        countdownBtn.setOnClickListener(new Log_Reg_BtnObtion_OnClickListener(
                registerAccountEdit, "", "", countdownTimer, countdownBtn, sendCodeBtn
        ));
        sendCodeBtn.setOnClickListener(new Log_Reg_BtnObtion_OnClickListener(
                registerAccountEdit, "", "", countdownTimer, sendCodeBtn
        ));
        registerSubmitBtn = (Button) findViewById(ResourceIds.IdRes.obratixSubmitReg);
        clearRegisterAccountBtn = (ImageButton) findViewById(ResourceIds.IdRes.obratixRegisterUsernameDel);
        clearCodeBtn = (ImageButton) findViewById(ResourceIds.IdRes.obratixRegisterCaptchaDel);
        registerScroll = (APScrollView) findViewById(ResourceIds.IdRes.obratixRegisterScrollView);
        agreementLayout = (CheckBoxAgreeLayout) findViewById(ResourceIds.IdRes.obratixIdCheckboxAgreeLayoutRegisterSubmit);
        codeEdit.addTextChangedListener(new FormHelper.ClearTextWatcher(clearCodeBtn));
        codeEdit.setOnFocusChangeListener(new FormHelper.FocusClearListener(clearCodeBtn));
        codeEdit.setOnTouchListener(new FormHelper.TouchClearListener(codeEdit, clearCodeBtn));
        registerAccountEdit.addTextChangedListener(new FormHelper.ClearTextWatcher(clearRegisterAccountBtn));
        registerAccountEdit.setOnTouchListener(new FormHelper.TouchClearListener(registerAccountEdit, clearRegisterAccountBtn));
        registerAccountEdit.setOnFocusChangeListener(new FormHelper.FocusClearListener(clearRegisterAccountBtn));
        // Leaving the password field hides the other fields' clear buttons. Focusing it scrolls
        // the register scroll view to y 200.
        registerPasswordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    clearRegisterAccountBtn.setVisibility(View.GONE);
                    clearCodeBtn.setVisibility(View.GONE);
                } else {
                    registerScroll.smoothScrollTo(0, 200);
                }
            }
        });
        agreementLayout.setButtonOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showAgreement();
            }
        });
        clearRegisterAccountBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                registerAccountEdit.setText("");
            }
        });
        clearCodeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                codeEdit.setText("");
            }
        });
        // The phone number field uses the visible transformation and the password field is masked.
        VisibleTextTransformation inputMethod = new VisibleTextTransformation();
        registerAccountEdit.setTransformationMethod(inputMethod);
        registerPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // checkPhoneForm gets the phone, code, password fields and the agreement state, and
        // submitRegister runs only if it passes. submitRegister then checks the extra info field
        // itself.
        registerSubmitBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (FormHelper.checkPhoneForm(
                        context,
                        registerAccountEdit,
                        codeEdit,
                        registerPasswordEdit,
                        agreementLayout.isChecked()
                )) {
                    submitRegister();
                }
            }
        });
        // The username-register link is shown only when that register mode is enabled.
        // showUnameRegister slides only from the phone form or the captcha panel.
        switchHintText = (TextView) findViewById(ResourceIds.IdRes.obratixIdOtherReg);
        if (this.showRegisterEntry) {
            switchHintText.setVisibility(View.VISIBLE);
            switchHintText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showUnameRegister();
                }
            });
        } else
            switchHintText.setVisibility(View.GONE);
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The paid-download tip's confirm is its only exit, since showPaidTip hides back and
        // close. It returns result -2.
        findViewById(ResourceIds.IdRes.obratixBtnTipPaidComfirm).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                JSONObject data = new JSONObject();
                try {
                    data.put("result", -2);
                } catch (Exception e) {
                    LogUtils.printExceptionStackTrace(e);
                }
                finishWithResult(data);
            }
        });
        bindTipView = findViewById(ResourceIds.IdRes.authSubmitLayout);
        bindRealnameView = findViewById(ResourceIds.IdRes.authSuccessLayout);
        bindNameEdit = (EditText) findViewById(ResourceIds.IdRes.obratixEditAuthenticationName);
        bindCodeEdit = (EditText) findViewById(ResourceIds.IdRes.obratixEditAuthenticationIdNumber);
        bindSubmitBtn = (Button) findViewById(ResourceIds.IdRes.obratixAuthenticationSubmit);
        bindClearNameBtn = (ImageButton) findViewById(ResourceIds.IdRes.obratixAuthenticationNameDel);
        bindClearCodeBtn = (ImageButton) findViewById(ResourceIds.IdRes.obratixAuthenticationIdNumberDel);
        bindSkipBtn = (Button) findViewById(ResourceIds.IdRes.bagamesdkAuthSuccessComfirm);
        bindNameEdit.addTextChangedListener(new FormHelper.ClearTextWatcher(bindClearNameBtn));
        bindNameEdit.setOnTouchListener(new FormHelper.TouchClearListener(bindNameEdit, bindClearNameBtn));
        bindNameEdit.setOnFocusChangeListener(new FormHelper.FocusClearListener(bindClearNameBtn));
        bindCodeEdit.addTextChangedListener(new FormHelper.ClearTextWatcher(bindClearCodeBtn));
        bindCodeEdit.setOnTouchListener(new FormHelper.TouchClearListener(bindCodeEdit, bindClearCodeBtn));
        bindCodeEdit.setOnFocusChangeListener(new FormHelper.FocusClearListener(bindClearCodeBtn));
        bindClearNameBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bindNameEdit.setText("");
            }
        });
        bindClearCodeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bindCodeEdit.setText("");
            }
        });
        // The real-name form sends to the tourist or the account endpoint by pendingAuthType. Any
        // other value, including -1 from registration, binds the cached account user.
        bindSubmitBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (FormHelper.checkRealnameInput(context, bindNameEdit,
                        bindCodeEdit)) {
                    if (pendingAuthType == AUTH_TYPE_TOURIST)
                        submitRealnameForTourist();
                    else
                        submitRealnameForUser();
                }
            }
        });
        // The confirm on the real-name panel continues whichever flow opened it. Account and
        // auto-login paths first require license agreement when signing is on and this uid has not
        // agreed. Tourist paths skip that check here. pendingAuthType is reset afterwards, even
        // when the license screen was just launched, because onActivityResult continues from
        // there.
        bindSkipBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (pendingAuthType != -1) {
                    switch (pendingAuthType) {
                        case AUTH_TYPE_LOGIN: {
                            AgreementStore storage = new AgreementStore(context);
                            if (SdkConfig.getInstance().isAgreementSigned() &&
                                    !storage.isAgreed(currentAuth.mMid)) {
                                Intent intent = new Intent(context, LicenseAgreementActivity.class);
                                intent.putExtra("IN_TYPE", "IN_TYPE_USER_LOGIN");
                                intent.putExtra("UID", currentAuth.mMid);
                                startActivityForResult(intent, REQUEST_LICENSE);
                                break;
                            }
                            finishWithUserResult();
                            break;
                        }
                        case AUTH_TYPE_AUTO_LOGIN: {
                            UserParcelable user = new UserCache(context).getUser();
                            AgreementStore storage = new AgreementStore(context);
                            if (SdkConfig.getInstance().isAgreementSigned() &&
                                    !storage.isAgreed(user.uid + "")) {
                                Intent intent = new Intent(context, LicenseAgreementActivity.class);
                                intent.putExtra("IN_TYPE", "IN_TYPE_USER_AUTO_LOGIN");
                                intent.putExtra("UID", user.uid + "");
                                startActivityForResult(intent, REQUEST_LICENSE);
                                break;
                            }
                            finishWithAutoLoginResult();
                            break;
                        }
                        case AUTH_TYPE_TOURIST:
                            finishWithTouristResult();
                            break;
                        case AUTH_TYPE_TOURIST_PAGE:
                            openTouristPage();
                            break;
                        default:
                            break;
                    }
                } else {
                    // At -1 the panel came from registration. In login mode the new credentials
                    // are put back into the login form, otherwise the register-mode caller gets
                    // result "1".
                    if (pageMode == 0) {
                        accountEdit.setText(currentUsername);
                        passwordEdit.setText(currentPassword);
                        resetToLogin();
                    } else finishWithResultOne();
                }
                pendingAuthType = -1;
            }
        });
        // Shown after username registration. Without real-name it does what the skip button does
        // at -1; with real-name it opens the bind panel with pendingAuthType still -1.
        registerDoneBtn = (Button) findViewById(ResourceIds.IdRes.obratixLoginPointDetermine);
        registerDoneBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!SdkConfig.getInstance().isRealnameEnabled()) {
                    if (pageMode == 0) {
                        accountEdit.setText(currentUsername);
                        passwordEdit.setText(currentPassword);
                        resetToLogin();
                    } else finishWithResultOne();
                } else showAuthSubmit();
            }
        });

        // Register activate panel
        activateBtn = (Button) findViewById(ResourceIds.IdRes.obratixButtonActivate);
        activateCodeEdit = (EditText) findViewById(ResourceIds.IdRes.obratixEditActivate);
        oneClickLoginBtn = (Button) findViewById(ResourceIds.IdRes.obratixButtonOneClickLogin);
        // Starts the external sign-on activity. Its reply arrives in onActivityResult under
        // REQUEST_BILI_LOGIN.
        oneClickLoginBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                launchBiliLogin();
            }
        });
        backToLoginText = (TextView) findViewById(ResourceIds.IdRes.obratixTextviewOneClickLoginSwitchUser);
        // Leaves the one-click panel for the manual login form. resetToLogin then resets pageMode
        // to 0, so back from there closes with the login error.
        backToLoginText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                oneClickFormView.setVisibility(View.GONE);
                loginFormView.setVisibility(View.VISIBLE);
                resetToLogin();
            }
        });
        // The coupon widgets are only looked up here; showCoupon fills them and binds the confirm
        // action.
        couponConfirmBtn = (Button) findViewById(ResourceIds.IdRes.obratixButtonCoupon);
        couponTitleText = (TextView) findViewById(ResourceIds.IdRes.obratixTextviewCouponTitle);
        couponItemText = (TextView) findViewById(ResourceIds.IdRes.obratixTextviewCouponItem);
        couponTimeText = (TextView) findViewById(ResourceIds.IdRes.obratixTextviewCouponTime);

        // Register username panel
        regAccountEdit = (EditText) findViewById(ResourceIds.IdRes.obratixEditUsernameRegUname);
        // Username registration form. Its clear button and focus listeners follow the same pattern
        // as the phone form.
        regPasswordEdit = (EditText) findViewById(ResourceIds.IdRes.obratixEditPasswordRegUname);
        regClearBtn = (ImageButton) findViewById(ResourceIds.IdRes.obratixRegisterUsernameDelUname);
        regAgreementLayout = (CheckBoxAgreeLayout) findViewById(ResourceIds.IdRes.obratixIdCheckboxAgreeLayoutRegisterUname);
        regSubmitBtn = (Button) findViewById(ResourceIds.IdRes.obratixSubmitRegUname);
        regClearBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                regAccountEdit.setText("");
            }
        });
        regAccountEdit.addTextChangedListener(new FormHelper.ClearTextWatcher(regClearBtn));
        regAccountEdit.setOnTouchListener(new FormHelper.TouchClearListener(regAccountEdit, regClearBtn));
        regAccountEdit.setOnFocusChangeListener(new FormHelper.FocusClearListener(regClearBtn));
        regPasswordEdit.setOnFocusChangeListener(new FormHelper.FocusClearListener(regClearBtn));
        regAgreementLayout.setButtonOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showAgreement();
            }
        });
        VisibleTextTransformation visible = new VisibleTextTransformation();
        regAccountEdit.setTransformationMethod(visible);
        regPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // Sends without a captcha first. If the server answers with a captcha mismatch,
        // submitRegisterCaptcha opens the captcha panel, whose submit resends with the typed code.
        regSubmitBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (validateRegisterInput())
                    submitRegisterCaptcha("");
            }
        });
    }

    /**
     * Resets to login mode and idle state, looks up the login widgets and wires them, then
     * restores the last cached account into the fields. It can run from both the tourist_bind and
     * login branches of onCreate.
     */
    private void initLoginViews() {
        pageMode = 0;
        currentState = STATE_IDLE;
        titleText.setText("");
        accountEdit = (EditText) findViewById(ResourceIds.IdRes.obratixEditUsernameLogin);
        passwordEdit = (EditText) findViewById(ResourceIds.IdRes.obratixEditPasswordLogin);
        rememberPasswordCheck = (CheckBox) findViewById(ResourceIds.IdRes.obratixCheckBoxRemeberPassword);
        loginBtn = (Button) findViewById(ResourceIds.IdRes.obratixButtonLogin);
        registerBtn = (Button) findViewById(ResourceIds.IdRes.obratixButtonReg);
        clearAccountBtn = (ImageButton) findViewById(ResourceIds.IdRes.obratixLoginUsernameDel);
        loginScroll = (APScrollView) findViewById(ResourceIds.IdRes.obratixLoginScrollView);
        quickLoginText = (TextView) findViewById(ResourceIds.IdRes.obratixTextviewLoginToursitLogin);
        forgetPasswordText = (TextView) findViewById(ResourceIds.IdRes.obratixTextviewLoginForgetPwd);
        switchImg = (SwitchImg) findViewById(ResourceIds.IdRes.obratixIdMoreUser);
        quickRegisterText = (TextView) findViewById(ResourceIds.IdRes.obratixTextviewQuickRegister);
        switchImg.setOnStatusChangeListener(new SwitchImg.OnStatusChangeListener() {
            @Override
            public void OnStatusChange(View v, int status) {
                if (status == SwitchImg.SHOW) showAccountHistory();
                else if (status == SwitchImg.HIDE) dismissAccountHistory();
            }
        });
        // The clear button shows or hides with text, touch and focus on the account field, a
        // pattern repeated for every form field.
        accountEdit.addTextChangedListener(new FormHelper.ClearTextWatcher(clearAccountBtn));
        accountEdit.setOnTouchListener(new FormHelper.TouchClearListener(accountEdit, clearAccountBtn));
        accountEdit.setOnFocusChangeListener(new FormHelper.FocusClearListener(clearAccountBtn));
        // Closing from the login form reports result -1 with error code 6002 and its message, the
        // same answer onBackPressed gives from the idle login state.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                JSONObject data = new JSONObject();
                try {
                    data.put("result", -1);
                    data.put("error_msg", ErrorMessages.getErrorMessage(6002));
                    data.put("error_code", 6002);
                } catch (Exception e) {
                    LogUtils.printExceptionStackTrace(e);
                }
                finishWithResult(data);
            }
        });
        clearAccountBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                accountEdit.setText("");
            }
        });
        // Both fields start with the visible transformation. restoreLastAccount then switches the
        // password field to masking.
        VisibleTextTransformation viewMethod = new VisibleTextTransformation();
        accountEdit.setTransformationMethod(viewMethod);
        passwordEdit.setTransformationMethod(viewMethod);
        // validateLoginInput trims input and checks it; loginAccount then sends the request.
        loginBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (validateLoginInput())
                    loginAccount();
            }
        });
        registerBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showPhoneRegisterForm();
            }
        });
        // The tourist link starts a tourist login without a captcha; a mismatch reply opens the
        // captcha panel.
        if (allowQuickLogin) {
            quickLoginText.setVisibility(View.VISIBLE);
            quickLoginText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    loginTouristWithCode("");
                }
            });
        } else
            quickLoginText.setVisibility(View.GONE);
        forgetPasswordText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showResetPwdForm();
            }
        });
        quickRegisterText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showPhoneRegisterForm();
            }
        });
        // This runs after the allowQuickLogin block, so the quickRegister flag decides the final
        // visibility of the register button, the quick-register link and the tourist link.
        if (com.obratix.android.model.SdkConfig.quickRegister) {
            registerBtn.setVisibility(View.GONE);
            quickRegisterText.setVisibility(View.VISIBLE);
            quickLoginText.setVisibility(View.GONE);
        } else {
            registerBtn.setVisibility(View.VISIBLE);
            quickRegisterText.setVisibility(View.GONE);
            quickLoginText.setVisibility(View.VISIBLE);
        }

        // Must come after accountEdit and passwordEdit are looked up, since it writes into both.
        restoreLastAccount();
    }

    /**
     * Entry for the register mode: shows the phone form's first step and sets both pageMode and
     * currentState to STATE_REGISTER, so the close button and back report error 6001 instead of
     * 6002.
     */
    private void showRegisterView() {
        pageMode = STATE_REGISTER;
        currentState = STATE_REGISTER;
        registerFormView.setVisibility(View.VISIBLE);
        areaView.setVisibility(View.VISIBLE);
        registerGetCodeView.setVisibility(View.VISIBLE);
        registerSubmitView.setVisibility(View.GONE);
        titleText.setText("");
        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                JSONObject data = new JSONObject();
                try {
                    data.put("result", -1);
                    data.put("error_msg", ErrorMessages.getErrorMessage(6001));
                    data.put("error_code", 6001);
                } catch (Exception e) {
                    LogUtils.printExceptionStackTrace(e);
                }
                finishWithResult(data);
            }
        });
    }

    /**
     * Opens the reset form from the login form (login slides left) or back from the reset captcha
     * (captcha slides right). From any other state the panel just appears without animation. The
     * code and new password are cleared each time, but the phone number is kept.
     */
    protected void showResetPwdForm() {
        resetPwdView.setVisibility(View.VISIBLE);
        areaView.setVisibility(View.VISIBLE);
        if (currentState == STATE_IDLE) {
            animIn = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixToLeft);
            animOut = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixFromRight);
            resetPwdView.setAnimation(animOut);
            loginFormView.setAnimation(animIn);
            animIn.start();
            animOut.start();
            titleText.setText("");
            closeBtn.setVisibility(View.GONE);
            backBtn.setVisibility(View.VISIBLE);
            loginFormView.setVisibility(View.GONE);
            currentState = STATE_RESET_PWD;
        }
        else if (currentState == CODE_CAPTCHA_RESET_PWD) {
            animIn = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixFromLeft);
            animOut = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixToRight);
            resetPwdView.setAnimation(animIn);
            captchaView.setAnimation(animOut);
            animIn.start();
            animOut.start();
            titleText.setText("");
            closeBtn.setVisibility(View.GONE);
            backBtn.setVisibility(View.VISIBLE);
            captchaView.setVisibility(View.GONE);
            currentState = STATE_RESET_PWD;
        }
        // The reset widgets are looked up and wired once; a null smsPhoneEdit marks the first
        // visit. Their SMS requests use code type "1", while the register forms use the empty
        // type.
        if (smsPhoneEdit == null) {
            smsPhoneEdit = (EditText) findViewById(ResourceIds.IdRes.obratixEditUsernameResetPwd);
            smsCodeEdit = (EditText) findViewById(ResourceIds.IdRes.obratixEditCaptchaResetPwd);
            smsPasswordEdit = (EditText) findViewById(ResourceIds.IdRes.obratixEditPasswordResetPwd);
            smsClearPhoneBtn = (ImageButton) findViewById(ResourceIds.IdRes.obratixResetPwdUsernameDel);
            smsClearCodeBtn = (ImageButton) findViewById(ResourceIds.IdRes.obratixResetPwdCaptchaDel);
            smsSendBtn = (Button) findViewById(ResourceIds.IdRes.obratixIdResetPwdObtain);
            smsSubmitBtn = (Button) findViewById(ResourceIds.IdRes.obratixDetermineResetPwd);
            smsPhoneEdit.addTextChangedListener(new FormHelper.ClearTextWatcher(smsClearPhoneBtn));
            smsPhoneEdit.setOnFocusChangeListener(new FormHelper.FocusClearListener(smsClearPhoneBtn));
            smsPhoneEdit.setOnTouchListener(new FormHelper.TouchClearListener(smsPhoneEdit, smsClearPhoneBtn));
            smsCodeEdit.addTextChangedListener(new FormHelper.ClearTextWatcher(smsClearCodeBtn));
            smsCodeEdit.setOnFocusChangeListener(new FormHelper.FocusClearListener(smsClearCodeBtn));
            smsCodeEdit.setOnTouchListener(new FormHelper.TouchClearListener(smsCodeEdit, smsClearCodeBtn));
            smsPasswordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        smsClearPhoneBtn.setVisibility(View.GONE);
                        smsClearCodeBtn.setVisibility(View.GONE);
                    }
                }
            });
            smsClearPhoneBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    smsPhoneEdit.setText("");
                }
            });
            smsClearCodeBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    smsCodeEdit.setText("");
                }
            });
            smsTimer = new FormHelper.ButtonCountDown(smsSendBtn);
            smsSendBtn.setOnClickListener(new Log_Reg_BtnObtion_OnClickListener(
                    smsPhoneEdit, "", "1", smsTimer
            ));
            // The final true stands in for the agreement checkbox, since this form has none.
            smsSubmitBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (FormHelper.checkPhoneForm(
                            context,
                            smsPhoneEdit,
                            smsCodeEdit,
                            smsPasswordEdit,
                            true
                    )) {
                        submitResetPassword();
                    }
                }
            });
            VisibleTextTransformation smsMethod = new VisibleTextTransformation();
            smsPhoneEdit.setTransformationMethod(smsMethod);
            smsPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        smsCodeEdit.setText("");
        smsPasswordEdit.setText("");
    }

    /**
     * Opens the real-name panel after registration, without setting pendingAuthType, so the skip
     * button takes the registration path. Back is invisible, close is gone, and onBackPressed
     * refuses to leave STATE_REALNAME, so only submit and skip move on.
     */
    public void showAuthSubmit() {
        oneClickFormView.setVisibility(View.GONE);
        rootView.setVisibility(View.VISIBLE);
        authView.setVisibility(View.VISIBLE);
        bindRealnameView.setVisibility(View.GONE);
        bindTipView.setVisibility(View.VISIBLE);
        titleText.setText("");
        areaView.setVisibility(View.GONE);
        backBtn.setVisibility(View.INVISIBLE);
        closeBtn.setVisibility(View.GONE);
        animIn = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixToLeft);
        animOut = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixFromRight);
        if (currentState == STATE_REGISTER)
            registerFormView.setAnimation(animIn);
        else if (currentState == STATE_UNAME_REGISTER)
            unameRegisterView.setAnimation(animIn);
        else if (currentState == CODE_CAPTCHA_REG)
            captchaView.setAnimation(animIn);
        else if (currentState == STATE_REGISTER_DONE)
            registerDoneView.setAnimation(animIn);
        authView.setAnimation(animOut);
        animIn.start();
        animOut.start();
        registerFormView.setVisibility(View.GONE);
        unameRegisterView.setVisibility(View.GONE);
        captchaView.setVisibility(View.GONE);
        registerDoneView.setVisibility(View.GONE);
        activateFormView.setVisibility(View.GONE);
        currentState = STATE_REALNAME;
    }

    /**
     * The login-flow version of showAuthSubmit: it records which flow to resume, also hides the
     * login form, and can slide away the activation panel.
     */
    public void showLoginAuthSubmit(int authType) {
        pendingAuthType = authType;
        oneClickFormView.setVisibility(View.GONE);
        rootView.setVisibility(View.VISIBLE);
        authView.setVisibility(View.VISIBLE);
        bindRealnameView.setVisibility(View.GONE);
        bindTipView.setVisibility(View.VISIBLE);
        titleText.setText("");
        areaView.setVisibility(View.GONE);
        backBtn.setVisibility(View.INVISIBLE);
        closeBtn.setVisibility(View.GONE);
        animIn = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixToLeft);
        animOut = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixFromRight);
        if (currentState == STATE_REGISTER)
            registerFormView.setAnimation(animIn);
        else if (currentState == STATE_UNAME_REGISTER)
            unameRegisterView.setAnimation(animIn);
        else if (currentState == CODE_CAPTCHA_REG)
            captchaView.setAnimation(animIn);
        else if (currentState == STATE_REGISTER_DONE)
            registerDoneView.setAnimation(animIn);
        else if (currentState == STATE_ACTIVATE)
            activateFormView.setAnimation(animIn);
        authView.setAnimation(animOut);
        animIn.start();
        animOut.start();
        registerFormView.setVisibility(View.GONE);
        unameRegisterView.setVisibility(View.GONE);
        captchaView.setVisibility(View.GONE);
        registerDoneView.setVisibility(View.GONE);
        loginFormView.setVisibility(View.GONE);
        activateFormView.setVisibility(View.GONE);
        currentState = STATE_REALNAME;
    }

    /**
     * Reached from the phone form's link or by back from the register captcha. The new password is
     * cleared on each visit.
     */
    protected void showUnameRegister() {
        unameRegisterView.setVisibility(View.VISIBLE);
        if (currentState == STATE_REGISTER) {
            animIn = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixToLeft);
            animOut = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixFromRight);
            registerFormView.setAnimation(animIn);
            unameRegisterView.setAnimation(animOut);
        } else if (currentState == CODE_CAPTCHA_REG) {
            animIn = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixFromLeft);
            animOut = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixToRight);
            captchaView.setAnimation(animOut);
            unameRegisterView.setAnimation(animIn);
        }
        animIn.start();
        animOut.start();
        titleText.setText("");
        registerFormView.setVisibility(View.GONE);
        areaView.setVisibility(View.GONE);
        captchaView.setVisibility(View.GONE);
        closeBtn.setVisibility(View.GONE);
        backBtn.setVisibility(View.VISIBLE);
        currentState = STATE_UNAME_REGISTER;
        regPasswordEdit.setText("");
    }

    /**
     * Opens or refreshes the image captcha. If the panel is already visible, only a new image is
     * fetched and the existing submit action stays. Otherwise the outgoing state picks the submit
     * action: username registration resends the register call, reset and phone forms resend the
     * SMS, idle retries tourist login. Typed codes are uppercased before sending.
     */
    protected void showCaptchaDialog() {
        captchaPending = true;
        if (captchaInput == null) {
            captchaInput = (EditText) findViewById(ResourceIds.IdRes.obratixCaptchaEdit);
            captchaImage = (ImageView) findViewById(ResourceIds.IdRes.obratixCaptchaImg);
            captchaSubmitBtn = (Button) findViewById(ResourceIds.IdRes.obratixCaptchaLogin);
            captchaImage.setOnClickListener(new FormHelper.ClickCallback() {
                @Override
                public void click(View v) {
                    doGetCaptcha(captchaImage);
                }
            });
        }
        captchaInput.setText("");
        if (captchaView.getVisibility() == View.VISIBLE) {
            doGetCaptcha(captchaImage);
            return;
        }
        // A white placeholder shows until performClick fires the image's click handler, which
        // fetches the first image.
        captchaImage.setImageDrawable(new ColorDrawable(Color.WHITE));
        captchaView.setVisibility(View.VISIBLE);
        captchaImage.performClick();
        captchaSubmitBtn.setText("");
        if (currentState == STATE_UNAME_REGISTER) {
            animIn = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixToLeft);
            animOut = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixFromRight);
            unameRegisterView.setAnimation(animIn);
            captchaView.setAnimation(animOut);
            currentState = CODE_CAPTCHA_REG;
            captchaSubmitBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String code = captchaInput.getText().toString();
                    if (TextUtils.isEmpty(code))
                        ToastUtils.showShort(context, "");
                    else {
                        code = code.toUpperCase(Locale.getDefault());
                        submitRegisterCaptcha(code);
                    }
                }
            });
        } else if (currentState == STATE_RESET_PWD) {
            animIn = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixToLeft);
            animOut = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixFromRight);
            resetPwdView.setAnimation(animIn);
            captchaView.setAnimation(animOut);
            currentState = CODE_CAPTCHA_RESET_PWD;
            captchaSubmitBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String code = captchaInput.getText().toString();
                    if (TextUtils.isEmpty(code))
                        ToastUtils.showShort(context, "");
                    else {
                        code = code.toUpperCase(Locale.getDefault());
                        sendSmsCode(smsPhoneEdit, code, "1");
                    }
                }
            });
        } else if (currentState == STATE_REGISTER_SUBMIT) {
            animIn = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixToLeft);
            animOut = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixFromRight);
            registerFormView.setAnimation(animIn);
            captchaView.setAnimation(animOut);
            currentState = CODE_CAPTCHA_SUBMIT;
            captchaSubmitBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String code = captchaInput.getText().toString();
                    if (TextUtils.isEmpty(code))
                        ToastUtils.showShort(context, "");
                    else
                        sendSmsCode(registerAccountEdit, code.toUpperCase(Locale.getDefault()), "");
                }
            });
        } else if (currentState == STATE_REGISTER) {
            animIn = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixToLeft);
            animOut = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixFromRight);
            registerFormView.setAnimation(animIn);
            captchaView.setAnimation(animOut);
            currentState = CODE_CAPTCHA_PHONE;
            captchaSubmitBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String code = captchaInput.getText().toString();
                    if (TextUtils.isEmpty(code))
                        ToastUtils.showShort(context, "");
                    else {
                        code = code.toUpperCase(Locale.getDefault());
                        sendSmsCode(registerAccountEdit, code, "");
                    }
                }
            });
        } else if (currentState == STATE_IDLE) {
            animIn = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixToLeft);
            animOut = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixFromRight);
            loginFormView.setAnimation(animIn);
            captchaView.setAnimation(animOut);
            currentState = CODE_CAPTCHA_LOGIN;
            captchaSubmitBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String code = captchaInput.getText().toString();
                    if (TextUtils.isEmpty(code))
                        ToastUtils.showShort(context, "");
                    else {
                        code = code.toUpperCase(Locale.getDefault());
                        loginTouristWithCode(code);
                    }
                }
            });
        }
        // Shared tail: hide every panel the captcha can come from and swap close for back, so
        // onBackPressed handles leaving through the CODE_CAPTCHA_ state.
        animIn.start();
        animOut.start();
        titleText.setText("");
        loginFormView.setVisibility(View.GONE);
        areaView.setVisibility(View.GONE);
        resetPwdView.setVisibility(View.GONE);
        unameRegisterView.setVisibility(View.GONE);
        registerFormView.setVisibility(View.GONE);
        closeBtn.setVisibility(View.GONE);
        backBtn.setVisibility(View.VISIBLE);
    }

    /**
     * The common landing point after cancels and failures. Whichever panel is current slides away
     * while login slides in; coming from one-click the direction is reversed. Every other panel is
     * hidden and both pageMode and currentState return to idle (0), so back from here closes the
     * activity.
     */
    private void resetToLogin() {
        rootView.setVisibility(View.VISIBLE);
        loginFormView.setVisibility(View.VISIBLE);
        animIn = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixFromLeft);
        animOut = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixToRight);
        if (currentState == STATE_REGISTER) {
            loginFormView.setAnimation(animIn);
            registerFormView.setAnimation(animOut);
        } else if (currentState == STATE_ACTIVATE) {
            loginFormView.setAnimation(animIn);
            activateFormView.setAnimation(animOut);
        } else if (currentState == STATE_ONE_CLICK) {
            animIn = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixToLeft);
            animOut = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixFromRight);
            oneClickFormView.setAnimation(animIn);
            loginFormView.setAnimation(animOut);
        } else if (currentState == STATE_RESET_PWD) {
            loginFormView.setAnimation(animIn);
            resetPwdView.setAnimation(animOut);
        } else if (currentState == STATE_REALNAME) {
            authView.setAnimation(animOut);
            loginFormView.setAnimation(animIn);
        } else if (currentState == STATE_REGISTER_DONE) {
            registerDoneView.setAnimation(animOut);
            loginFormView.setAnimation(animIn);
        }
        animIn.start();
        animOut.start();
        titleText.setText("");
        registerFormView.setVisibility(View.GONE);
        activateFormView.setVisibility(View.GONE);
        oneClickFormView.setVisibility(View.GONE);
        captchaView.setVisibility(View.GONE);
        registerDoneView.setVisibility(View.GONE);
        areaView.setVisibility(View.GONE);
        unameRegisterView.setVisibility(View.GONE);
        resetPwdView.setVisibility(View.GONE);
        authView.setVisibility(View.GONE);
        closeBtn.setVisibility(View.VISIBLE);
        backBtn.setVisibility(View.GONE);
        pageMode = STATE_IDLE;
        currentState = STATE_IDLE;
    }

    /**
     * Acts only from the activation panel, used when back is pressed in one-click mode; from any
     * other state it does nothing.
     */
    private void showOneClickForm() {
        if (currentState != STATE_ACTIVATE)
            return;
        oneClickFormView.setVisibility(View.VISIBLE);
        animIn = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixFromLeft);
        animOut = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixToRight);
        oneClickFormView.setAnimation(animIn);
        activateFormView.setAnimation(animOut);
        animIn.start();
        animOut.start();
        titleText.setText("");
        registerFormView.setVisibility(View.GONE);
        activateFormView.setVisibility(View.GONE);
        loginFormView.setVisibility(View.GONE);
        captchaView.setVisibility(View.GONE);
        areaView.setVisibility(View.GONE);
        closeBtn.setVisibility(View.VISIBLE);
        backBtn.setVisibility(View.GONE);
        currentState = STATE_ONE_CLICK;
    }

    /**
     * Shows the phone form's first step from login, username registration, the phone captcha or
     * the second step. In login mode the back button returns to login, while in register mode this
     * form is the root, so close is shown instead.
     */
    private void showPhoneRegisterForm() {
        registerFormView.setVisibility(View.VISIBLE);
        areaView.setVisibility(View.VISIBLE);
        registerGetCodeView.setVisibility(View.VISIBLE);
        if (currentState == STATE_UNAME_REGISTER) {
            animIn = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixFromLeft);
            animOut = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixToRight);
            registerFormView.setAnimation(animIn);
            unameRegisterView.setAnimation(animOut);
        } else if (currentState == STATE_IDLE) {
            animIn = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixToLeft);
            animOut = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixFromRight);
            loginFormView.setAnimation(animIn);
            registerFormView.setAnimation(animOut);
        } else if (currentState == CODE_CAPTCHA_PHONE) {
            animIn = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixFromLeft);
            animOut = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixToRight);
            registerFormView.setAnimation(animIn);
            captchaView.setAnimation(animOut);
        } else if (currentState == STATE_REGISTER_SUBMIT) {
            animIn = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixFromLeft);
            animOut = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixToRight);
            registerGetCodeView.setAnimation(animIn);
            registerSubmitView.setAnimation(animOut);
        }
        animIn.start();
        animOut.start();
        titleText.setText("");
        loginFormView.setVisibility(View.GONE);
        unameRegisterView.setVisibility(View.GONE);
        captchaView.setVisibility(View.GONE);
        registerSubmitView.setVisibility(View.GONE);
        if (pageMode == 0) {
            closeBtn.setVisibility(View.GONE);
            backBtn.setVisibility(View.VISIBLE);
        } else {
            closeBtn.setVisibility(View.VISIBLE);
            backBtn.setVisibility(View.GONE);
        }
        currentState = STATE_REGISTER;
    }

    /**
     * Second step after the SMS was sent: it shows the phone number as a label and clears code,
     * extra info and password so a previous attempt is not resubmitted. Back returns to the first
     * step.
     */
    private void showRegisterSubmit() {
        registerFormView.setVisibility(View.VISIBLE);
        registerSubmitView.setVisibility(View.VISIBLE);
        accountLabel.setText(registerAccountEdit.getText().toString());
        if (currentState == STATE_REGISTER) {
            animIn = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixFromLeft);
            animOut = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixToRight);
            registerGetCodeView.setAnimation(animIn);
            registerSubmitView.setAnimation(animOut);
        } else if (currentState == CODE_CAPTCHA_SUBMIT) {
            animIn = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixFromLeft);
            animOut = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixToRight);
            captchaView.setAnimation(animIn);
            registerFormView.setAnimation(animOut);
        }
        animIn.start();
        animOut.start();
        titleText.setText("");
        loginFormView.setVisibility(View.GONE);
        unameRegisterView.setVisibility(View.GONE);
        captchaView.setVisibility(View.GONE);
        registerGetCodeView.setVisibility(View.GONE);
        areaView.setVisibility(View.GONE);
        closeBtn.setVisibility(View.GONE);
        backBtn.setVisibility(View.VISIBLE);
        currentState = STATE_REGISTER_SUBMIT;
        codeEdit.setText("");
        registerInfoEdit.setText("");
        registerPasswordEdit.setText("");
    }

    /**
     * Opens the activation-code panel and binds its button by the state that led here: idle
     * continues an account login, STATE_TOURIST a new tourist, STATE_INACTIVE a cached tourist,
     * and any other state, for example one-click, the account path. The root view is shown first
     * because silent logins hid it.
     */
    private void showActivateForm() {
        if (rootView.getVisibility() == View.GONE)
            rootView.setVisibility(View.VISIBLE);
        activateFormView.setVisibility(View.VISIBLE);
        animIn = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixToLeft);
        animOut = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixFromRight);
        if (currentState == STATE_IDLE) {
            loginFormView.setAnimation(animIn);
            activateBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (validateActivateCode())
                        activateAccount(REQ_LOGIN);
                }
            });
        } else if (currentState == STATE_TOURIST) {
            loginFormView.setAnimation(animIn);
            activateBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (validateActivateCode())
                        activateAccount(REQ_TOURIST_LOGIN);
                }
            });
        } else if (currentState == STATE_INACTIVE) {
            // 游客登陆并检查
            loginFormView.setAnimation(animIn);
            activateBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (validateActivateCode())
                        activateAccount(REQ_CACHED_TOURIST_LOGIN);
                }
            });
        } else {
            oneClickFormView.setAnimation(animIn);
            activateBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (validateActivateCode())
                        activateAccount(REQ_LOGIN);
                }
            });
        }
        activateFormView.setAnimation(animOut);
        animIn.start();
        animOut.start();
        titleText.setText("");
        loginFormView.setVisibility(View.GONE);
        oneClickFormView.setVisibility(View.GONE);
        areaView.setVisibility(View.GONE);
        captchaView.setVisibility(View.GONE);
        closeBtn.setVisibility(View.GONE);
        backBtn.setVisibility(View.VISIBLE);
        currentState = STATE_ACTIVATE;
    }

    /**
     * Within the real-name panel, swaps the input tip for the success view. The skip button there
     * then continues the pending flow.
     */
    private void showRealnameSuccess() {
        bindRealnameView.setVisibility(View.VISIBLE);
        animIn = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixToLeft);
        animOut = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixFromRight);
        bindTipView.setAnimation(animIn);
        bindRealnameView.setAnimation(animOut);
        animIn.start();
        animOut.start();
        bindTipView.setVisibility(View.GONE);
    }

    /**
     * Fills the coupon card and hides the other panels, including back and close, so back in
     * STATE_COUPON goes through continueAfterCoupon. Only idle and STATE_TOURIST bind a new
     * confirm action; any other state keeps the button's current listener.
     */
    private void showCoupon(CouponInfo coupon) {
        couponView.setVisibility(View.VISIBLE);
        couponTitleText.setText(coupon.getTitle());
        couponItemText.setText(coupon.getValue() + coupon.getUnit());
        couponTimeText.setText(coupon.getStartTime() + " ~ " + coupon.getEndTime());
        if (currentState == STATE_IDLE)
            couponConfirmBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    claimCoupon(REQ_LOGIN);
                }
            });
        else if (currentState == STATE_TOURIST)
            couponConfirmBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    claimCoupon(REQ_TOURIST_LOGIN);
                }
            });
        titleText.setText("");
        loginFormView.setVisibility(View.GONE);
        oneClickFormView.setVisibility(View.GONE);
        activateFormView.setVisibility(View.GONE);
        areaView.setVisibility(View.GONE);
        captchaView.setVisibility(View.GONE);
        closeBtn.setVisibility(View.GONE);
        backBtn.setVisibility(View.GONE);
        currentState = STATE_COUPON;
    }

    /**
     * "input_method" is the system service name for the input method manager; SHOW_FORCED asks for
     * the keyboard even without a direct user request.
     */
    private void showKeyboard() {
        ((InputMethodManager) getSystemService("input_method")).showSoftInput(
                accountEdit,
                InputMethodManager.SHOW_FORCED
        );
    }

    private void focusAccountField() {
        passwordEdit.clearFocus();
        accountEdit.requestFocus();
        showKeyboard();
    }

    private void focusPasswordField() {
        accountEdit.clearFocus();
        passwordEdit.requestFocus();
        showKeyboard();
    }

    /**
     * Strips newlines and surrounding spaces into currentUsername and currentPassword, then checks
     * in order: username not empty, password not empty, password format. Each failure toasts,
     * focuses the failing field and returns false.
     */
    private boolean validateLoginInput() {
        currentUsername = accountEdit.getText().toString().replace("\n", "").trim();
        currentPassword = passwordEdit.getText().toString().replace("\n", "").trim();
        if (currentUsername.length() == 0) {
            ToastUtils.showShort(context, "请输入用户名");
            focusAccountField();
            return false;
        }
        if (currentPassword.length() == 0) {
            ToastUtils.showShort(context, "");
            focusPasswordField();
            return false;
        }
        if (!DynamicLoader.utils.checkPassword(currentPassword)) {
            ToastUtils.showShort(context, "密码格式不正确，请输入正确的密码");
            focusPasswordField();
            return false;
        }
        return true;
    }

    private boolean validateActivateCode() {
        if (activateCodeEdit.getText().toString().length() == 0) {
            ToastUtils.showShort(context, "");
            activateCodeEdit.requestFocus();
            showKeyboard();
            return false;
        }
        return true;
    }

    private void focusRegUsername() {
        regPasswordEdit.clearFocus();
        regAccountEdit.requestFocus();
        showKeyboard();
    }

    private void focusRegPassword() {
        regAccountEdit.clearFocus();
        regPasswordEdit.requestFocus();
        showKeyboard();
    }

    private void focusRegAccount() {
        registerPasswordEdit.clearFocus();
        registerAccountEdit.requestFocus();
        showKeyboard();
    }

    /**
     * Checks in order: username present, username format, not a 9 to 11 digit number, not a phone
     * number, password present, password format, agreement ticked. The first failure toasts and
     * returns false, so later rules are not checked.
     */
    protected boolean validateRegisterInput() {
        currentUsername = regAccountEdit.getText().toString().replace("\n", "").trim();
        currentPassword = regPasswordEdit.getText().toString().replace("\n", "").trim();
        if (currentUsername.length() == 0) {
            ToastUtils.showShort(context, "请输入用户名");
            focusRegUsername();
            return false;
        }
        if (!DynamicLoader.utils.checkAccount4Bili(currentUsername)) {
            ToastUtils.showShort(context, "用户名格式不正确，请输入正确的用户名");
            focusRegUsername();
            return false;
        }
        if (DynamicLoader.utils.checkAccountQQ(currentUsername)) {
            ToastUtils.showShort(context, "请不要使用9-11位纯数字用户名");
            focusRegUsername();
            return false;
        }
        if (DynamicLoader.utils.checkPhone(currentUsername)) {
            ToastUtils.showShort(context, "请不要使用电话作为用户名");
            focusRegUsername();
            return false;
        }
        if (currentPassword.length() == 0) {
            ToastUtils.showShort(context, "");
            focusRegPassword();
            return false;
        }
        if (!DynamicLoader.utils.checkPassword(currentPassword)) {
            ToastUtils.showShort(context, "密码格式不正确，请输入正确的密码");
            focusRegPassword();
            return false;
        }
        agreeChecked = regAgreementLayout.isChecked();
        if (!agreeChecked) {
            ToastUtils.showShort(context, "您没有同意我们的服务条款");
            focusRegAccount();
            return false;
        }
        return true;
    }

    /**
     * Binds name and ID number to the cached account uid, with spaces removed. On success the same
     * cached record is marked verified (1), saved locally and to the provider, then the success
     * view is shown. On failure only the server message is shown.
     */
    private void submitRealnameForUser() {
        UserParcelable user = new UserCache(context).getUser();
        String uid = String.valueOf(user.uid);
        String name = bindNameEdit.getText().toString().replaceAll(" ", "");
        String idcard = bindCodeEdit.getText().toString().replaceAll(" ", "");
        DynamicLoader.activityHelper.submitRealname(uid, name, idcard, new SimpleTaskCallBackListener(context) {
            @Override
            public void onSuccess(Bundle result) {
                bindNameEdit.setText("");
                bindCodeEdit.setText("");
                user.realname_verified = 1;
                new UserCache(context).saveUser(user);
                DynamicLoader.providerHelper.addUser(user);
                showRealnameSuccess();
            }

            @Override
            public void onFailed(Bundle result) {
                String message = result.getString("message");
                ToastUtils.showShort(context, message);
            }
        });
    }

    /**
     * Same bind for the cached tourist uid, but nothing local is updated on success; only the
     * success view is shown.
     */
    private void submitRealnameForTourist() {
        String uid = String.valueOf(new TouristCache(context).getTouristUser().uid);
        String name = bindNameEdit.getText().toString().replaceAll(" ", "");
        String idcard = bindCodeEdit.getText().toString().replaceAll(" ", "");
        DynamicLoader.activityHelper.submitRealname(uid, name, idcard, new SimpleTaskCallBackListener(context) {
            @Override
            public void onSuccess(Bundle result) {
                bindNameEdit.setText("");
                bindCodeEdit.setText("");
                showRealnameSuccess();
            }

            @Override
            public void onFailed(Bundle result) {
                String message = result.getString("message");
                ToastUtils.showShort(context, message);
            }
        });
    }

    /**
     * Sends phone, selected area code, SMS code and new password. Only a true "result" in the
     * reply returns to login; a false result leaves the form as it is.
     */
    protected void submitResetPassword() {
        String phone = smsPhoneEdit.getText().toString().trim();
        String password = smsPasswordEdit.getText().toString().trim();
        String smsCode = smsCodeEdit.getText().toString().trim();
        String areaCode = String.valueOf(
                AreaData.countries.get(AreaData.selectedIndex).getCode()
        );
        DynamicLoader.activityHelper.resetPassword(phone, areaCode, smsCode, password, new SimpleTaskCallBackListener(context) {
            @Override
            public void onSuccess(Bundle result) {
                boolean modified = result.getBoolean("result");
                if (modified) {
                    resetToLogin();
                    ToastUtils.showShort(context, "");
                }
            }
        });
    }

    /**
     * Loads the area list and then refreshes the shown name from the selected index. Failures are
     * ignored, so the name shown in onCreate remains.
     */
    private void refreshAreaList() {
        DynamicLoader.activityHelper.loadAreaList(new SimpleTaskCallBackListener(context) {
            @Override
            public void onSuccess(Bundle result) {
                accountSwitchText.setText(
                        AreaData.countries.get(AreaData.selectedIndex).getName()
                );
            }

            @Override
            public void onFailed(Bundle result) {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Requests an SMS code for the number in input. On success the state decides the next panel:
     * the reset captcha returns to the reset form, and any register state moves to the second
     * step; the countdown that belongs to input is started. A captcha mismatch opens or refreshes
     * the captcha panel instead of showing an error.
     */
    protected void sendSmsCode(TextView input, String captcha, String codeType) {
        final TextView fInput = input;
        String phone = input.getText().toString().trim();
        String areaCode = String.valueOf(
                AreaData.countries.get(AreaData.selectedIndex).getCode()
        );
        DynamicLoader.activityHelper.sendSmsCode(phone, captcha, areaCode, codeType, new SimpleTaskCallBackListener(context) {
            @Override
            public void onSuccess(Bundle result) {
                ToastUtils.showShort(context, "已发送验证码");
                if (currentState == CODE_CAPTCHA_RESET_PWD) {
                    Message msg = new Message();
                    msg.what = MSG_SHOW_RESET_PWD;
                    uiHandler.sendMessage(msg);
                }
                if (currentState == STATE_REGISTER ||
                        currentState == CODE_CAPTCHA_SUBMIT ||
                        currentState == CODE_CAPTCHA_PHONE) {
                    Message msg = new Message();
                    msg.what = MSG_SHOW_REGISTER_SUBMIT;
                    uiHandler.sendMessage(msg);
                }
                // Compares by identity to tell the reset field from the register field, so only
                // that form's countdown starts.
                if (fInput == smsPhoneEdit)
                    smsTimer.start();
                else if (fInput == registerAccountEdit)
                    countdownTimer.start();
            }

            @Override
            public void onFailed(Bundle result) {
                int code = result.getInt("e_code");
                String message = result.getString("message");
                if (code == ObraTixExceptionCode.E_CAPTCHA_IS_NOT_MATCH) {
                    if (captchaPending) {
                        ToastUtils.showShort(context, message);
                        captchaPending = false;
                    }
                    Message msg = new Message();
                    msg.what = MSG_SHOW_CAPTCHA;
                    uiHandler.sendMessage(msg);
                    return;
                }
                ToastUtils.showShort(context, message);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Re-enables the two phone-form send buttons after every request, success or not,
                // on the main thread.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        countdownBtn.setClickable(true);
                        sendCodeBtn.setClickable(true);
                    }
                });
            }
        });
    }

    /**
     * Registers by phone with area code, extra info, SMS code and password; an empty info field
     * stops before any request. On success the new uid is cached with the username, and a success
     * is reported, then the flow moves to real-name, back to the pre-filled login form, or returns
     * result "1". A failure is reported with its code.
     */
    private void submitRegister() {
        String phone = registerAccountEdit.getText().toString();
        String areaCode = String.valueOf(
                AreaData.countries.get(AreaData.selectedIndex).getCode()
        );
        String info = registerInfoEdit.getText().toString();
        String smsCode = codeEdit.getText().toString();
        if (info.trim().length() == 0) {
            ToastUtils.showShort(context, "");
            return;
        }
        currentUsername = registerAccountEdit.getText().toString();
        currentPassword = registerPasswordEdit.getText().toString();
        currentUser.username = currentUsername;
        currentUser.password = currentPassword;
        DynamicLoader.activityHelper.registerByPhone(phone, areaCode, info, smsCode, currentPassword, new SimpleTaskCallBackListener(context) {
            @Override
            public void onSuccess(Bundle result) {
                // The new uid comes from the "request" key and is parsed as an int, so a
                // non-numeric value throws NumberFormatException. Only uid and username are
                // cached, with no token.
                String uid = result.getString("request");
                UserParcelable user = new UserParcelable();
                user.uid = Integer.parseInt(uid);
                user.username = currentUsername;
                userStore.saveUser(user);
                reporter = new CollectApi(context,
                        com.obratix.android.model.SdkConfig.serverId,
                        com.obratix.android.model.SdkConfig.merchantId,
                        com.obratix.android.model.SdkConfig.appId,
                        uid,
                        com.obratix.android.model.SdkConfig.platform,
                        com.obratix.android.model.SdkConfig.sdkVersion,
                        com.obratix.android.model.SdkConfig.channel,
                        com.obratix.android.model.SdkConfig.deviceId
                );
                reporter.reportRegister(0, currentUsername, 0);
                if (SdkConfig.getInstance().isRealnameEnabled()) {
                    showAuthSubmit();
                } else if (pageMode == 0) {
                    accountEdit.setText(currentUsername);
                    passwordEdit.setText(currentPassword);
                    resetToLogin();
                } else
                    finishWithResultOne();
            }

            @Override
            public void onFailed(Bundle result) {
                super.onFailed(result);
                int code = result.getInt("e_code");
                reporter = new CollectApi(context,
                        com.obratix.android.model.SdkConfig.serverId,
                        com.obratix.android.model.SdkConfig.merchantId,
                        com.obratix.android.model.SdkConfig.appId,
                        "",
                        com.obratix.android.model.SdkConfig.platform,
                        com.obratix.android.model.SdkConfig.sdkVersion,
                        com.obratix.android.model.SdkConfig.channel,
                        com.obratix.android.model.SdkConfig.deviceId
                );
                reporter.reportRegister(1, currentUsername, code);
            }
        });
    }

    /**
     * The success answer for register mode. "result" is the string "1" here, while failure answers
     * use the number -1.
     */
    private void finishWithResultOne() {
        JSONObject data = new JSONObject();
        try {
            data.put("result", "1");
        } catch (JSONException e) {
            LogUtils.printExceptionStackTrace(e);
        }
        finishWithResult(data);
    }

    /**
     * Registers by username with the given captcha, empty on the first try. On success the uid
     * from the "result" key is cached and the done panel is shown. A captcha mismatch reopens or
     * refreshes the captcha panel; other errors are toasted. Both outcomes are reported.
     */
    private void submitRegisterCaptcha(String captcha) {
        currentUsername = regAccountEdit.getText().toString();
        currentPassword = regPasswordEdit.getText().toString();
        currentUser.username = currentUsername;
        currentUser.password = currentPassword;

        DynamicLoader.activityHelper.registerByName(currentUsername, captcha, currentPassword, new SimpleTaskCallBackListener(context) {
            @Override
            public void onSuccess(Bundle result) {
                String uid = result.getString("result");
                UserParcelable user = new UserParcelable();
                user.uid = Integer.parseInt(uid);
                user.username = currentUsername;
                userStore.saveUser(user);
                reporter = new CollectApi(context,
                        com.obratix.android.model.SdkConfig.serverId,
                        com.obratix.android.model.SdkConfig.merchantId,
                        com.obratix.android.model.SdkConfig.appId,
                        uid,
                        com.obratix.android.model.SdkConfig.platform,
                        com.obratix.android.model.SdkConfig.sdkVersion,
                        com.obratix.android.model.SdkConfig.channel,
                        com.obratix.android.model.SdkConfig.deviceId
                );
                reporter.reportRegister(0, currentUsername, 0);
                showRegisterSuccess();
            }

            @Override
            public void onFailed(Bundle result) {
                int code = result.getInt("e_code");
                String message = result.getString("message");
                reporter = new CollectApi(context,
                        com.obratix.android.model.SdkConfig.serverId,
                        com.obratix.android.model.SdkConfig.merchantId,
                        com.obratix.android.model.SdkConfig.appId,
                        "",
                        com.obratix.android.model.SdkConfig.platform,
                        com.obratix.android.model.SdkConfig.sdkVersion,
                        com.obratix.android.model.SdkConfig.channel,
                        com.obratix.android.model.SdkConfig.deviceId
                );
                reporter.reportRegister(1, currentUsername, code);
                if (code == ObraTixExceptionCode.E_CAPTCHA_IS_NOT_MATCH) {
                    // The error toast also needs the captcha panel to be visible, so a mismatch
                    // from the plain form only opens the panel.
                    if (captchaPending && captchaView.getVisibility() == View.VISIBLE) {
                        ToastUtils.showShort(context, message);
                        captchaPending = false;
                    }
                    Message msg = new Message();
                    msg.what = MSG_SHOW_CAPTCHA;
                    uiHandler.sendMessage(msg);
                    return;
                }
                ToastUtils.showShort(context, message);
            }
        });
    }

    /**
     * Shows the done panel after username registration with no back or close, and onBackPressed
     * ignores STATE_REGISTER_DONE, so its confirm button is the only way on.
     */
    private void showRegisterSuccess() {
        titleText.setText("");
        registerDoneView.setVisibility(View.VISIBLE);
        backBtn.setVisibility(View.INVISIBLE);
        closeBtn.setVisibility(View.GONE);
        animIn = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixToLeft);
        animOut = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixFromRight);
        if (currentState == STATE_UNAME_REGISTER)
            unameRegisterView.setAnimation(animIn);
        else if (currentState == CODE_CAPTCHA_REG)
            captchaView.setAnimation(animIn);
        registerDoneView.setAnimation(animOut);
        animIn.start();
        animOut.start();
        unameRegisterView.setVisibility(View.GONE);
        captchaView.setVisibility(View.GONE);
        currentState = STATE_REGISTER_DONE;
    }

    /**
     * Logs in with the typed credentials plus a uid and token: by default from currentUser,
     * replaced by the cached record for this username if one exists. A paid-download block shows
     * the tip; an inactive account opens activation; otherwise the user is saved through the
     * provider and onUserAuthSuccess continues with history saving on.
     */
    private void loginAccount() {
        currentUsername = accountEdit.getText().toString();
        currentPassword = passwordEdit.getText().toString();
        String token = currentUser.access_token;
        String uid = String.valueOf(currentUser.uid);
        currentUser.username = currentUsername;
        currentUser.password = currentPassword;
        if (!TextUtils.isEmpty(currentUsername)) {
            UserParcelable user = (UserParcelable) userinfoCache.mUserinfoList.get(currentUsername);
            if (user != null) {
                token = user.access_token;
                uid = String.valueOf(user.uid);
            }
        }
        DynamicLoader.activityHelper.login(currentUsername, currentPassword, uid, token, new SimpleTaskCallBackListener(context) {
            @Override
            public void onSuccess(Bundle result) {
                ObraTixAuth info = (ObraTixAuth) result.getParcelable("auth");
                if (info == null)
                    return;
                currentAuth = info;
                if (FormHelper.isPaidDownloadBlocked(
                        info.h5_paid_download,
                        info.h5_paid_download_sameSign
                )) {
                    showPaidTip();
                } else {
                    if (!info.mActivate) {
                        currentAuth = info;
                        Message msg = new Message();
                        msg.what = STATE_ACTIVATE;
                        uiHandler.sendMessage(msg);
                        return;
                    }
                    DynamicLoader.providerHelper.saveAccountUser(currentUser, info);
                    onUserAuthSuccess(info, true);
                }
            }

            @Override
            public void onFailed(Bundle result) {
                // A "not activeable" code opens the activation panel instead of an error; any
                // other failure is toasted and reported.
                int code = result.getInt("e_code", -1);
                String message = result.getString("message");
                if (code == ObraTixExceptionCode.E_GAME_NOT_ACTIVEABLE) {
                    Message msg = new Message();
                    msg.what = STATE_ACTIVATE;
                    uiHandler.sendMessage(msg);
                    return;
                }
                ToastUtils.showShort(context, message);
                reporter = new CollectApi(context,
                        com.obratix.android.model.SdkConfig.serverId,
                        com.obratix.android.model.SdkConfig.merchantId,
                        com.obratix.android.model.SdkConfig.appId,
                        "",
                        com.obratix.android.model.SdkConfig.platform,
                        com.obratix.android.model.SdkConfig.sdkVersion,
                        com.obratix.android.model.SdkConfig.channel,
                        com.obratix.android.model.SdkConfig.deviceId
                );
                reporter.reportLogin(1, currentUsername, code);
            }
        });
    }

    /**
     * Replaces the login or one-click panel with the paid-download tip and hides both back and
     * close. Only the tip's confirm, with result -2, leaves it.
     */
    private void showPaidTip() {
        titleText.setText("");
        paidTipView.setVisibility(View.VISIBLE);
        animIn = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixFromLeft);
        animOut = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.obratixToRight);
        paidTipView.setAnimation(animIn);
        if (currentState == STATE_IDLE)
            loginFormView.setAnimation(animOut);
        else if (currentState == STATE_ONE_CLICK)
            oneClickFormView.setAnimation(animOut);
        oneClickFormView.setVisibility(View.GONE);
        loginFormView.setVisibility(View.GONE);
        backBtn.setVisibility(View.GONE);
        closeBtn.setVisibility(View.GONE);
    }

    // 提交激活码，并按登录方式继续登录
    private void activateAccount(final int checkType) {
        // Sends the activation code with the access key of currentAuth, so a login path must have
        // set currentAuth first. Only the activate flag is copied from the reply, and checkType
        // picks how login resumes. A null auth in the reply stops silently.
        String accessKey = currentAuth.mAccessKey;
        String code = activateCodeEdit.getText().toString();
        DynamicLoader.activityHelper.activate(accessKey, code, new SimpleTaskCallBackListener(context) {
            @Override
            public void onSuccess(Bundle result) {
                ObraTixAuth info = (ObraTixAuth) result.getParcelable("auth");
                if (info != null) {
                    currentAuth.mActivate = info.mActivate;
                    if (checkType == REQ_LOGIN) {
                        // 已有账号登陆
                        onUserAuthSuccess(currentAuth, true);
                        DynamicLoader.providerHelper.saveAccountUser(currentUser, currentAuth);
                    } else if (checkType == REQ_TOURIST_LOGIN) {
                        onTouristAuthSuccess(currentAuth);
                    } else if (checkType == REQ_CACHED_TOURIST_LOGIN) {
                        completeTouristLogin(touristUser, currentAuth);
                    }
                }
            }
        });
    }

    /**
     * 调用bilibili SSO登录
     */
    private void launchBiliLogin() {
        // Targets a fixed package and activity with the authorize action and passes this app's
        // package name. If no such activity exists, ActivityNotFoundException is caught and the
        // login form is shown.
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("tv.danmaku.bili",
                "tv.danmaku.bili.activities.login.SSOActivity"));
        intent.putExtra("package_name", getPackageName());
        intent.setAction("tv.danmaku.bili.action.AUTHORIZE");
        try {
            startActivityForResult(intent, REQUEST_BILI_LOGIN);
        } catch (ActivityNotFoundException e) {
            LogUtils.printExceptionStackTrace(e);
            resetToLogin();
        }
    }

    /**
     * Restores the cached account without the form. It logs out any tourist, refreshes the token
     * when the status is refreshable, expired or unknown, and otherwise only fetches user info.
     * Cached info stands in on rate-limit errors, and on network errors when no refresh was
     * needed. Success completes login and opens the welcome screen; failure returns to the login
     * form.
     */
    private void loginSavedUser() {
        DynamicLoader.utils.loginoutTourist(context);
        boolean refresh = true;
        // Only STATUS_VALID skips the refresh: refreshable and expired set it explicitly, and any
        // other value leaves the default true.
        int expires = DynamicLoader.utils.checkLoginedStatus(context);
        if (expires != SdkUtils.STATUS_REFRESHABLE && expires != SdkUtils.STATUS_EXPIRED) {
            if (expires == SdkUtils.STATUS_VALID)
                refresh = false;
        } else
            refresh = true;
        final boolean needsRefresh = refresh;
        // Collects fixed tags describing the path taken (expiry, then failure or success). It is
        // sent as extra data with the login report.
        final StringBuffer logBuffer = new StringBuffer();
        if (needsRefresh) {
            logBuffer.append("expires");
            logBuffer.append("_91002");
            if (expires == SdkUtils.STATUS_EXPIRED)
                logBuffer.append("_91004");
            else if (expires == SdkUtils.STATUS_REFRESHABLE)
                logBuffer.append("_91003");
        }

        currentUser = new UserCache(context).getUser();
        new AsyncTask<UserParcelable, String, ObraTixAuth>() {
            String errorMessage;
            int errorCode;

            // Refresh path: new token, then info fetched with the new key and merged, with the
            // activate flag taken from the info call. Any exception not caught here ends the task
            // with an error.
            @Override
            protected ObraTixAuth doInBackground(UserParcelable... users) {
                try {
                    UserParcelable user = users[0];
                    if (needsRefresh) {
                        ObraTixAuth info = DynamicLoader.authApi.refreshToken(context, user.access_token);
                        ObraTixAuth detail = DynamicLoader.authApi.getMyInfo(context, info.mAccessKey);
                        info.mergeMyInfo(detail);
                        info.mActivate = detail.mActivate;
                        return info;
                    }
                    return DynamicLoader.authApi.getMyInfo(context, user.access_token);
                } catch (ObraTixExceptionCode e) {
                    LogUtils.printExceptionStackTrace(e);
                    errorCode = e.mCode;
                    errorMessage = e.getErrorMessage();
                    // A "not logged in" reply clears the cached token so the next launch falls
                    // back to the form, reports the failure, and returns null.
                    if (errorCode == ObraTixExceptionCode.E_ACCOUNT_IS_NOT_LOGIN) {
                        UserParcelable user = userStore.getUser();
                        user.access_token = null;
                        userStore.saveUser(user);
                        logBuffer.append("_91005").append("_91008");
                        new CollectApi(context).reportLoginWithExtra(1, currentUser.username, errorCode, logBuffer.toString());
                    } else if (errorCode == ObraTixExceptionCode.E_CODE_FUSE ||
                            errorCode == ObraTixExceptionCode.E_CODE_LIMIT_FLOW) {
                        currentUser = userStore.getUser();
                        return ObraTixAuth.mergeMyUserinfoCache(currentUser);
                    }
                } catch (HttpException | IOException e) {
                    // Without a needed refresh, a network failure still logs in from cache: old
                    // refresh threads are cancelled and a TokenRefreshTask retries in the
                    // background. If a refresh was needed, null is returned and the form is shown.
                    if (!needsRefresh) {
                        currentUser = userStore.getUser();
                        stopCacheThreads();
                        userCacheThread = new TokenRefreshTask(context, currentUser);
                        userCacheThread.start();
                        return ObraTixAuth.mergeMyUserinfoCache(currentUser);
                    }
                }
                return null;
            }

            protected void showProgress(String... values) {
                if (values == null)
                    return;
                ToastUtils.showLong(context, values[0]);
            }

            // Runs on the main thread. Null returns to the form with the error message. Otherwise
            // the refreshed tokens, if any, and profile go into currentUser; an inactive account
            // opens activation; an active one completes login, saves to the provider and opens the
            // welcome screen.
            protected void onAuthResult(ObraTixAuth result) {
                DialogUtils.dismissProgressDialog();
                if (result == null) {
                    ToastUtils.showShort(context, "" + errorMessage);
                    resetToLogin();
                    reporter = new CollectApi(context, "");
                    reporter.reportLogin(1, currentUsername, errorCode);
                } else if (needsRefresh) {
                    logBuffer.append("_91006");
                    new CollectApi(context).reportLoginWithExtra(0, currentUser.username, 0, logBuffer.toString());
                    currentUser.access_token = result.mAccessKey;
                    currentUser.expire_in = Long.valueOf(result.mExpires);
                    currentUser.long_expire_in = Long.valueOf(result.mLongExpires);
                    currentUser.nickname = result.mUName;
                    currentUser.avatar = result.mAvatar;
                    currentUser.s_avatar = result.mBig_Avatar;
                    currentAuth = result;
                    if (!currentAuth.mActivate) {
                        Message msg = new Message();
                        msg.what = STATE_ACTIVATE;
                        uiHandler.sendMessage(msg);
                        return;
                    }
                    completeUserLogin(currentUser, result);
                    DynamicLoader.providerHelper.saveTouristUser(currentUser, result);
                    notifyLoginSuccess();
                } else {
                    currentUser.nickname = result.mUName;
                    currentUser.avatar = result.mAvatar;
                    currentUser.s_avatar = result.mBig_Avatar;
                    currentAuth = result;
                    if (!currentAuth.mActivate) {
                        Message msg = new Message();
                        msg.what = STATE_ACTIVATE;
                        currentAuth.mExpires = String.valueOf(currentUser.expire_in);
                        uiHandler.sendMessage(msg);
                        return;
                    }
                    completeUserLogin(currentUser, result);
                    DynamicLoader.providerHelper.saveTouristUser(currentUser, result);
                    notifyLoginSuccess();
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
                showProgress(values);
            }

            @Override
            protected void onPostExecute(ObraTixAuth result) {
                onAuthResult(result);
            }
        }.execute(currentUser);
    }

    /**
     * Claims the coupon with the current auth. On success an account login continues through
     * continueAfterCoupon and a tourist goes to the tourist page; a failed claim leaves the coupon
     * panel shown.
     */
    private void claimCoupon(final int checkType) {
        DynamicLoader.activityHelper.receiveCoupon(currentAuth, new SimpleTaskCallBackListener(context) {
            @Override
            public void onSuccess(Bundle result) {
                if (checkType == REQ_LOGIN)
                    continueAfterCoupon();
                else if (checkType == REQ_TOURIST_LOGIN)
                    openTouristPage();
            }
        });
    }

    // 优惠券领取或返回后：继续账号登录、进入游客页，或交回待返回的结果
    private void continueAfterCoupon() {
        // The account flag is checked before the tourist flag, and pendingResultJson is used only
        // when neither is set.
        if (couponAfterUserLogin)
            finishUserLogin(currentAuth, !TextUtils.isEmpty(currentUsername));
        else if (couponAfterTouristLogin)
            openTouristPage();
        else
            finishWithResult(pendingResultJson);
    }

    /**
     * Restores the cached tourist the same way loginSavedUser restores an account, and also
     * fetches the coupon (type 1) on every path that reaches the server. An inactive tourist goes
     * to STATE_INACTIVE, so the activation button resumes through completeTouristLogin.
     */
    private void loginSavedTourist() {
        boolean refresh = true;
        int expires = DynamicLoader.utils.checkTouristLoginedStatus(context);
        if (expires != SdkUtils.STATUS_REFRESHABLE && expires != SdkUtils.STATUS_EXPIRED) {
            if (expires == SdkUtils.STATUS_VALID)
                refresh = false;
        } else
            refresh = true;
        final boolean needsRefresh = refresh;
        final StringBuffer logBuffer = new StringBuffer();
        if (needsRefresh) {
            logBuffer.append("expires");
            logBuffer.append("_91002");
            if (expires == SdkUtils.STATUS_EXPIRED)
                logBuffer.append("_91004");
            else if (expires == SdkUtils.STATUS_REFRESHABLE)
                logBuffer.append("_91003");
        }
        new AsyncTask<TouristUserParceable, String, ObraTixAuth>() {
            String errorMessage;
            int errorCode;

            @Override
            protected ObraTixAuth doInBackground(TouristUserParceable... users) {
                try {
                    TouristUserParceable user = users[0];
                    ObraTixAuth info;
                    if (needsRefresh) {
                        info = DynamicLoader.authApi.refreshToken(context, user.access_token);
                        ObraTixAuth detail = DynamicLoader.authApi.getMyInfo(context, info.mAccessKey);
                        info.mergeMyInfo(detail);
                        info.mActivate = detail.mActivate;
                    } else
                        info = DynamicLoader.authApi.getMyInfo(context, user.access_token);
                    info.mCoupon = DynamicLoader.authApi.getCoupon(context,
                            String.valueOf(user.uid),
                            user.nickname,
                            1
                    );
                    return info;
                } catch (ObraTixExceptionCode e) {
                    LogUtils.printExceptionStackTrace(e);
                    errorCode = e.mCode;
                    errorMessage = e.getErrorMessage();
                    if (errorCode == ObraTixExceptionCode.E_ACCOUNT_IS_NOT_LOGIN) {
                        // A "not logged in" reply clears the whole cached tourist, not just its
                        // token, and reports the failure.
                        touristStore.clearTouristUser();
                        logBuffer.append("_91005");
                        logBuffer.append("_91007");
                        new CollectApi(context).reportLoginWithExtra(1, touristUser.nickname, errorCode, logBuffer.toString());
                    } else if (errorCode == ObraTixExceptionCode.E_CODE_FUSE ||
                            errorCode == ObraTixExceptionCode.E_CODE_LIMIT_FLOW) {
                        touristUser = touristStore.getTouristUser();
                        return ObraTixAuth.mergeTouristUserinfoCacheWithUser(touristUser);
                    }
                } catch (HttpException | IOException e) {
                    if (!needsRefresh) {
                        touristUser = touristStore.getTouristUser();
                        stopCacheThreads();
                        touristCacheThread = new TouristLoginRefreshTask(context, touristUser);
                        touristCacheThread.start();
                        return ObraTixAuth.mergeTouristUserinfoCacheWithUser(touristUser);
                    }
                    errorMessage = "";
                }
                return null;
            }

            protected void showProgress(String... values) {
                if (values == null) {
                    return;
                }
                ToastUtils.showLong(context, values[0]);
            }

            // Unlike the account version, the progress dialog is dismissed in each branch here,
            // because completeTouristLogin dismisses it on the success path.
            protected void onAuthResult(ObraTixAuth result) {
                if (result == null) {
                    DialogUtils.dismissProgressDialog();
                    ToastUtils.showShort(context, "" + errorMessage);
                    resetToLogin();
                    reporter = new CollectApi(context, "");
                    reporter.reportLogin(1, touristUser.nickname, errorCode);
                } else if (needsRefresh) {
                    logBuffer.append("_91006");
                    new CollectApi(context).reportLoginWithExtra(0, touristUser.nickname, 0, logBuffer.toString());
                    touristUser.access_token = result.mAccessKey;
                    touristUser.expire_in = Long.valueOf(result.mExpires);
                    touristUser.long_expire_in = Long.valueOf(result.mLongExpires);
                    touristUser.nickname = result.mUName;
                    touristUser.avatar = result.mAvatar;
                    touristUser.s_avatar = result.mBig_Avatar;
                    touristUser.realname_verified = result.realname_verified;
                    currentAuth = result;
                    if (!currentAuth.mActivate) {
                        DialogUtils.dismissProgressDialog();
                        // STATE_INACTIVE must be set before the activation message is handled,
                        // because showActivateForm reads it to bind the cached-tourist
                        // continuation.
                        currentState = STATE_INACTIVE;
                        Message msg = new Message();
                        msg.what = STATE_ACTIVATE;
                        uiHandler.sendMessage(msg);
                        return;
                    }
                    completeTouristLogin(touristUser, result);
                } else {
                    touristUser.nickname = result.mUName;
                    touristUser.avatar = result.mAvatar;
                    touristUser.s_avatar = result.mBig_Avatar;
                    touristUser.realname_verified = result.realname_verified;
                    currentAuth = result;
                    if (!currentAuth.mActivate) {
                        DialogUtils.dismissProgressDialog();
                        currentState = STATE_INACTIVE;
                        Message msg = new Message();
                        msg.what = STATE_ACTIVATE;
                        uiHandler.sendMessage(msg);
                        return;
                    }
                    completeTouristLogin(touristUser, result);
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
                showProgress(values);
            }

            @Override
            protected void onPostExecute(ObraTixAuth result) {
                onAuthResult(result);
            }
        }.execute(touristUser);
    }

    /**
     * Starts a tourist login. A cached tourist with a token takes the restore path; otherwise a
     * new tourist login is requested with the captcha, empty on the first try. Any account session
     * is logged out first. Success is reported as a registration with no name and continues in
     * onTouristAuthSuccess.
     */
    private void loginTouristWithCode(String captcha) {
        DialogUtils.showProgressDialog(context, null, "数据发送中，请稍候...", true, false);
        touristUser = touristStore.getTouristUser();
        DynamicLoader.utils.loginoutUser(context);
        if (touristUser != null && !TextUtils.isEmpty(touristUser.access_token) && !TextUtils.isEmpty(touristUser.uid + ""))
            loginSavedTourist();
        else {
            new AsyncTask<String, String, ObraTixAuth>() {

                String captchaCode;

                @Override
                protected ObraTixAuth doInBackground(String... codes) {
                    this.captchaCode = codes[0];
                    try {
                        ObraTixAuth info = DynamicLoader.authApi.touristLogin(context, this.captchaCode);
                        currentAuth = info;
                        // An inactive tourist is marked STATE_TOURIST before the activation
                        // message, so the activation button resumes as a new tourist login; null
                        // is returned so onAuthResult does nothing more.
                        if (info.mActivate)
                            return info;
                        currentState = STATE_TOURIST;
                        Message msg = new Message();
                        msg.what = STATE_ACTIVATE;
                        uiHandler.sendMessage(msg);
                        return null;
                    } catch (ObraTixExceptionCode e) {
                        LogUtils.printExceptionStackTrace(e);
                        int code = e.mCode;
                        final String message = e.getErrorMessage();
                        // A mismatch opens or refreshes the captcha panel. The toast goes through
                        // runOnUiThread because this runs on the background thread. Other errors
                        // are reported and published as a progress toast.
                        if (e.mCode == ObraTixExceptionCode.E_CAPTCHA_IS_NOT_MATCH) {
                            if (captchaPending) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.showShort(context, message);
                                    }
                                });
                                captchaPending = false;
                            }
                            Message msg = new Message();
                            msg.what = MSG_SHOW_CAPTCHA;
                            uiHandler.sendMessage(msg);
                            return null;
                        }
                        reporter = new CollectApi(context, "");
                        reporter.reportRegister(1, "", code);
                        publishProgress(new String[]{"" + message});
                        return null;
                    }
                }

                protected void showProgress(String... values) {
                    if (values == null)
                        return;
                    ToastUtils.showLong(context, values[0]);
                }

                protected void onAuthResult(ObraTixAuth result) {
                    DialogUtils.dismissProgressDialog();
                    if (result != null) {
                        reporter = new CollectApi(context, "");
                        reporter.reportRegister(0, "", 0);
                        currentAuth = result;
                        onTouristAuthSuccess(currentAuth);
                    }
                }

                @Override
                protected void onProgressUpdate(String... values) {
                    showProgress(values);
                }

                @Override
                protected void onPostExecute(ObraTixAuth result) {
                    onAuthResult(result);
                }
            }.execute(captcha);
        }
    }

    /**
     * Opens the welcome screen for the caller's pid. This activity stays open, and
     * onActivityResult handles replies carrying WelcomeActivity result codes under request code
     * 1001.
     */
    private void notifyLoginSuccess() {
        DialogUtils.dismissProgressDialog();
        new ActivityLauncher((Activity) context).startWelcome(callingPid);
    }

    /**
     * Opens the tourist screen and finishes this activity without storing a result or notifying
     * the pid lock.
     */
    private void openTouristPage() {
        new ActivityLauncher((Activity) context).startTouristLogin(callingPid);
        finish();
    }

    /**
     * Updates the provider record and reports the login. A coupon in the result is shown;
     * otherwise nothing more happens here and the caller continues.
     */
    private void completeUserLogin(UserParcelable user, ObraTixAuth result) {
        DialogUtils.dismissProgressDialog();
        if (user == null) return;
        DynamicLoader.providerHelper.updateUserInfo(user, result);
        reporter = new CollectApi(context, String.valueOf(user.uid));
        reporter.reportLogin(0, user.nickname, 0);
        if (result != null && result.mCoupon != null) {
            showCoupon(result.mCoupon);
            return;
        }
    }

    /**
     * Saves the login user and reports it, naming it by the typed username or the server's name
     * when none was typed, as in SSO. A coupon sets couponAfterUserLogin and waits on the coupon
     * panel; otherwise finishUserLogin runs now.
     */
    private void onUserAuthSuccess(ObraTixAuth result, boolean saveAccount) {
        DialogUtils.dismissProgressDialog();
        if (result == null)
            return;
        currentAuth = result;
        DynamicLoader.providerHelper.saveLoginUser(currentAuth, currentUsername, currentPassword);
        String userId = currentAuth.mMid;
        String nickname = !TextUtils.isEmpty(currentUsername) ? currentUsername : currentAuth.mUName;
        reporter = new CollectApi(context, userId);
        reporter.reportLogin(0, nickname, 0);
        if (result.mCoupon != null) {
            couponAfterUserLogin = true;
            showCoupon(result.mCoupon);
            return;
        }
        finishUserLogin(result, saveAccount);
    }

    /**
     * Hides the coupon panel, updates the login history, then continues with real-name binding if
     * login requires it and the user is unverified, else with the license screen if signing is
     * required and not yet agreed, else returns the account result.
     */
    private void finishUserLogin(ObraTixAuth result, boolean saveAccount) {
        couponView.setVisibility(View.GONE);
        UNamePwdMap info = unamePwdStore.getUnamePwdMap();
        // The password is stored only when the remember box is ticked or was never looked up;
        // otherwise the empty string keeps the name without its password. When saveAccount is
        // false, as in SSO, the map is saved unchanged.
        if (saveAccount)
            info.mUNamepwdMap.put(currentUsername, rememberPasswordCheck == null || rememberPasswordCheck.isChecked() ? currentPassword : "");
        unamePwdStore.saveUnamePwdMap(info);
        ToastUtils.showLong(context, currentAuth.mUName + "");
        AgreementStore storage = new AgreementStore(context);
        // Creates a "not agreed" record for a uid seen for the first time, so isAgreed below has
        // an entry to read.
        if (!storage.hasAgreeRecord(result.mMid)) {
            storage.setAgreed(currentAuth.mMid, false);
        }

        if (SdkConfig.getInstance().isLoginRealnameEnabled() &&
                result.realname_verified == LOGIN_AUTH_NOT_VERIFIED)
            showLoginAuthSubmit(AUTH_TYPE_LOGIN);
        else if (SdkConfig.getInstance().isAgreementSigned() &&
                !storage.isAgreed(currentAuth.mMid)) {
            Intent intent = new Intent(context, LicenseAgreementActivity.class);
            intent.putExtra("IN_TYPE", "IN_TYPE_USER_LOGIN");
            intent.putExtra("UID", currentAuth.mMid);
            startActivityForResult(intent, REQUEST_LICENSE);
        } else
            finishWithUserResult();
    }

    /**
     * Builds the success answer from the cached user, not from the auth reply. A missing nickname
     * falls back to the uid string, and the same value fills both "username" and "nickname".
     */
    private void finishWithUserResult() {
        JSONObject data = new JSONObject();
        currentUser = new UserCache(context).getUser();
        String success = "1";
        String uid = String.valueOf(currentUser.uid);
        String nickname = !TextUtils.isEmpty(currentUser.nickname) ? currentUser.nickname : uid;
        try {
            data.put("result", success);
            data.put("uid", uid);
            data.put("username", nickname);
            data.put("nickname", nickname);
            data.put("access_token", currentUser.access_token);
            data.put("expire_times", currentUser.expire_in);
            data.put("refresh_token", currentUser.refresh_token);
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
        }
        finishWithResult(data);
    }

    /**
     * Pre-fills the login form from the cached user and switches the password field to masking. A
     * missing cache or field causes an exception that is logged, leaving the fields as they were.
     */
    private void restoreLastAccount() {
        if (userStore == null) {
            userStore = new UserCache(context);
        }
        try {
            UserParcelable user = userStore.getUser();
            currentUsername = user.username;
            if (!TextUtils.isEmpty(currentUsername)) {
                accountEdit.setText(currentUsername);
            }
            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            if (!TextUtils.isEmpty(user.original_password)) {
                currentPassword = user.original_password;
                passwordEdit.setText(currentPassword);
            }
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
        }
    }

    /**
     * Copies the tokens from user into the cached tourist record, stamps server time and the login
     * flag, takes name and avatars from result with the uid as fallback name, and saves. A coupon
     * sets couponAfterTouristLogin and waits; otherwise the tourist page opens.
     */
    private void completeTouristLogin(TouristUserParceable user, ObraTixAuth result) {
        DynamicLoader.utils.loginoutUser(context);
        DialogUtils.dismissProgressDialog();
        if (user == null) {
            return;
        }
        TouristUserParceable cachedUser = touristStore.getTouristUser();
        cachedUser.access_token = user.access_token;
        cachedUser.refresh_token = user.refresh_token;
        cachedUser.expire_in = user.expire_in;
        cachedUser.long_expire_in = user.long_expire_in;
        cachedUser.last_login_time = SdkConfig.getCurrentServerTime();
        cachedUser.is_login = true;
        cachedUser.realname_verified = result.realname_verified;
        if (result != null) {
            cachedUser.nickname = !TextUtils.isEmpty(result.mUName) ? result.mUName : user.uid + "";
            cachedUser.avatar = result.mAvatar;
            cachedUser.s_avatar = result.mBig_Avatar;
        }
        touristStore.saveTouristUser(cachedUser);
        String userId = String.valueOf(user.uid);
        reporter = new CollectApi(context, userId);
        reporter.reportLogin(0, user.nickname, 0);
        if (result != null && result.mCoupon != null) {
            couponAfterTouristLogin = true;
            showCoupon(result.mCoupon);
            return;
        }
        openTouristPage();
    }

    /**
     * Saves a fresh tourist record from the auth reply, creates an agreement record for a new uid,
     * then opens the license screen when signing is required and not yet agreed, else returns the
     * tourist result.
     */
    private void onTouristAuthSuccess(ObraTixAuth result) {
        DynamicLoader.utils.loginoutUser(context);
        DialogUtils.dismissProgressDialog();
        currentAuth = result;
        saveTouristInfoWithAuth(currentAuth);
        ToastUtils.showLong(context, "" + currentAuth.mUName + "");
        AgreementStore storage = new AgreementStore(context);
        if (!storage.hasAgreeRecord(result.mMid))
            storage.setAgreed(currentAuth.mMid, false);
        if (SdkConfig.getInstance().isAgreementSigned() &&
                !storage.isAgreed(currentAuth.mMid)) {
            Intent intent = new Intent(context, LicenseAgreementActivity.class);
            intent.putExtra("IN_TYPE", "IN_TYPE_TOUR_LOGIN");
            intent.putExtra("UID", result.mMid);
            startActivityForResult(intent, REQUEST_LICENSE);
        } else
            finishWithTouristResult();
    }

    /**
     * Builds the tourist success answer from currentAuth, with the uid as fallback name, and keeps
     * it in pendingResultJson. If a coupon is attached, the coupon panel is shown and the answer
     * waits there; otherwise it is returned now.
     */
    private void finishWithTouristResult() {
        JSONObject data = new JSONObject();
        String success = "1";
        String userId = currentAuth.mMid;
        String token = currentAuth.mAccessKey;
        String expires = currentAuth.mExpires;
        String refresh = currentAuth.mAccessKey;
        String nickname = !TextUtils.isEmpty(currentAuth.mUName) ? currentAuth.mUName : userId;
        String username = !TextUtils.isEmpty(currentAuth.mUName) ? currentAuth.mUName : nickname;
        try {
            data.put("result", success);
            data.put("uid", userId);
            data.put("username", username);
            data.put("nickname", nickname);
            data.put("access_token", token);
            data.put("expire_times", expires);
            data.put("refresh_token", refresh);
            pendingResultJson = data;
        } catch (JSONException e) {
            LogUtils.printExceptionStackTrace(e);
        }
        reporter = new CollectApi(context, userId);
        reporter.reportLogin(0, username, 0);
        if (currentAuth.mCoupon != null) {
            showCoupon(currentAuth.mCoupon);
            return;
        }
        finishWithResult(data);

    }

    /**
     * Builds a new cached tourist record from an auth reply. mMid and the expiry strings are
     * parsed with Integer.valueOf and Long.valueOf, so non-numeric values throw
     * NumberFormatException.
     */
    public void saveTouristInfoWithAuth(ObraTixAuth tourist) {
        TouristUserParceable user = new TouristUserParceable();
        user.uid = Integer.valueOf(tourist.mMid);
        if (tourist.mUName != null)
            user.nickname = tourist.mUName;
        user.access_token = tourist.mAccessKey;
        user.refresh_token = tourist.mAccessKey;
        user.expire_in = Long.valueOf(tourist.mExpires);
        user.long_expire_in = Long.valueOf(tourist.mLongExpires);
        user.avatar = tourist.mAvatar;
        user.s_avatar = tourist.mBig_Avatar;
        user.last_login_time = SdkConfig.getCurrentServerTime();
        user.realname_verified = tourist.realname_verified;
        user.is_login = true;
        touristStore.saveTouristUser(user);
    }

    /**
     * Handles three request codes in separate if blocks: the external sign-on reply, the welcome
     * screen reply (1001), and the license screen reply.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_BILI_LOGIN) {
            DialogUtils.showProgressDialog(context, null, "数据发送中，请稍候...", true, false);
            // Cancelling the sign-on or getting no access_key returns to the login form. On any
            // other result code, data and its extras must be present, since both are dereferenced.
            if (resultCode == RESULT_CANCELED) {
                resetToLogin();
                DialogUtils.dismissProgressDialog();
                ToastUtils.showLong(context, "");
                return;
            }
            String accessKey = data.getExtras().getString("access_key");
            if (accessKey == null) {
                resetToLogin();
                DialogUtils.dismissProgressDialog();
                ToastUtils.showLong(context, "");
                return;
            }
            DynamicLoader.utils.loginoutTourist(context);
            currentUser.access_token = accessKey;
            // Exchanges the external access key for an auth in the background. Errors are
            // published as toasts and reported, and null ends the attempt with the current panel
            // left as is.
            new AsyncTask<UserParcelable, String, ObraTixAuth>() {
                @Override
                protected ObraTixAuth doInBackground(UserParcelable... users) {
                    try {
                        UserParcelable user = users[0];
                        ObraTixAuth info = DynamicLoader.authApi.ssoLogin(context, user.access_token);
                        currentAuth = info;
                        return info;
                    } catch (ObraTixExceptionCode e) {
                        LogUtils.printExceptionStackTrace(e);
                        String message = e.getErrorMessage();
                        publishProgress(new String[]{"" + message});
                        reporter = new CollectApi(context, "");
                        reporter.reportLogin(1, currentUser.access_token, e.mCode);
                    } catch (HttpException | IOException e) {
                        publishProgress(new String[]{""});
                        reporter = new CollectApi(context, "");
                        reporter.reportLogin(1, currentUser.access_token, -1);
                    }
                    return null;
                }

                protected void showProgress(String... values) {
                    if (values == null) {
                        return;
                    }
                    ToastUtils.showLong(context, values[0]);
                }

                protected void onAuthResult(ObraTixAuth result) {
                    DialogUtils.dismissProgressDialog();
                    if (result == null) {
                        return;
                    }
                    // The same checks as loginAccount: paid-download tip, then activation. Empty
                    // credentials make onUserAuthSuccess name the user by the server name, and
                    // saveAccount false keeps the login history unchanged.
                    if (FormHelper.isPaidDownloadBlocked(result.h5_paid_download, result.h5_paid_download_sameSign)) {
                        showPaidTip();
                    } else {
                        if (!result.mActivate) {
                            Message msg = new Message();
                            msg.what = STATE_ACTIVATE;
                            uiHandler.sendMessage(msg);
                            return;
                        }
                        currentUsername = "";
                        currentPassword = "";
                        onUserAuthSuccess(result, false);
                        currentUser.username = currentUsername;
                        DynamicLoader.providerHelper.saveTouristUser(currentUser, result);
                    }
                }

                @Override
                protected void onProgressUpdate(String... values) {
                    showProgress(values);
                }

                @Override
                protected void onPostExecute(ObraTixAuth result) {
                    onAuthResult(result);
                }
            }.execute(currentUser);
        }

        if (requestCode == 1001) {
            // RESULT_CONTINUE and 2002 resume the auto-login; RESULT_SWITCH closes this screen and
            // starts switch user with the "keykey" target; other codes are ignored.
            if (resultCode != WelcomeActivity.RESULT_CONTINUE && resultCode != 2002) {
                if (resultCode == WelcomeActivity.RESULT_SWITCH) {
                    finish();
                    int target = data.getIntExtra("keykey", 0);
                    new ActivityLauncher((Activity) context).startSwitchUser(target, true);
                }
            } else {
                // Kept so finishWithAutoLoginResult knows whether to fill in the account fields.
                lastResultCode = resultCode;
                UserParcelable user = new UserCache(context).getUser();
                AgreementStore storage = new AgreementStore(context);
                if (!storage.hasAgreeRecord(user.uid + ""))
                    storage.setAgreed(user.uid + "", false);
                if (SdkConfig.getInstance().isLoginRealnameEnabled() &&
                        user.realname_verified == LOGIN_AUTH_NOT_VERIFIED) {
                    // The real-name panel opens one second later, posted to the main looper.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showLoginAuthSubmit(AUTH_TYPE_AUTO_LOGIN);
                        }
                    }, 1000L);
                } else if (SdkConfig.getInstance().isAgreementSigned() &&
                        !storage.isAgreed(user.uid + "")) {
                    Intent intent = new Intent(context, LicenseAgreementActivity.class);
                    intent.putExtra("IN_TYPE", "IN_TYPE_USER_AUTO_LOGIN");
                    intent.putExtra("UID", user.uid + "");
                    startActivityForResult(intent, REQUEST_LICENSE);
                } else
                    finishWithAutoLoginResult();
            }
        }
        // Each agree code resumes its matching finisher. Any disagree code logs out both account
        // and tourist and closes with error 6002.
        if (requestCode == REQUEST_LICENSE) {
            if (resultCode == LicenseAgreementActivity.USER_LOGIN_RESULT_AGREE)
                finishWithUserResult();
            else if (resultCode == LicenseAgreementActivity.TOUR_LOGIN_RESULT_AGREE)
                finishWithTouristResult();
            else if (resultCode == LicenseAgreementActivity.USER_AUTO_LOGIN_RESULT_AGREE)
                finishWithAutoLoginResult();
            else if (resultCode == LicenseAgreementActivity.TOUR_LOGIN_RESULT_DISAGREE ||
                    resultCode == LicenseAgreementActivity.USER_LOGIN_RESULT_DISAGREE ||
                    resultCode == LicenseAgreementActivity.USER_AUTO_LOGIN_RESULT_DISAGREE) {
                DynamicLoader.utils.loginoutUser(context);
                DynamicLoader.utils.loginoutTourist(context);
                JSONObject data2 = new JSONObject();
                try {
                    data2.put("result", -1);
                    data2.put("error_msg", ErrorMessages.getErrorMessage(6002));
                    data2.put("error_code", 6002);
                } catch (Exception e) {
                    LogUtils.printExceptionStackTrace(e);
                }
                finishWithResult(data2);
            }
        }
    }

    // 返回绑定账号信息
    private void finishWithAutoLoginResult() {
        // Fills the answer from the cached user only when the welcome reply was RESULT_CONTINUE;
        // any other code returns an empty JSON object.
        JSONObject data = new JSONObject();
        if (lastResultCode == WelcomeActivity.RESULT_CONTINUE) {
            UserParcelable user = new UserCache(context).getUser();
            String success = "1";
            String uid = String.valueOf(user.uid);
            String nickname = !TextUtils.isEmpty(user.nickname) ? user.nickname : uid;
            try {
                data.put("result", success);
                data.put("uid", uid);
                data.put("username", nickname);
                data.put("nickname", nickname);
                data.put("access_token", user.access_token);
                data.put("expire_times", user.expire_in);
                data.put("refresh_token", user.refresh_token);
            } catch (Exception e) {
                LogUtils.printExceptionStackTrace(e);
            }
        }
        finishWithResult(data);
    }

    /**
     * Shows the saved-login dropdown under the account field. It is built once, from the names in
     * the saved map at that moment; later entries added to the map do not appear in this list
     * while the popup exists.
     */
    private void showAccountHistory() {
        if (historyPopup != null && historyPopup.isShowing())
            return;
        if (historyPopup == null) {
            View historyPopupView = getLayoutInflater().inflate(ResourceIds.LayoutRes.obratixUsernameList, null);
            ListView historyList = (ListView) historyPopupView.findViewById(ResourceIds.IdRes.obratixIdUsernameList);
            historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(
                        AdapterView<?> parent, View view, int position, long id) {
                    String username = historyAdapter.mList.get(position);
                    accountEdit.setText(username + "");
                    // Picking a name fills both fields from the saved map; a name saved without
                    // remember-password has the empty string there.
                    String password = (String) unamePwdStore.getUnamePwdMap().mUNamepwdMap.get(username);
                    passwordEdit.setText(password + "");
                    dismissAccountHistory();
                }
            });
            historyAdapter = new UserAutoViewAdapter(context);
            historyAdapter.setDelOnClickListener(new UserAutoViewAdapter.DelOnClickListener() {
                @Override
                public void delOnClick(View v, int position) {
                    // Deleting removes the name from the stored map and from the list, then
                    // redraws. The bounds check skips positions already removed.
                    if (position < historyAdapter.mList.size()) {
                        String username = historyAdapter.mList.get(position);
                        UNamePwdMap info = unamePwdStore.getUnamePwdMap();
                        info.mUNamepwdMap.remove(username);
                        unamePwdStore.saveUnamePwdMap(info);
                        historyAdapter.mList.remove(username);
                        historyAdapter.notifyDataSetChanged();
                        historyPopup.update();
                    }
                }
            });
            historyList.setAdapter(historyAdapter);
            historyNames = new ArrayList<>();
            historyMap = unamePwdStore.getUnamePwdMap().mUNamepwdMap;
            for (String name : (Set<String>) historyMap.keySet()) {
                historyNames.add(name);
            }
            historyAdapter.mList.addAll(historyNames);
            int anchorWidth = accountEdit.getWidth();
            int anchorHeight = rootView.getHeight();
            // Width matches the account field and height is half the root view, for example 1200
            // px gives 600.
            historyPopup = new PopupWindow(historyPopupView, anchorWidth, (int) (anchorHeight * 0.5F));
            historyPopup.setBackgroundDrawable(new ColorDrawable(0));
            historyPopup.setFocusable(true);
            historyPopup.setOutsideTouchable(false);
            // Any dismissal, including by touch or by choosing a name, puts the toggle back to
            // hidden so the next tap opens it again.
            historyPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                public void onDismiss() {
                    switchImg.setStatus(SwitchImg.HIDE);
                }
            });
        }
        historyPopup.update();
        historyPopup.showAsDropDown(accountEdit);
    }

    private void dismissAccountHistory() {
        if (historyPopup != null) historyPopup.dismiss();
    }

    /**
     * Cancels any of the three static background threads. Each must be a UserSyncThread for the
     * cast; the fields stay set after cancel.
     */
    private void stopCacheThreads() {
        if (userCacheThread != null)
            ((UserSyncThread) userCacheThread).cancel();
        if (spareCacheThread != null)
            ((UserSyncThread) spareCacheThread).cancel();
        if (touristCacheThread != null)
            ((UserSyncThread) touristCacheThread).cancel();
    }

    /**
     * Checks in order: real-name blocks with a toast, register-done ignores back, coupon continues
     * the deferred flow, and each sub-panel steps back to the one that opened it. Only then does
     * pageMode decide: login mode returns to login or closes with 6002, one-click mode closes from
     * its panel or steps back, and register mode closes with 6001.
     */
    @Override
    public void onBackPressed() {
        captchaPending = false;
        if (currentState == STATE_REALNAME) {
            ToastUtils.showShort(context, "请先完成实名认证!");
            return;
        }
        if (currentState == STATE_REGISTER_DONE) {
            return;
        }
        if (currentState == STATE_COUPON) {
            continueAfterCoupon();
            return;
        }
        if (currentState == STATE_UNAME_REGISTER) {
            showPhoneRegisterForm();
            return;
        }
        if (currentState == CODE_CAPTCHA_REG) {
            showUnameRegister();
            return;
        }
        if (currentState == CODE_CAPTCHA_LOGIN) {
            resetToLogin();
            return;
        }
        if (currentState == CODE_CAPTCHA_RESET_PWD) {
            showResetPwdForm();
            return;
        }
        if (currentState == STATE_RESET_PWD) {
            resetToLogin();
            return;
        }
        if (currentState == CODE_CAPTCHA_PHONE) {
            showPhoneRegisterForm();
            return;
        }
        if (currentState == CODE_CAPTCHA_SUBMIT) {
            showRegisterSubmit();
            return;
        }
        if (currentState == STATE_REGISTER_SUBMIT) {
            showPhoneRegisterForm();
            return;
        }
        if (pageMode == 0) {
            if (currentState != STATE_IDLE && currentState != STATE_ONE_CLICK) {
                resetToLogin();
            } else {
                JSONObject data = new JSONObject();
                try {
                    data.put("result", -1);
                    data.put("error_msg", ErrorMessages.getErrorMessage(6002));
                    data.put("error_code", 6002);
                } catch (Exception e) {
                    LogUtils.printExceptionStackTrace(e);
                }
                finishWithResult(data);
            }
        } else if (pageMode == STATE_ONE_CLICK) {
            if (currentState == STATE_ONE_CLICK) {
                JSONObject data = new JSONObject();
                try {
                    data.put("result", -1);
                    data.put("error_msg", ErrorMessages.getErrorMessage(6002));
                    data.put("error_code", 6002);
                } catch (Exception e) {
                    LogUtils.printExceptionStackTrace(e);
                }
                finishWithResult(data);
            } else showOneClickForm();
        } else {
            JSONObject data = new JSONObject();
            try {
                data.put("result", -1);
                data.put("error_msg", ErrorMessages.getErrorMessage(6001));
                data.put("error_code", 6001);
            } catch (Exception e) {
                LogUtils.printExceptionStackTrace(e);
            }
            finishWithResult(data);
        }
    }

    /**
     * Stores the answer under the caller's pid before notifying that pid's lock, so a woken waiter
     * finds it. A missing lock makes synchronized throw NullPointerException, which is logged, and
     * the activity finishes in every case.
     */
    protected void finishWithResult(JSONObject response) {
        if (response != null) {
            ActivityLauncher.pidResults.put(this.callingPid, response.toString());
        }
        Integer pid = ActivityLauncher.pidLocks.get(this.callingPid);
        try {
            synchronized (pid) {
                pid.notifyAll();
            }
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
        }
        finish();
    }

    /**
     * Dismisses the progress dialog and history popup, releases the area popup, drops pending
     * handler messages and cancels both countdowns.
     */
    @Override
    protected void onDestroy() {
        DialogUtils.dismissProgressDialog();
        if (historyPopup != null) {
            historyPopup.dismiss();
            historyPopup = null;
        }
        if (accountSwitcher != null)
            accountSwitcher.release();
        if (uiHandler != null)
            uiHandler.removeCallbacksAndMessages(null);
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        if (smsTimer != null) {
            smsTimer.cancel();
            smsTimer = null;
        }
        super.onDestroy();
    }

    /**
     * Send-code click handler shared by the phone and reset forms. It validates the phone field,
     * requests the SMS with the fixed captcha and code type, then disables the given buttons. The
     * phone form's buttons are made clickable again in sendSmsCode's onFinish.
     */
    class Log_Reg_BtnObtion_OnClickListener implements View.OnClickListener {
        private TextView inputView;
        private String captcha;
        private String codeType;
        private CountDownTimer countdown;
        /**
         * Zero or more buttons to lock while the request runs. The reset form passes none.
         */
        private Button[] buttons;

        public Log_Reg_BtnObtion_OnClickListener(TextView inputView, String captcha, String codeType, CountDownTimer countdown, Button... buttons) {
            this.inputView = inputView;
            this.captcha = captcha;
            this.codeType = codeType;
            this.countdown = countdown;
            this.buttons = buttons;
        }

        public void onClick(View v) {
            if (FormHelper.checkPhoneInput(context, inputView)) {
                sendSmsCode(inputView, captcha, codeType);
                for (Button button : buttons) {
                    button.setClickable(false);
                }
            }
        }
    }

}
