/*
 * Maps Android resource names to their integer ids at run time and sorts them by resource type
 * into nested holder classes. One call to init stores the Resources object and package name that
 * every lookup reads. Each holder then resolves all of its fields in one pass, the first time any
 * of its members is used, by calling getIdentifier with the literal name, the holder's type string
 * and the stored package. The JVM initializes the holders separately from the outer class, so init
 * has to run before the first access to any holder, and a later init does not refresh ids a holder
 * has already captured. A name the app does not declare produces 0 at run time rather than a build
 * error.
 */
package com.obratix.android.utils;

import android.content.Context;
import android.content.res.Resources;

/**
 * Has no instance state: the Resources and package name live in static fields shared by the whole
 * process, and every holder reads them during its own static initialization.
 */
public final class ResourceIds {

  /**
   * Every holder's field initializers read this field. It stays null until init runs. A holder
   * initialized while it is null throws NullPointerException inside its static initializer. The
   * JVM reports that as ExceptionInInitializerError, and every later use of that holder then fails
   * with NoClassDefFoundError, even after init has been called.
   */
  private static Resources resources;
  /**
   * Passed as the third argument of every getIdentifier call, so each name is searched only under
   * the package the init context reports rather than under the framework's own resources.
   */
  private static String packageName;

  // Must run before any nested class is touched: their static fields resolve ids on class load.
  public static void init(Context context) {
    // Only the Resources object and the package name are kept, never the Context itself. With a
    // null context this line throws NullPointerException before either field is assigned, so
    // earlier values, if any, stay in place.
    resources = context.getResources();
    // Calling init again replaces both values, but only holders not yet initialized will see them.
    // Holders already loaded keep the ids they resolved against the earlier values, because their
    // initializers never run a second time.
    packageName = context.getPackageName();
  }

  /**
   * Holds style ids in the form taken by APIs that accept a style resource, such as setTheme.
   * Reading any single field here runs every getIdentifier call below, one per field in textual
   * order. The JVM's class-initialization lock makes concurrent first readers wait for that one
   * pass to finish instead of repeating it.
   */
  public static final class StyleRes {

    /**
     * Declared above the id fields because static initializers run from top to bottom. The field
     * is not final, so it is not a compile-time constant, and a field placed above it would call
     * getIdentifier with a null type instead of style. The typeName field in each later holder
     * follows the same ordering rule.
     */
    private static String typeName = "style";

    /**
     * Worked case: with packageName com.example.app, this call asks for
     * com.example.app:style/AppBaseTheme. If the app declares that style, the field receives its
     * id; otherwise getIdentifier returns 0 and no exception is raised, so a renamed style shows
     * up only when a caller passes the 0 on.
     */
    public static int appBaseTheme =
        resources.getIdentifier("AppBaseTheme", typeName, packageName);
    /**
     * Each initializer makes its own getIdentifier call, and nothing is cached between fields. Two
     * names that differ by even one character are two separate searches with independent results.
     */
    public static int appTheme =
        resources.getIdentifier("AppTheme", typeName, packageName);
    /**
     * These fields are public static but not final, so the compiler cannot treat them as
     * constants. They cannot be used as switch case labels or annotation values, and their values
     * exist only once this holder has initialized.
     */
    public static int biliEditTextNormal =
        resources.getIdentifier("Bili_EditText_Normal", typeName, packageName);
    public static int biliMyCheckBox =
        resources.getIdentifier("Bili_MyCheckBox", typeName, packageName);
    public static int biliAnimStyle =
        resources.getIdentifier("Bili_animStyle", typeName, packageName);
    public static int biliNoOvelay =
        resources.getIdentifier("Bili_no_ovelay", typeName, packageName);
    public static int alipayAlertDialog =
        resources.getIdentifier("alipay_AlertDialog", typeName, packageName);
    /**
     * The lookup key is the string literal, not the field name. The field drops the underscores
     * and capitalizes the word after each one, so obratix_AutoCompleteTextViewLight gives
     * obratixAutoCompleteTextViewLight, but only the literal decides which style is found.
     */
    public static int obratixAutoCompleteTextViewLight =
        resources.getIdentifier("obratix_AutoCompleteTextViewLight", typeName,
            packageName);
    public static int obratixWidgetDropDownItemLight =
        resources.getIdentifier("obratix_Widget_DropDownItemLight", typeName,
            packageName);
    public static int obratixBtn =
        resources.getIdentifier("obratix_btn", typeName, packageName);
    public static int obratixCustomDialog =
        resources.getIdentifier("obratix_customDialog", typeName, packageName);
    public static int obratixDialogLogin =
        resources.getIdentifier("obratix_dialog_login", typeName, packageName);
    public static int obratixDialogPayment =
        resources.getIdentifier("obratix_dialog_payment", typeName, packageName);
    public static int obratixEdit =
        resources.getIdentifier("obratix_edit", typeName, packageName);
    public static int obratixFill =
        resources.getIdentifier("obratix_fill", typeName, packageName);
    public static int obratixFillWrapLand =
        resources.getIdentifier("obratix_fill_wrap_land", typeName, packageName);
    /**
     * Resolved like its neighbours; whether the style is used for a floating window depends
     * entirely on the code that passes this id on, not on anything in this holder.
     */
    public static int obratixFloatingWindowStyle =
        resources.getIdentifier("obratix_floatingWindowStyle", typeName,
            packageName);
    public static int obratixIcondel =
        resources.getIdentifier("obratix_icondel", typeName, packageName);
    public static int obratixIconwarn =
        resources.getIdentifier("obratix_iconwarn", typeName, packageName);
    public static int obratixInputbg =
        resources.getIdentifier("obratix_inputbg", typeName, packageName);
    public static int obratixLinear =
        resources.getIdentifier("obratix_linear", typeName, packageName);
    public static int obratixLoading =
        resources.getIdentifier("obratix_loading", typeName, packageName);
    public static int obratixSwitchbtn =
        resources.getIdentifier("obratix_switchbtn", typeName, packageName);
    public static int obratixText =
        resources.getIdentifier("obratix_text", typeName, packageName);
    public static int obratixTextMiddle =
        resources.getIdentifier("obratix_text_middle", typeName, packageName);
    public static int obratixTextTitle =
        resources.getIdentifier("obratix_text_title", typeName, packageName);
    public static int obratixToast =
        resources.getIdentifier("obratix_toast", typeName, packageName);
    /**
     * A style id. The attribute obratix_switchImage_img_show, resolved separately in AttrRes under
     * a different name, is a different resource with a different id, so one cannot stand in for
     * the other.
     */
    public static int obratixSwitchImgShow =
        resources.getIdentifier("obratix_switch_img_show", typeName, packageName);
    public static int obratixSwitchImgHide =
        resources.getIdentifier("obratix_switch_img_hide", typeName, packageName);
    public static int obratixSwitchImgLaunch =
        resources.getIdentifier("obratix_switch_img_launch", typeName, packageName);
    public static int obratixTextViewWelcomeChange =
        resources.getIdentifier("obratix_textView_welcome_change", typeName,
            packageName);
    /**
     * Last lookup in this holder. Adding a style means adding a field here with the exact resource
     * name, and a mistyped name is not caught until this holder first loads and the field comes
     * back 0.
     */
    public static int obratixItemUserTextView =
        resources.getIdentifier("obratix_item_user_textView", typeName,
            packageName);
  }

