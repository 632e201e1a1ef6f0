/*
 * Shared base for the SDK's screens: it opens the agreement screen, consumes touch-downs that land
 * outside the window, and loads captcha and other images on background threads through
 * DynamicLoader.authApi. Captcha loading has a first-time path: when SdkConfig.captchaSkipOnce is
 * set and no captcha has been fetched yet, a request to SdkConfig.captchaUrl is made first and its
 * result discarded, then the normal load runs. Because isFirstTimeGetCaptcha is static, that path
 * runs once for all subclasses while the class stays loaded.
 */
package com.obratix.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.obratix.android.DynamicLoader;
import com.obratix.android.api.ObraTixExceptionCode;
import com.obratix.android.api.SdkConfig;
import com.obratix.android.utils.ImageUtils;
import com.obratix.android.utils.LogUtils;
import com.obratix.android.utils.ToastUtils;

/**
 * SDK界面的基类
 */
public class BaseActivity extends Activity {

    /** 上下文，用于Toast，Dialog全局指定Context */
    public Context mContext = this;
    /** 账号是否需要重设密码的状态值*/
    public final String STATUS_RESET_PWD = "1";
    public final String STATUS_NO_RESET_PWD = "";
    /** 界面切换动画 */
    public Animation anim_to_left, anim_from_right;

    /**保存是否第一次刷新验证码*/
    public static boolean isFirstTimeGetCaptcha = true;

    /**
     * 显示SDK用户协议
     */
    public void showAgreement() {
        Intent intent = new Intent(mContext, ObraTixAgreementActivity.class);
        startActivity(intent);
    }

    /**
     * 在窗口外按下时消费该事件
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is checked; move and up events always go to the default handler.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
        
            // Returning true consumes the tap, so it never reaches Activity's default handling,
            // which can close the window when finish-on-touch-outside is set.
            if (isOutsideTouch(this, event)) {
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    private boolean isOutsideTouch(Activity act, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        // The slop widens the window bounds: with slop 16 and a 400-pixel-wide decor view, x from
        // -16 to 416 counts as inside, while -17 or 417 is outside.
        int slop = ViewConfiguration.get(act).getScaledWindowTouchSlop();
        View decorView = act.getWindow().getDecorView();
        if ((x < -slop) || (y < -slop) || (x > (decorView.getWidth() + slop))
                || (y > (decorView.getHeight() + slop))) {
            return true;
        }
        return false;
    }
    
    /** 加载验证码*/
    public void doGetCaptcha(ImageView imageView) {
    	// The skip-once path runs only when captchaSkipOnce is true and this is still the first
    	// fetch; in every other case the captcha is loaded directly.
    	if (SdkConfig.captchaSkipOnce==false || isFirstTimeGetCaptcha==false) {
    		loadCaptcha(imageView);
        } else {
        	refreshCaptcha(SdkConfig.captchaUrl,imageView);
        }
    }

    /** 加载验证码*/
    private void loadCaptcha(ImageView imageView) {
        new AsyncTask<View, String, Bitmap>() {
            private ImageView imageView;
            @Override
            protected Bitmap doInBackground(View... params) {
                // The target view arrives through execute's argument and is kept in a field so
                // showCaptcha, run on the UI thread, can reach it.
                imageView = (ImageView) params[0];
                Bitmap result = null;
                try {
                    // A null URL is passed here, while refreshCaptcha passes captchaUrl; on error
                    // the result stays null and the error text is queued as a toast through
                    // publishProgress.
                    result = DynamicLoader.authApi.loadAvatar(mContext, null);
                } catch (ObraTixExceptionCode e) {
                    LogUtils.printExceptionStackTrace(e);
                    String msg = e.getErrorMessage();
                    publishProgress("获取失败: " + msg);
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(String... messages) {
                showProgressMessage(messages);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                showCaptcha(result);
            }

            private void showProgressMessage(String... messages) {
                if (null == messages) {
                    return;
                }

                // Only the first message is shown; doInBackground publishes a single string.
                ToastUtils.showLong(mContext, messages[0]);
            }

            private void showCaptcha(Bitmap bitmap) {
                // The bitmap is passed on even when it is null; unlike loadImageWithFallback there
                // is no fallback image.
                ImageUtils.setBitmap(imageView, bitmap);
            }

        }.execute(imageView);
    }
    /** 刷新验证码*/
    private void refreshCaptcha(final String captchaUrl,final ImageView imageView) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... values) {
                try {
                    // The returned bitmap is ignored; only the request itself matters here, and a
                    // failure is just logged.
                    DynamicLoader.authApi.loadAvatar(mContext,captchaUrl );
                } catch (ObraTixExceptionCode e) {
                    LogUtils.printExceptionStackTrace(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
            	// The flag is cleared after the request ends, whether it succeeded or failed, so
            	// the following loadCaptcha and every later doGetCaptcha take the direct path.
            	isFirstTimeGetCaptcha = false;
                loadCaptcha(imageView);
            }

        }.execute();
    }

    /** 加载图片，如果有错误就提示为指定错误图片*/
    protected void loadImageWithFallback(ImageView imageView,
            final String url, final int fallbackRes) {
        new AsyncTask<View, String, Bitmap>() {
            private ImageView imageView;

            @Override
            protected Bitmap doInBackground(View... params) {
                imageView = (ImageView) params[0];
                Bitmap result = null;
                try {
                    // On failure result stays null, and showBitmap then decides whether to show
                    // fallbackRes.
                    result = DynamicLoader.authApi.loadImage(mContext, url);
                } catch (ObraTixExceptionCode e) {
                    // 出错时返回空，由调用方显示错误图片
                    e.getErrorMessage();
                    LogUtils.printExceptionStackTrace(e);
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(String... messages) {
                showProgressMessage(messages);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                showBitmap(result);
            }

            private void showProgressMessage(String... messages) {
                if (null == messages) {
                    return;
                }

                ToastUtils.showLong(mContext, messages[0]);
            }

            private void showBitmap(Bitmap bitmap) {
                // A fallbackRes of 0 means no fallback: with a null bitmap and 0 the view keeps
                // whatever image it already had.
                if (null != bitmap) {
                    ImageUtils.setBitmap(imageView, bitmap);
                } else if (fallbackRes != 0) {
                    imageView.setImageResource(fallbackRes);
                }
            }

        }.execute(imageView);
    }

}
