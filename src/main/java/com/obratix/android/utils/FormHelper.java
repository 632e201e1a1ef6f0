/*
 * Collects static helpers and small listener classes for the SDK's login and real-name forms. The
 * check methods read each field's trimmed text and test it in a fixed order. They stop at the
 * first failure, which goes through fail to show a toast and move focus to that field. The
 * watcher, focus and touch listeners each toggle one clear button from a field's text, and the two
 * countdown classes run a 60-second timer that ticks once a second. isPaidDownloadBlocked decides
 * from a server purchase status and a signature comparison, and createSign rebuilds that signature
 * from the same parameters plus SdkConfig.appKey.
 */
package com.obratix.android.utils;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obratix.android.DynamicLoader;
import com.obratix.android.model.SdkConfig;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * 表单工具：输入校验、清除按钮联动、短信倒计时，以及付费下载签名
 */
public class FormHelper {

    /** 短信重发倒计时时长 */
    private static final long COUNTDOWN_MILLIS = 60 * 1000L;
    private static final long COUNTDOWN_INTERVAL = 1000L;

    /**
     * Any string of 6 to 15 ASCII digits passes, with no leading 1 or fixed length required,
     * unlike the mainland check in SdkUtils.
     */
    private static final Pattern PHONE = Pattern.compile("^\\d{6,15}$");
    private static final Pattern REAL_NAME = Pattern.compile("^[\\u4e00-\\u9fa5\\u00b7]{2,20}$");
    /**
     * Either exactly 15 digits, or 17 digits followed by a digit or an X in either case, so an
     * 18-character number ending in lowercase x also matches.
     */
    private static final Pattern ID_CARD = Pattern.compile("^(\\d{15}|\\d{17}[\\dXx])$");

    /**
     * 60秒、每秒一跳的倒计时，由调用方实现onTick/onFinish
     */
    public abstract static class CountdownTicker extends CountDownTimer {

        public CountdownTicker() {
            // Subclasses still have to call start(), because the timer only begins then.
            super(COUNTDOWN_MILLIS, COUNTDOWN_INTERVAL);
        }
    }

    /**
     * 按钮上的60秒倒计时：计时中按钮显示剩余秒数且不可点，结束后恢复原文字并可点
     */
    public static class ButtonCountDown extends CountDownTimer {

        private final Button button;
        private final CharSequence originalText;

        public ButtonCountDown(Button button) {
            super(COUNTDOWN_MILLIS, COUNTDOWN_INTERVAL);
            this.button = button;
            // The label is captured once here, so onFinish restores the text the button had when
            // this timer was built, not when start() was called.
            this.originalText = button.getText();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            button.setClickable(false);
            // Integer division truncates the remaining time, so 59400 ms shows as "59".
            // Clickability is switched off again on every tick.
            button.setText(millisUntilFinished / 1000L + "");
        }

        @Override
        public void onFinish() {
            button.setText(originalText);
            button.setClickable(true);
        }
    }

    /**
     * 输入框有内容时显示清除按钮，为空时隐藏
     */
    public static class ClearTextWatcher implements TextWatcher {

        private final ImageButton clearButton;

        public ClearTextWatcher(ImageButton clearButton) {
            this.clearButton = clearButton;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // 只在内容变化后处理
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Length is checked after each change, so deleting the last character hides the button
            // with GONE, which also frees its layout space.
            clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void afterTextChanged(Editable s) {
            // 已在onTextChanged中处理
        }
    }

    /**
     * 失去焦点时隐藏清除按钮，获得焦点且有内容时显示
     */
    public static class FocusClearListener implements View.OnFocusChangeListener {

        private final ImageButton clearButton;

        public FocusClearListener(ImageButton clearButton) {
            this.clearButton = clearButton;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // A view that is not a TextView counts as empty, so the button is hidden for it
            // whatever its focus.
            boolean hasText = v instanceof TextView && ((TextView) v).getText().length() > 0;
            clearButton.setVisibility(hasFocus && hasText ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 触摸有内容的输入框时显示清除按钮；不消费触摸事件
     */
    public static class TouchClearListener implements View.OnTouchListener {

        private final EditText editText;
        private final ImageButton clearButton;

        public TouchClearListener(EditText editText, ImageButton clearButton) {
            this.editText = editText;
            this.clearButton = clearButton;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // This only ever shows the button. Hiding is left to the text watcher and the focus
            // listener.
            if (editText.getText().length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            }
            // Returning false leaves the event unconsumed, so the EditText still handles the touch
            // itself, for example to place the cursor.
            return false;
        }
    }

    /**
     * 点击回调，由子类实现click
     */
    public abstract static class ClickCallback implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            click(v);
        }

        public abstract void click(View v);
    }