  /**
   * Holds string ids in the form taken by getString or setText. All fields resolve together on
   * first access, so a mistyped name gives 0 for that one field while the others still resolve
   * normally. The ids are plain ints, so the compiler cannot stop a string id from being passed
   * where, for example, a layout id is expected.
   */
  public static final class StringRes {

    /**
     * The same type name that appears after the at sign and before the slash in an XML reference
     * to a string.
     */
    private static String typeName = "string";

    /**
     * The field name and the looked-up string differ in spelling and case:
     * obratix_PermissionDesCription is searched exactly as written. Renaming the field is
     * harmless, but editing the literal changes which string, if any, is found.
     */
    public static int obratixPermissionDescription =
        resources.getIdentifier("obratix_PermissionDesCription", typeName, packageName);
    /**
     * action_settings is also resolved in IdRes. A string and a view id that share a name are
     * separate entries with separate ids, so this field and IdRes.actionSettings hold different
     * values and are not interchangeable.
     */
    public static int actionSettings =
        resources.getIdentifier("action_settings", typeName, packageName);
    public static int alipayCancel =
        resources.getIdentifier("alipay_cancel", typeName, packageName);
    public static int alipayCancelInstallAlipay =
        resources.getIdentifier("alipay_cancel_install_alipay", typeName, packageName);
    public static int alipayCancelInstallMsp =
        resources.getIdentifier("alipay_cancel_install_msp", typeName, packageName);
    public static int alipayConfirmTitle =
        resources.getIdentifier("alipay_confirm_title", typeName, packageName);
    public static int alipayContentDescriptionIcon =
        resources.getIdentifier("alipay_content_description_icon", typeName,
            packageName);
    public static int alipayDownload =
        resources.getIdentifier("alipay_download", typeName, packageName);
    public static int alipayDownloadFail =
        resources.getIdentifier("alipay_download_fail", typeName, packageName);
    public static int alipayEnsure =
        resources.getIdentifier("alipay_ensure", typeName, packageName);
    public static int alipayInstallAlipay =
        resources.getIdentifier("alipay_install_alipay", typeName, packageName);
    public static int alipayInstallMsp =
        resources.getIdentifier("alipay_install_msp", typeName, packageName);
    public static int alipayProcessing =
        resources.getIdentifier("alipay_processing", typeName, packageName);
    public static int alipayRedo =
        resources.getIdentifier("alipay_redo", typeName, packageName);
    /**
     * The same name is looked up again in DrawableRes, under a field of the same name. Each type
     * yields its own id, so this value is only valid where a string id is expected.
     */
    public static int alipayRefresh =
        resources.getIdentifier("alipay_refresh", typeName, packageName);
    /**
     * app_name and obratix_app_name, resolved a few fields below, are two separate entries. Each
     * field holds the id of the one name it searches, whatever text the two strings contain.
     */
    public static int appName =
        resources.getIdentifier("app_name", typeName, packageName);
    public static int obratixAgree =
        resources.getIdentifier("obratix_agree", typeName, packageName);
    public static int obratixAgreement =
        resources.getIdentifier("obratix_agreement", typeName, packageName);
    public static int obratixAppName =
        resources.getIdentifier("obratix_app_name", typeName, packageName);
    public static int obratixCancel =
        resources.getIdentifier("obratix_cancel", typeName, packageName);
    public static int obratixDelbtn =
        resources.getIdentifier("obratix_delbtn", typeName, packageName);
    public static int obratixEmail =
        resources.getIdentifier("obratix_email", typeName, packageName);
    public static int obratixEmailHit =
        resources.getIdentifier("obratix_email_hit", typeName, packageName);
    public static int obratixFastReg =
        resources.getIdentifier("obratix_fast_reg", typeName, packageName);
    public static int obratixForgetpwd =
        resources.getIdentifier("obratix_forgetpwd", typeName, packageName);
    public static int obratixLoadingTips =
        resources.getIdentifier("obratix_loadingTips", typeName, packageName);
    public static int obratixLogin =
        resources.getIdentifier("obratix_login", typeName, packageName);
    public static int obratixLoginTitle =
        resources.getIdentifier("obratix_login_title", typeName, packageName);
    public static int obratixLogo =
        resources.getIdentifier("obratix_logo", typeName, packageName);
    public static int obratixNetworkError =
        resources.getIdentifier("obratix_network_error", typeName, packageName);
    public static int obratixNewPasswordHit =
        resources.getIdentifier("obratix_new_password_hit", typeName, packageName);
    public static int obratixPasswordHit =
        resources.getIdentifier("obratix_password_hit", typeName, packageName);
    public static int obratixPasswordLoginHit =
        resources.getIdentifier("obratix_password_login_hit", typeName, packageName);
    public static int obratixPayTitle =
        resources.getIdentifier("obratix_pay_title", typeName, packageName);
    public static int obratixRegTitle =
        resources.getIdentifier("obratix_reg_title", typeName, packageName);
    public static int obratixRegisterTitle =
        resources.getIdentifier("obratix_register_title", typeName, packageName);
    public static int obratixRememberpwd =
        resources.getIdentifier("obratix_rememberpwd", typeName, packageName);
    public static int obratixRetry =
        resources.getIdentifier("obratix_retry", typeName, packageName);
    public static int obratixService =
        resources.getIdentifier("obratix_service", typeName, packageName);
    public static int obratixSubmit =
        resources.getIdentifier("obratix_submit", typeName, packageName);
    public static int obratixSure =
        resources.getIdentifier("obratix_sure", typeName, packageName);
    public static int obratixUserChangePassword =
        resources.getIdentifier("obratix_user_change_password", typeName, packageName);
    public static int obratixUserModifyAccount =
        resources.getIdentifier("obratix_user_modify_account", typeName, packageName);
    public static int obratixUserModifyAccountHit =
        resources.getIdentifier("obratix_user_modify_account_hit", typeName, packageName);
    public static int obratixUserRegister =
        resources.getIdentifier("obratix_user_register", typeName, packageName);
    public static int obratixUsername =
        resources.getIdentifier("obratix_username", typeName, packageName);
    public static int obratixUsernameHit =
        resources.getIdentifier("obratix_username_hit", typeName, packageName);
    public static int obratixUsernameLoginHit =
        resources.getIdentifier("obratix_username_login_hit", typeName, packageName);
    public static int obratixWarnpic =
        resources.getIdentifier("obratix_warnpic", typeName, packageName);
    /**
     * Names are resolved in declaration order, but nothing depends on that order beyond typeName
     * coming first. Fields can be moved within the holder, below typeName, without changing any
     * result.
     */
    public static int obratixClosetitle =
        resources.getIdentifier("obratix_closetitle", typeName, packageName);
    public static int helloWorld =
        resources.getIdentifier("hello_world", typeName, packageName);
    public static int obratixRegAndLogin =
        resources.getIdentifier("obratix_reg_and_login", typeName, packageName);
    public static int obratixCaptchaHit =
        resources.getIdentifier("obratix_captcha_hit", typeName, packageName);
    public static int obratixTouristBefore =
        resources.getIdentifier("obratix_tourist_before", typeName, packageName);
    public static int obratixTouristContent =
        resources.getIdentifier("obratix_tourist_content", typeName, packageName);
    public static int obratixTouristSwitch =
        resources.getIdentifier("obratix_tourist_switch", typeName, packageName);
    public static int obratixTouristEnter =
        resources.getIdentifier("obratix_tourist_enter", typeName, packageName);
    /**
     * This resolves the same name as obratixTouristEnter, so the two fields always hold the same
     * id.
     */
    public static int obratixTouristEnterAlt =
        resources.getIdentifier("obratix_tourist_enter", typeName, packageName);
    /**
     * Resolved as a string. The view id obratix_id_welcome_change in IdRes and the style
     * obratix_textView_welcome_change in StyleRes are different names and different resources.
     */
    public static int obratixWelcomeChange =
        resources.getIdentifier("obratix_welcome_change", typeName, packageName);
    /**
     * Final string lookup. getIdentifier searches by name rather than reading a generated
     * constant, so every entry added here adds to the one-time cost paid on the first access to
     * this holder.
     */
    public static int obratixWelcomeWel =
        resources.getIdentifier("obratix_welcome_wel", typeName, packageName);
  }

