/*
 * Keeps at most one progress dialog and one alert dialog in static fields. Each show method first
 * closes the current dialog of its kind. Each dismiss method clears the field even if closing
 * failed.
 */
package com.obratix.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * 全局唯一的进度框和提示框，关闭方法在没有对话框时也可安全调用
 */
public class DialogUtils {

    private static ProgressDialog progressDialog;
    private static AlertDialog alertDialog;

    /**
     * 显示进度框，已有的进度框先关闭
     */
    public static void showProgressDialog(Context context, String title, String message,
                                          boolean indeterminate, boolean cancelable) {
        dismissProgressDialog();
        // A finishing Activity gets no dialog because its window is going away; a non-Activity
        // context skips this check.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        progressDialog = ProgressDialog.show(context, title, message, indeterminate, cancelable);
    }

    public static void dismissProgressDialog() {
        dismiss(progressDialog);
        // Cleared even when closing threw, so the next show does not try to close the stale dialog
        // again.
        progressDialog = null;
    }

    /**
     * 显示带图标的提示框，已有的提示框先关闭
     */
    public static void showDialog(Activity activity, String title, String message, int iconResId) {
        dismissDialog();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The OK button has no listener, so tapping it just closes the dialog.
        alertDialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setIcon(iconResId)
                .setPositiveButton("确定", null)
                .show();
    }

    public static void dismissDialog() {
        dismiss(alertDialog);
        alertDialog = null;
    }

    private static void dismiss(Dialog dialog) {
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException e) {
            // 所属窗口已销毁
            LogUtils.printExceptionStackTrace(e);
        }
    }
}