    /**
     * 校验手机号、短信验证码、密码及是否同意协议；不通过时提示并聚焦到该输入框
     */
    public static boolean checkPhoneForm(Context context, EditText phone, EditText smsCode,
                                         EditText password, boolean agreed) {
        // Checks run in this order: phone, code, empty password, password format, agreement. The
        // first failure returns false, and later fields are not examined.
        if (!checkPhoneInput(context, phone)) {
            return false;
        }
        if (smsCode.getText().toString().trim().length() == 0) {
            return fail(context, smsCode, "请输入验证码");
        }
        String pwd = password.getText().toString().trim();
        if (pwd.length() == 0) {
            return fail(context, password, "请输入密码");
        }
        // The format rule comes from DynamicLoader.utils rather than from a pattern in this class,
        // so it follows whatever implementation is installed there.
        if (!DynamicLoader.utils.checkPassword(pwd)) {
            return fail(context, password, "密码格式不正确，请输入正确的密码");
        }
        // Agreement has no input field to focus, so it shows the toast directly instead of going
        // through fail.
        if (!agreed) {
            ToastUtils.showShort(context, "您没有同意我们的服务条款");
            return false;
        }
        return true;
    }

    /**
     * 校验实名认证的姓名（2-20个汉字，可含·）和身份证号（15位数字或17位数字加校验位）
     */
    public static boolean checkRealnameInput(Context context, EditText name, EditText idNumber) {
        // Trimmed text is only used for checking. The field itself keeps any surrounding spaces.
        String realName = name.getText().toString().trim();
        if (realName.length() == 0) {
            return fail(context, name, "请输入真实姓名");
        }
        if (!REAL_NAME.matcher(realName).matches()) {
            return fail(context, name, "姓名格式不正确，请输入真实姓名");
        }
        String idCard = idNumber.getText().toString().trim();
        if (idCard.length() == 0) {
            return fail(context, idNumber, "请输入身份证号");
        }
        if (!ID_CARD.matcher(idCard).matches()) {
            return fail(context, idNumber, "身份证号格式不正确，请输入正确的身份证号");
        }
        return true;
    }

    /**
     * 校验手机号（6-15位数字，区号另选）
     */
    public static boolean checkPhoneInput(Context context, TextView phone) {
        String number = phone.getText().toString().trim();
        if (number.length() == 0) {
            return fail(context, phone, "请输入手机号");
        }
        if (!PHONE.matcher(number).matches()) {
            return fail(context, phone, "手机号格式不正确，请输入正确的手机号");
        }
        return true;
    }

    /**
     * 付费下载校验，为true时拒绝登录。h5_paid_download：1已购买，0未购买，-1服务器未返回；
     * sameSign：1签名与本地createSign一致，0不一致，-1无签名。
     * 服务器返回了购买状态时，只有"已购买且签名一致"才放行；未返回时，声明为付费游戏（ObraTix_PaidGame）则拒绝。
     */
    public static boolean isPaidDownloadBlocked(int h5PaidDownload, int sameSign) {
        // A status of -1 ignores sameSign entirely and falls back to the paidGame setting.
        if (h5PaidDownload == -1) {
            return SdkConfig.paidGame;
        }
        // Traced cases: (1,1) returns false, while (1,0), (0,1), (0,0) and any unlisted status
        // such as 2 all return true.
        return !(h5PaidDownload == 1 && sameSign == 1);
    }

    /**
     * 重建服务器的付费下载签名：小写十六进制MD5(按键名升序依次拼接各值（null按空串） + SdkConfig.appKey)，
     * 即 md5(h5_paid_download + requestId + timestamp + uid + appKey)
     */
    public static String createSign(HashMap<String, String> params) {
        StringBuilder source = new StringBuilder();
        // Copying into a TreeMap orders entries by key in String natural order, where uppercase
        // sorts before lowercase, so the result does not depend on HashMap iteration order. For
        // example, {b=2, a=1} with appKey k gives the source "12k".
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
            if (entry.getValue() != null) {
                source.append(entry.getValue());
            }
        }
        if (SdkConfig.appKey != null) {
            source.append(SdkConfig.appKey);
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(source.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // The 0xFF mask and %02x give two lowercase digits per byte, so 0x0A becomes "0a"
                // and the 16-byte digest always yields 32 characters.
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
            // An empty string never equals a 32-character digest, so a failed hash cannot match a
            // real signature.
            return "";
        }
    }

    /**
     * Returns false so each caller can report the error and exit in one statement.
     */
    private static boolean fail(Context context, TextView field, String message) {
        ToastUtils.showShort(context, message);
        field.requestFocus();
        return false;
    }
}