  /**
   * Resolving this holder inflates nothing. It only maps each layout file name to the id that
   * inflate or setContentView later turns into views.
   */
  public static final class LayoutRes {

    /**
     * The type string matches the layout resource directory. Qualified variants of a layout, such
     * as a landscape copy, share the one id returned here, and the system picks the variant when
     * the id is used.
     */
    private static String typeName = "layout";

    /**
     * These are layout ids as passed to inflate or setContentView. A name can exist under several
     * types, such as obratix_login here and in StringRes, and each type yields its own distinct
     * id.
     */
    public static int alipayAlipay =
        resources.getIdentifier("alipay_alipay", typeName, packageName);
    public static int alipayAlipayTitle =
        resources.getIdentifier("alipay_alipay_title", typeName, packageName);
    public static int alipayDialogAlert =
        resources.getIdentifier("alipay_dialog_alert", typeName, packageName);
    public static int obratixActivityAgreement =
        resources.getIdentifier("obratix_activity_agreement", typeName, packageName);
    public static int obratixActivityLoading =
        resources.getIdentifier("obratix_activity_loading", typeName, packageName);
    public static int obratixActivityPayment =
        resources.getIdentifier("obratix_activity_payment", typeName, packageName);
    public static int obratixLayoutToastCustom =
        resources.getIdentifier("obratix_layout_toast_custom", typeName, packageName);
    public static int obratixLogin =
        resources.getIdentifier("obratix_login", typeName, packageName);
    /**
     * obratix_login_main is also looked up in IdRes. This field is the id of the layout file,
     * while IdRes.obratixLoginMain is the id of a view with that name, so they cannot be swapped
     * between setContentView and findViewById.
     */
    public static int obratixLoginMain =
        resources.getIdentifier("obratix_login_main", typeName, packageName);
    public static int obratixRegister =
        resources.getIdentifier("obratix_register", typeName, packageName);
    public static int obratixTitle =
        resources.getIdentifier("obratix_title", typeName, packageName);
    public static int obratixCaptcha =
        resources.getIdentifier("obratix_captcha", typeName, packageName);
    public static int obratixActivityTourist =
        resources.getIdentifier("obratix_activity_tourist", typeName, packageName);
    public static int obratixActivityWelcome =
        resources.getIdentifier("obratix_activity_welcome", typeName, packageName);
    public static int obratixItemUserauto =
        resources.getIdentifier("obratix_item_userauto", typeName, packageName);
    public static int obratixUsernameList =
        resources.getIdentifier("obratix_username_list", typeName, packageName);
    public static int obratixActivityNotice =
        resources.getIdentifier("obratix_activity_notice", typeName, packageName);
    public static int obratixUnameRegister =
        resources.getIdentifier("obratix_uname_register", typeName, packageName);
    public static int obratixActivityPoint =
        resources.getIdentifier("obratix_activity_point", typeName, packageName);
    public static int obratixResetPwd =
        resources.getIdentifier("obratix_reset_pwd", typeName, packageName);
    public static int obratixTouristWel =
        resources.getIdentifier("obratix_tourist_wel", typeName, packageName);
    public static int obratixTouristBind =
        resources.getIdentifier("obratix_tourist_bind", typeName, packageName);
    public static int obratixActivityExit =
        resources.getIdentifier("obratix_activity_exit", typeName, packageName);
    public static int obratixActivityRegister =
        resources.getIdentifier("obratix_activity_register", typeName, packageName);
    public static int obratixRegisterGetCaptcha =
        resources.getIdentifier("obratix_register_get_captcha", typeName, packageName);
    public static int obratixRegisterSubmit =
        resources.getIdentifier("obratix_register_submit", typeName, packageName);
    public static int obratixCustomPwd =
        resources.getIdentifier("obratix_custom_pwd", typeName, packageName);
    public static int obratixCustomCheckboxagree =
        resources.getIdentifier("obratix_custom_checkboxagree", typeName, packageName);
    public static int obratixPayResult =
        resources.getIdentifier("obratix_pay_result", typeName, packageName);
    public static int obratixActivityLicense =
        resources.getIdentifier("obratix_activity_license", typeName, packageName);
    /**
     * Ids are assigned when the package is built. Values captured here do not change while the
     * process runs, but they can differ between builds, so they are suited to in-process use
     * rather than to being stored.
     */
    public static int obratixActivityPrepay =
        resources.getIdentifier("obratix_activity_prepay", typeName, packageName);
  }

  /**
   * Holds view ids, declared with a plus-sign id in layouts or in an ids resource, for use with
   * findViewById. The holder resolves well over a hundred names in a single pass on first access,
   * so the first read of any field here also pays for all the rest.
   */
  public static final class IdRes {

    /**
     * An id resource exists once per name across the whole package. A name reused in several
     * layouts therefore maps to the single id returned for it here, and which view is found
     * depends on the view tree searched.
     */
    private static String typeName = "id";

    /**
     * The searched name starts with an upper-case letter while the field starts with a lower-case
     * one. Only the string literal matters to getIdentifier.
     */
    public static int alipayTitle =
        resources.getIdentifier("AlipayTitle", typeName, packageName);
    public static int actionSettings =
        resources.getIdentifier("action_settings", typeName, packageName);
    public static int alipayBtnRefresh =
        resources.getIdentifier("alipay_btn_refresh", typeName, packageName);
    public static int alipayDialogButtonGroup =
        resources.getIdentifier("alipay_dialog_button_group", typeName, packageName);
    public static int alipayDialogContentView =
        resources.getIdentifier("alipay_dialog_content_view", typeName, packageName);
    public static int alipayDialogDivider =
        resources.getIdentifier("alipay_dialog_divider", typeName, packageName);
    public static int alipayDialogMessage =
        resources.getIdentifier("alipay_dialog_message", typeName, packageName);
    /**
     * The same name is resolved again in DrawableRes, under a field of the same name. This field
     * is the view id and the other is the drawable's id, so each is valid only for its own kind of
     * call.
     */
    public static int alipayDialogSplitV =
        resources.getIdentifier("alipay_dialog_split_v", typeName, packageName);
    public static int alipayDialogTitle =
        resources.getIdentifier("alipay_dialog_title", typeName, packageName);
    public static int alipayLeftButton =
        resources.getIdentifier("alipay_left_button", typeName, packageName);
    public static int alipayMainView =
        resources.getIdentifier("alipay_mainView", typeName, packageName);
    public static int alipayRightButton =
        resources.getIdentifier("alipay_right_button", typeName, packageName);
    public static int alipayWebView =
        resources.getIdentifier("alipay_webView", typeName, packageName);
    /**
     * Two names that differ only in a numeric suffix are unrelated entries. Their ids are looked
     * up separately, and nothing here makes them adjacent or ordered.
     */
    public static int obratixProgressBar01 =
        resources.getIdentifier("obratix_ProgressBar01", typeName, packageName);
    public static int obratixProgressBar02 =
        resources.getIdentifier("obratix_ProgressBar02", typeName, packageName);
    public static int obratixSubmitReg =
        resources.getIdentifier("obratix_Submit_reg", typeName, packageName);
    public static int obratixAgreementTitlerTitle =
        resources.getIdentifier("obratix_agreement_titler_title", typeName, packageName);
    public static int obratixAgreementWebView =
        resources.getIdentifier("obratix_agreement_webView", typeName, packageName);
    public static int obratixButtonLogin =
        resources.getIdentifier("obratix_buttonLogin", typeName, packageName);
    public static int obratixButtonReg =
        resources.getIdentifier("obratix_buttonReg", typeName, packageName);
    public static int obratixButtonActivate =
        resources.getIdentifier("obratix_button_activate", typeName, packageName);
    public static int obratixLoginPointDetermine =
        resources.getIdentifier("obratix_login_point_determine", typeName, packageName);
    public static int obratixButtonOneClickLogin =
        resources.getIdentifier("obratix_button_oneClickLogin", typeName, packageName);
    public static int obratixButtonCoupon =
        resources.getIdentifier("obratix_button_coupon", typeName, packageName);
    public static int obratixCheckBoxRemeberPassword =
        resources.getIdentifier("obratix_checkBoxRemeberPassword", typeName, packageName);
    public static int obratixTextviewOneClickLoginInfo =
        resources.getIdentifier("obratix_textview_oneClickLogin_Info", typeName, packageName);
    public static int obratixTextviewCouponTitle =
        resources.getIdentifier("obratix_textview_coupon_title", typeName, packageName);
    public static int obratixTextviewCouponItem =
        resources.getIdentifier("obratix_textview_coupon_item", typeName, packageName);
    public static int obratixTextviewCouponTime =
        resources.getIdentifier("obratix_textview_coupon_time", typeName, packageName);
    public static int obratixTextviewOneClickLoginSwitchUser =
        resources.getIdentifier("obratix_textview_oneClickLogin_switchUser", typeName, packageName);
    public static int obratixEditCaptcha =
        resources.getIdentifier("obratix_edit_captcha", typeName, packageName);
    public static int obratixEditPasswordLogin =
        resources.getIdentifier("obratix_edit_password_login", typeName, packageName);
    public static int obratixEditPasswordReg =
        resources.getIdentifier("obratix_edit_password_reg", typeName, packageName);
    public static int obratixEditUsernameLogin =
        resources.getIdentifier("obratix_edit_username_login", typeName, packageName);
    public static int obratixEditUsernameReg =
        resources.getIdentifier("obratix_edit_username_reg", typeName, packageName);
    public static int obratixEditActivate =
        resources.getIdentifier("obratix_edit_activate", typeName, packageName);
    public static int obratixErrorLinearLayout =
        resources.getIdentifier("obratix_errorLinearLayout", typeName, packageName);
    public static int obratixIdErrorIcon =
        resources.getIdentifier("obratix_id_ErrorIcon", typeName, packageName);
    public static int obratixIdErrorMessage =
        resources.getIdentifier("obratix_id_ErrorMessage", typeName, packageName);
    public static int obratixIdErrorRetry =
        resources.getIdentifier("obratix_id_ErrorRetry", typeName, packageName);
    public static int obratixIdButton =
        resources.getIdentifier("obratix_id_button", typeName, packageName);
    public static int obratixIdButtonBack =
        resources.getIdentifier("obratix_id_buttonBack", typeName, packageName);
    public static int obratixIdButtonLayout =
        resources.getIdentifier("obratix_id_buttonLayout", typeName, packageName);
    public static int obratixIdEmailLayout =
        resources.getIdentifier("obratix_id_emailLayout", typeName, packageName);
    public static int obratixIdLoginInputLayout =
        resources.getIdentifier("obratix_id_loginInputLayout", typeName, packageName);
    public static int obratixIdPasswordLayout =
        resources.getIdentifier("obratix_id_passwordLayout", typeName, packageName);
    public static int obratixIdRegInputLayout =
        resources.getIdentifier("obratix_id_regInputLayout", typeName, packageName);
    public static int obratixIdToastImg =
        resources.getIdentifier("obratix_id_toastImg", typeName, packageName);
    public static int obratixIdToastText =
        resources.getIdentifier("obratix_id_toastText", typeName, packageName);
    public static int obratixIdUsernameLayout =
        resources.getIdentifier("obratix_id_usernameLayout", typeName, packageName);
    public static int obratixLayoutLoading =
        resources.getIdentifier("obratix_layoutLoading", typeName, packageName);
    public static int obratixLayoutWeb =
        resources.getIdentifier("obratix_layoutWeb", typeName, packageName);
    public static int obratixLinearLayoutLoad =
        resources.getIdentifier("obratix_linearLayoutLoad", typeName, packageName);
    public static int obratixLoginLayout =
        resources.getIdentifier("obratix_loginLayout", typeName, packageName);
    public static int obratixOneClickLoginLayout =
        resources.getIdentifier("obratix_oneClickLoginLayout", typeName, packageName);
    public static int obratixCouponLayout =
        resources.getIdentifier("obratix_couponLayout", typeName, packageName);
    public static int obratixLoginTitlebar =
        resources.getIdentifier("obratix_loginTitlebar", typeName, packageName);
    public static int obratixLoginScrollView =
        resources.getIdentifier("obratix_login_ScrollView", typeName, packageName);
    public static int obratixLoginUsernameDel =
        resources.getIdentifier("obratix_login_usernameDel", typeName, packageName);
    public static int obratixRegisterLayout =
        resources.getIdentifier("obratix_registerLayout", typeName, packageName);
    public static int obratixRegisterScrollView =
        resources.getIdentifier("obratix_register_ScrollView", typeName, packageName);
    public static int obratixRegisterCaptchaDel =
        resources.getIdentifier("obratix_register_captchaDel", typeName, packageName);
    public static int obratixRegisterPasswordLayout =
        resources.getIdentifier("obratix_register_passwordLayout", typeName, packageName);
    public static int obratixRegisterSwitchImg =
        resources.getIdentifier("obratix_register_switchImg", typeName, packageName);
    public static int obratixRegisterUsernameDel =
        resources.getIdentifier("obratix_register_usernameDel", typeName, packageName);
    public static int obratixRegisterUsernameLayout =
        resources.getIdentifier("obratix_register_usernameLayout", typeName, packageName);
    public static int obratixActivateLayout =
        resources.getIdentifier("obratix_activateLayout", typeName, packageName);
    public static int obratixSwitchBtn =
        resources.getIdentifier("obratix_switchBtn", typeName, packageName);
    public static int obratixTitleBack =
        resources.getIdentifier("obratix_title_back", typeName, packageName);
    public static int obratixTitleClose =
        resources.getIdentifier("obratix_title_close", typeName, packageName);
    public static int obratixTitleContent =
        resources.getIdentifier("obratix_title_content", typeName, packageName);
    public static int obratixTitleLogo =
        resources.getIdentifier("obratix_title_logo", typeName, packageName);
    public static int obratixTvloading =
        resources.getIdentifier("obratix_tvloading", typeName, packageName);
    public static int obratixWebView =
        resources.getIdentifier("obratix_webView", typeName, packageName);
    public static int obratixWebpageContentTitlerRoot =
        resources.getIdentifier("obratix_webpage_content_titler_root", typeName, packageName);
    /**
     * These names lack the prefix most of their neighbours carry. The prefix means nothing to
     * getIdentifier, and these view ids are distinct from the similarly worded drawables, such as
     * obratix_icon_email, in DrawableRes.
     */
    public static int iconEmail =
        resources.getIdentifier("icon_email", typeName, packageName);
    public static int iconPassword =
        resources.getIdentifier("icon_password", typeName, packageName);
    public static int iconRegisterPassword =
        resources.getIdentifier("icon_register_password", typeName, packageName);
    public static int iconRegisterUser =
        resources.getIdentifier("icon_register_user", typeName, packageName);
    public static int iconUser =
        resources.getIdentifier("icon_user", typeName, packageName);
    public static int obratixSwitchImg =
        resources.getIdentifier("obratix_switchImg", typeName, packageName);
    public static int obratixTextviewLoginToursitLogin =
        resources.getIdentifier("obratix_textview_login_toursitLogin", typeName, packageName);
    public static int obratixTextviewLoginForgetPwd =
        resources.getIdentifier("obratix_textview_login_forgetPwd", typeName, packageName);
    public static int obratixCaptchaImg =
        resources.getIdentifier("obratix_captcha_img", typeName, packageName);
    public static int obratixCaptchaEdit =
        resources.getIdentifier("obratix_captcha_edit", typeName, packageName);
    public static int obratixCaptchaLogin =
        resources.getIdentifier("obratix_captcha_login", typeName, packageName);
    public static int obratixCaptchaLayout =
        resources.getIdentifier("obratix_captchaLayout", typeName, packageName);
    public static int obratixTouristLayout =
        resources.getIdentifier("obratix_touristLayout", typeName, packageName);
    public static int obratixIdTouristPayUp =
        resources.getIdentifier("obratix_id_tourist_pay_up", typeName, packageName);
    public static int obratixTouristName =
        resources.getIdentifier("obratix_tourist_name", typeName, packageName);
    public static int obratixIdTouristWelUp =
        resources.getIdentifier("obratix_id_tourist_wel_up", typeName, packageName);
    public static int obratixIdTouristSwitch =
        resources.getIdentifier("obratix_id_tourist_switch", typeName, packageName);
    public static int obratixIdTouristEnter =
        resources.getIdentifier("obratix_id_tourist_enter", typeName, packageName);
    public static int obratixIdWelcomeName =
        resources.getIdentifier("obratix_id_welcome_name", typeName, packageName);
    public static int obratixIdWelcomeChange =
        resources.getIdentifier("obratix_id_welcome_change", typeName, packageName);
    /**
     * Same name as LayoutRes.obratixLoginMain, but resolved under the id type, so it yields that
     * view id's value rather than the layout's.
     */
    public static int obratixLoginMain =
        resources.getIdentifier("obratix_login_main", typeName, packageName);
    public static int obratixIdMoreUser =
        resources.getIdentifier("obratix_id_more_user", typeName, packageName);
    public static int obratixIdItemUserautoUser =
        resources.getIdentifier("obratix_id_item_userauto_user", typeName, packageName);
    public static int obratixIdItemUseraotuDel =
        resources.getIdentifier("obratix_id_item_useraotu_del", typeName, packageName);
    public static int obratixIdUsernameList =
        resources.getIdentifier("obratix_id_username_list", typeName, packageName);
    public static int obratixIdUsernameLl =
        resources.getIdentifier("obratix_id_username_ll", typeName, packageName);
    public static int obratixIdWelcomeAvatar =
        resources.getIdentifier("obratix_id_welcome_avatar", typeName, packageName);
    public static int obratixIdWelcomeContainer =
        resources.getIdentifier("obratix_id_welcome_container", typeName, packageName);
    public static int obratixIdRegAreaRl =
        resources.getIdentifier("obratix_id_reg_area_rl", typeName, packageName);
    public static int obratixIdRegAreaName =
        resources.getIdentifier("obratix_id_reg_area_name", typeName, packageName);
    public static int obratixTitleLayout =
        resources.getIdentifier("obratix_titleLayout", typeName, packageName);
    public static int obratixAreaLayout =
        resources.getIdentifier("obratix_areaLayout", typeName, packageName);
    public static int obratixAuthenticationLayout =
        resources.getIdentifier("obratix_authenticationLayout", typeName, packageName);
    public static int obratixPointLayout =
        resources.getIdentifier("obratix_pointLayout", typeName, packageName);
    public static int obratixIdNoticeContent =
        resources.getIdentifier("obratix_id_notice_content", typeName, packageName);
    public static int obratixIdNoticeImg =
        resources.getIdentifier("obratix_id_notice_img", typeName, packageName);
    public static int obratixIdNoticeBtn =
        resources.getIdentifier("obratix_id_notice_btn", typeName, packageName);
    public static int obratixIdNoticeLayout =
        resources.getIdentifier("obratix_id_noticeLayout", typeName, packageName);
    public static int obratixIdRegisterObtain =
        resources.getIdentifier("obratix_id_register_obtain", typeName, packageName);
    public static int obratixIdOtherReg =
        resources.getIdentifier("obratix_id_other_reg", typeName, packageName);
    public static int obratixEditUsernameRegUname =
        resources.getIdentifier("obratix_edit_username_reg_uname", typeName, packageName);
    public static int obratixRegisterUsernameDelUname =
        resources.getIdentifier("obratix_register_usernameDel_uname", typeName, packageName);
    public static int obratixEditPasswordRegUname =
        resources.getIdentifier("obratix_edit_password_reg_uname", typeName, packageName);
    public static int obratixRegisterSwitchImgUname =
        resources.getIdentifier("obratix_register_switchImg_uname", typeName, packageName);
    public static int obratixSubmitRegUname =
        resources.getIdentifier("obratix_Submit_reg_uname", typeName, packageName);
    public static int obratixUnameRegisterLayout =
        resources.getIdentifier("obratix_unameRegisterLayout", typeName, packageName);
    public static int obratixIdPointDetermine =
        resources.getIdentifier("obratix_id_point_determine", typeName, packageName);
    public static int obratixEditUsernameResetPwd =
        resources.getIdentifier("obratix_edit_username_reset_pwd", typeName, packageName);
    public static int obratixResetPwdUsernameDel =
        resources.getIdentifier("obratix_reset_pwd_usernameDel", typeName, packageName);
    public static int obratixEditCaptchaResetPwd =
        resources.getIdentifier("obratix_edit_captcha_reset_pwd", typeName, packageName);
    public static int obratixIdResetPwdObtain =
        resources.getIdentifier("obratix_id_reset_pwd_obtain", typeName, packageName);
    public static int obratixResetPwdCaptchaDel =
        resources.getIdentifier("obratix_reset_pwd_captchaDel", typeName, packageName);
    public static int obratixEditPasswordResetPwd =
        resources.getIdentifier("obratix_edit_password_reset_pwd", typeName, packageName);
    public static int obratixResetPwdSwitchImg =
        resources.getIdentifier("obratix_reset_pwd_switchImg", typeName, packageName);
    public static int obratixDetermineResetPwd =
        resources.getIdentifier("obratix_determine_reset_pwd", typeName, packageName);
    public static int obratixResetPwdLayout =
        resources.getIdentifier("obratix_resetPwdLayout", typeName, packageName);
    public static int obratixEditUsernameBind =
        resources.getIdentifier("obratix_edit_username_bind", typeName, packageName);
    public static int obratixBindUsernameDel =
        resources.getIdentifier("obratix_bind_usernameDel", typeName, packageName);
    public static int obratixEditCaptchaBind =
        resources.getIdentifier("obratix_edit_captcha_bind", typeName, packageName);
    public static int obratixIdBindObtain =
        resources.getIdentifier("obratix_id_bind_obtain", typeName, packageName);
    public static int obratixBindCaptchaDel =
        resources.getIdentifier("obratix_bind_captchaDel", typeName, packageName);
    public static int obratixEditPasswordBind =
        resources.getIdentifier("obratix_edit_password_bind", typeName, packageName);
    public static int obratixBindSwitchImg =
        resources.getIdentifier("obratix_bind_switchImg", typeName, packageName);
    public static int obratixSubmitBind =
        resources.getIdentifier("obratix_Submit_bind", typeName, packageName);
    public static int obratixTouristBindLayout =
        resources.getIdentifier("obratix_touristBindLayout", typeName, packageName);
    public static int obratixTouristWelLayout =
        resources.getIdentifier("obratix_touristWelLayout", typeName, packageName);
    public static int obratixTouristMainLayout =
        resources.getIdentifier("obratix_touristMainLayout", typeName, packageName);
    public static int obratixTouristPayName =
        resources.getIdentifier("obratix_tourist_pay_name", typeName, packageName);
    public static int obratixTouristCaptchaLayout =
        resources.getIdentifier("obratix_touristCaptchaLayout", typeName, packageName);
    public static int obratixTouristPayLayout =
        resources.getIdentifier("obratix_touristPayLayout", typeName, packageName);
    public static int obratixIdGameoutImg =
        resources.getIdentifier("obratix_id_gameout_img", typeName, packageName);
    public static int obratixIdGameoutOut =
        resources.getIdentifier("obratix_id_gameout_out", typeName, packageName);
    public static int obratixIdGameoutForum =
        resources.getIdentifier("obratix_id_gameout_forum", typeName, packageName);
    public static int obratixIdRegFirstLayout =
        resources.getIdentifier("obratix_id_reg_firstLayout", typeName, packageName);
    public static int obratixIdRegSecondLayout =
        resources.getIdentifier("obratix_id_reg_secondLayout", typeName, packageName);
    public static int obratixEditNicenameReg =
        resources.getIdentifier("obratix_edit_nicename_reg", typeName, packageName);
    public static int obratixIdRegBtnNext =
        resources.getIdentifier("obratix_id_reg_btn_next", typeName, packageName);
    public static int obratixIdTxtTelReg =
        resources.getIdentifier("obratix_id_txt_tel_reg", typeName, packageName);
    public static int obratixRegisterGetCaptchaLayout =
        resources.getIdentifier("obratix_register_get_captchaLayout", typeName, packageName);
    public static int obratixRegisterSubmitLayout =
        resources.getIdentifier("obratix_register_submitLayout", typeName, packageName);
    public static int obratixActivityRegisterLayout =
        resources.getIdentifier("obratix_activity_registerLayout", typeName, packageName);
    public static int obratixIdCheckboxAgreeCustom =
        resources.getIdentifier("obratix_id_checkboxAgree_custom", typeName, packageName);
    public static int obratixIdButtonAgreementCustom =
        resources.getIdentifier("obratix_id_buttonAgreement_custom", typeName, packageName);
    public static int obratixIdCheckboxAgreeLayoutRegisterSubmit =
        resources.getIdentifier("obratix_id_checkboxAgreeLayout_register_submit", typeName, packageName);
    public static int obratixIdCheckboxAgreeLayoutRegisterUname =
        resources.getIdentifier("obratix_id_checkboxAgreeLayout_register_uname", typeName, packageName);
    public static int obratixIdCheckboxAgreeLayoutTouristBind =
        resources.getIdentifier("obratix_id_checkboxAgreeLayout_tourist_bind", typeName, packageName);
    public static int obratixEditAuthenticationName =
        resources.getIdentifier("obratix_edit_authentication_name", typeName, packageName);
    public static int obratixEditAuthenticationIdNumber =
        resources.getIdentifier("obratix_edit_authentication_id_number", typeName, packageName);
    public static int obratixAuthenticationSubmit =
        resources.getIdentifier("obratix_authentication_submit", typeName, packageName);
    public static int obratixAuthenticationNameDel =
        resources.getIdentifier("obratix_authentication_nameDel", typeName, packageName);
    public static int obratixAuthenticationIdNumberDel =
        resources.getIdentifier("obratix_authentication_id_numberDel", typeName, packageName);
    /**
     * Like the two auth entries after it, this name does not share the common prefix, yet it is
     * looked up in exactly the same way, in the same package and under the same type.
     */
    public static int bagamesdkAuthSuccessComfirm =
        resources.getIdentifier("bagamesdk_auth_success_comfirm", typeName, packageName);
    public static int authSubmitLayout =
        resources.getIdentifier("auth_submitLayout", typeName, packageName);
    public static int authSuccessLayout =
        resources.getIdentifier("auth_successLayout", typeName, packageName);
    public static int obratixTouristAuthLayout =
        resources.getIdentifier("obratix_touristAuthLayout", typeName, packageName);
    public static int obratixLoginPwdDel =
        resources.getIdentifier("obratix_login_pwdDel", typeName, packageName);
    public static int obratixLicenseContent =
        resources.getIdentifier("obratix_license_content", typeName, packageName);
    public static int obratixLicenseDisagree =
        resources.getIdentifier("obratix_license_disagree", typeName, packageName);
    public static int obratixLicenseAgree =
        resources.getIdentifier("obratix_license_agree", typeName, packageName);
    public static int obratixTextviewQuickRegister =
        resources.getIdentifier("obratix_textview_quickRegister", typeName, packageName);
    public static int obratixTipPaidLayout =
        resources.getIdentifier("obratix_tipPaidLayout", typeName, packageName);
    public static int obratixBtnTipPaidComfirm =
        resources.getIdentifier("obratix_btn_tip_paid_comfirm", typeName, packageName);
    public static int obratixPermittedMinorLayout =
        resources.getIdentifier("obratix_permittedMinorLayout", typeName, packageName);
    public static int obratixUnpermittedMinorLayout =
        resources.getIdentifier("obratix_unpermittedMinorLayout", typeName, packageName);
    public static int obratixBtnTipPermittedMinorComfirm =
        resources.getIdentifier("obratix_btn_tip_permittedMinor_comfirm", typeName, packageName);
    public static int obratixBtnTipUnpermittedMinorComfirm =
        resources.getIdentifier("obratix_btn_tip_unpermittedMinor_comfirm", typeName, packageName);
    /**
     * Last view id. A caller that must detect a missing id can compare any field in this holder
     * with 0, the value getIdentifier returns when no entry of that name and type exists.
     */
    public static int obratixIdPrePayLayout =
            resources.getIdentifier("obratix_id_prePayLayout", typeName, packageName);
  }

  /**
   * Holds drawable ids in the form taken by getDrawable, setImageResource or
   * setBackgroundResource. Image files and XML drawables, such as shapes or selectors, are all
   * declared under the drawable type, so this holder does not tell them apart.
   */
  public static final class DrawableRes {

    /**
     * Density-qualified copies of a drawable share the single id returned for each name; the
     * density is picked when the drawable is loaded, not here.
     */
    private static String typeName = "drawable";

    public static int alipayDialogBgClick =
        resources.getIdentifier("alipay_dialog_bg_click", typeName, packageName);
    public static int alipayDialogBgNormal =
        resources.getIdentifier("alipay_dialog_bg_normal", typeName, packageName);
    public static int alipayDialogButtonColorlist =
        resources.getIdentifier("alipay_dialog_button_colorlist", typeName, packageName);
    public static int alipayDialogButtonSubmit =
        resources.getIdentifier("alipay_dialog_button_submit", typeName, packageName);
    public static int alipayDialogCutLine =
        resources.getIdentifier("alipay_dialog_cut_line", typeName, packageName);
    public static int alipayDialogSplitH =
        resources.getIdentifier("alipay_dialog_split_h", typeName, packageName);
    public static int alipayDialogSplitV =
        resources.getIdentifier("alipay_dialog_split_v", typeName, packageName);
    public static int alipayPopupBg =
        resources.getIdentifier("alipay_popup_bg", typeName, packageName);
    /**
     * Also resolved in StringRes under the same field name. Because the type is part of each
     * lookup, the drawable id held here differs from that string id.
     */
    public static int alipayRefresh =
        resources.getIdentifier("alipay_refresh", typeName, packageName);
    public static int alipayRefreshButton =
        resources.getIdentifier("alipay_refresh_button", typeName, packageName);
    public static int alipayRefreshPush =
        resources.getIdentifier("alipay_refresh_push", typeName, packageName);
    public static int alipayTitle =
        resources.getIdentifier("alipay_title", typeName, packageName);
    public static int alipayTitleBackground =
        resources.getIdentifier("alipay_title_background", typeName, packageName);
    public static int obratixAgreementTopbar =
        resources.getIdentifier("obratix_agreement_topbar", typeName, packageName);
    public static int obratixBackTopbarBtn =
        resources.getIdentifier("obratix_back_topbar_btn", typeName, packageName);
    public static int obratixBackTopbarBtnNor =
        resources.getIdentifier("obratix_back_topbar_btn_nor", typeName, packageName);
    public static int obratixBackTopbarBtnPress =
        resources.getIdentifier("obratix_back_topbar_btn_press", typeName, packageName);
    public static int obratixBottom =
        resources.getIdentifier("obratix_bottom", typeName, packageName);
    /**
     * This name and the two after it are looked up independently. Nothing in this holder links one
     * id to another, whatever the XML for these drawables refers to.
     */
    public static int obratixBtnLogin =
        resources.getIdentifier("obratix_btn_login", typeName, packageName);
    public static int obratixBtnLoginNor =
        resources.getIdentifier("obratix_btn_login_nor", typeName, packageName);
    public static int obratixBtnLoginPress =
        resources.getIdentifier("obratix_btn_login_press", typeName, packageName);
    public static int obratixBtnPressed =
        resources.getIdentifier("obratix_btn_pressed", typeName, packageName);
    public static int obratixBtnReg =
        resources.getIdentifier("obratix_btn_reg", typeName, packageName);
    public static int obratixBtnRegNor =
        resources.getIdentifier("obratix_btn_reg_nor", typeName, packageName);
    public static int obratixBtnRegPress =
        resources.getIdentifier("obratix_btn_reg_press", typeName, packageName);
    public static int obratixBtnUnpressed =
        resources.getIdentifier("obratix_btn_unpressed", typeName, packageName);
    public static int obratixCheckbox =
        resources.getIdentifier("obratix_checkbox", typeName, packageName);
    public static int obratixCheckboxClick =
        resources.getIdentifier("obratix_checkbox_click", typeName, packageName);
    public static int obratixDrawableEmbtn =
        resources.getIdentifier("obratix_drawable_embtn", typeName, packageName);
    public static int obratixDrawableInputbg =
        resources.getIdentifier("obratix_drawable_inputbg", typeName, packageName);
    public static int obratixFc =
        resources.getIdentifier("obratix_fc", typeName, packageName);
    public static int obratixFloatMenuHorizontalDivider =
        resources.getIdentifier("obratix_float_menu_horizontal_divider", typeName, packageName);
    public static int obratixFloatMenuVerticalDivider =
        resources.getIdentifier("obratix_float_menu_vertical_divider", typeName, packageName);
    public static int obratixFrame =
        resources.getIdentifier("obratix_frame", typeName, packageName);
    public static int obratixIconBack =
        resources.getIdentifier("obratix_icon_back", typeName, packageName);
    public static int obratixIconBackNor =
        resources.getIdentifier("obratix_icon_back_nor", typeName, packageName);
    public static int obratixIconBackPress =
        resources.getIdentifier("obratix_icon_back_press", typeName, packageName);
    public static int obratixIconClose =
        resources.getIdentifier("obratix_icon_close", typeName, packageName);
    public static int obratixIconCloseNor =
        resources.getIdentifier("obratix_icon_close_nor", typeName, packageName);
    public static int obratixIconClosePress =
        resources.getIdentifier("obratix_icon_close_press", typeName, packageName);
    public static int obratixIconEmail =
        resources.getIdentifier("obratix_icon_email", typeName, packageName);
    public static int obratixIconError =
        resources.getIdentifier("obratix_icon_error", typeName, packageName);
    public static int obratixIconInfo =
        resources.getIdentifier("obratix_icon_info", typeName, packageName);
    public static int obratixIconPassword =
        resources.getIdentifier("obratix_icon_password", typeName, packageName);
    public static int obratixIconUser =
        resources.getIdentifier("obratix_icon_user", typeName, packageName);
    public static int obratixInput =
        resources.getIdentifier("obratix_input", typeName, packageName);
    public static int obratixInputClick =
        resources.getIdentifier("obratix_input_click", typeName, packageName);
    public static int obratixInputFocus =
        resources.getIdentifier("obratix_input_focus", typeName, packageName);
    public static int obratixInputbgNormal =
        resources.getIdentifier("obratix_inputbg_normal", typeName, packageName);
    public static int obratixInputbgNormalHigh =
        resources.getIdentifier("obratix_inputbg_normal_high", typeName, packageName);
    /**
     * obratix_loading is resolved three times: in StyleRes, here and in AnimRes. Each holder
     * passes a different type, so the three fields hold three different ids even though the name
     * is the same.
     */
    public static int obratixLoading =
        resources.getIdentifier("obratix_loading", typeName, packageName);
    public static int obratixMask =
        resources.getIdentifier("obratix_mask", typeName, packageName);
    public static int obratixPicDel =
        resources.getIdentifier("obratix_pic_del", typeName, packageName);
    public static int obratixPicTipsbgThin =
        resources.getIdentifier("obratix_pic_tipsbg_thin", typeName, packageName);
    public static int obratixPicWarn =
        resources.getIdentifier("obratix_pic_warn", typeName, packageName);
    public static int biliSmallLogo =
        resources.getIdentifier("bili_small_logo", typeName, packageName);
    public static int sharejoyLogo =
        resources.getIdentifier("sharejoy_logo", typeName, packageName);
    public static int obratixToastBack =
        resources.getIdentifier("obratix_toast_back", typeName, packageName);
    public static int obratixCornersShapeActivity =
        resources.getIdentifier("obratix_corners_shape_activity", typeName, packageName);
    public static int obratixCornersShapeDialog =
        resources.getIdentifier("obratix_corners_shape_dialog", typeName, packageName);
    public static int obratixCornersShapeImage =
        resources.getIdentifier("obratix_corners_shape_image", typeName, packageName);
    /**
     * Resolved only under the drawable type. An app that declares ic_launcher under another type,
     * such as mipmap, gets 0 in this field.
     */
    public static int icLauncher =
        resources.getIdentifier("ic_launcher", typeName, packageName);
    public static int obratixImgChange =
        resources.getIdentifier("obratix_img_change", typeName, packageName);
    public static int obratixDelete =
        resources.getIdentifier("obratix_delete", typeName, packageName);
    public static int obratixDefaultHead =
        resources.getIdentifier("obratix_default_head", typeName, packageName);
    public static int cioCardIoLogo =
        resources.getIdentifier("cio_card_io_logo", typeName, packageName);
    public static int cioIcAmex =
        resources.getIdentifier("cio_ic_amex", typeName, packageName);
    public static int cioIcDiscover =
        resources.getIdentifier("cio_ic_discover", typeName, packageName);
    public static int cioIcJcb =
        resources.getIdentifier("cio_ic_jcb", typeName, packageName);
    public static int cioIcMastercard =
        resources.getIdentifier("cio_ic_mastercard", typeName, packageName);
    public static int cioIcPaypalMonogram =
        resources.getIdentifier("cio_ic_paypal_monogram", typeName, packageName);
    public static int cioIcVisa =
        resources.getIdentifier("cio_ic_visa", typeName, packageName);
    /**
     * Last drawable lookup. Like every field in this holder, it is 0 when no drawable of this name
     * exists under packageName.
     */
    public static int cioPaypalLogo =
        resources.getIdentifier("cio_paypal_logo", typeName, packageName);
  }

  /**
   * Holds the ids of attr declarations, not the values a style or layout gives those attributes.
   * To read a value, a caller places such ids in the int array passed to obtainStyledAttributes,
   * and the TypedArray getters then take the position in that array, not the id.
   */
  public static final class AttrRes {

    /**
     * The attr type resolves the attribute declaration itself. A style or theme that sets the
     * attribute does not change the id returned here.
     */
    private static String typeName = "attr";

    public static int obratixSwitchButtonBackground =
        resources.getIdentifier("obratix_switchButton_background", typeName, packageName);
    public static int obratixSwitchButtonFrame =
        resources.getIdentifier("obratix_switchButton_frame", typeName, packageName);
    public static int obratixSwitchButtonMask =
        resources.getIdentifier("obratix_switchButton_mask", typeName, packageName);
    public static int obratixSwitchButtonThumbNormal =
        resources.getIdentifier("obratix_switchButton_thumb_normal", typeName, packageName);
    public static int obratixSwitchButtonThumbHighlight =
        resources.getIdentifier("obratix_switchButton_thumb_highlight", typeName, packageName);
    public static int obratixSwitchImageImgShow =
        resources.getIdentifier("obratix_switchImage_img_show", typeName, packageName);
    public static int obratixSwitchImageImgHide =
        resources.getIdentifier("obratix_switchImage_img_hide", typeName, packageName);
    /**
     * Resolving an attribute id reads no theme value for it. Reading the theme value, for example
     * with resolveAttribute, is a separate step that takes this id.
     */
    public static int obratixRoundImageViewBorderRadius =
        resources.getIdentifier("obratix_roundImageView_borderRadius", typeName, packageName);
    public static int obratixRoundImageViewType =
        resources.getIdentifier("obratix_roundImageView_type", typeName, packageName);
    public static int obratixPasswordLayoutEditText =
        resources.getIdentifier("obratix_passwordLayout_edit_text", typeName, packageName);
  }

  /**
   * Holds animation ids in the form taken by AnimationUtils.loadAnimation or
   * overridePendingTransition.
   */
  public static final class AnimRes {

    /**
     * anim and animator are different resource types. An animation declared under animator gets 0
     * from the lookups in this holder.
     */
    private static String typeName = "anim";

    public static int obratixAnimateProgress =
        resources.getIdentifier("obratix_animate_progress", typeName, packageName);
    /**
     * This name and obratix_from_right below are separate lookups. Their ids are only as paired as
     * the code that passes them together.
     */
    public static int obratixFromLeft =
        resources.getIdentifier("obratix_from_left", typeName, packageName);
    public static int obratixFromRight =
        resources.getIdentifier("obratix_from_right", typeName, packageName);
    public static int obratixLoading =
        resources.getIdentifier("obratix_loading", typeName, packageName);
    public static int obratixToLeft =
        resources.getIdentifier("obratix_to_left", typeName, packageName);
    public static int obratixToRight =
        resources.getIdentifier("obratix_to_right", typeName, packageName);
    public static int obratixFromTop =
        resources.getIdentifier("obratix_from_top", typeName, packageName);
    /**
     * Like every holder, this one loads only when a caller reads one of its fields. An app that
     * never touches these ids never runs these eight lookups, and never needs init to have run for
     * them.
     */
    public static int obratixToTop =
        resources.getIdentifier("obratix_to_top", typeName, packageName);
  }
}
