/*
 * Displays the SDK service agreement, service.html from the app's assets, in a WebView that keeps
 * link navigation inside itself. While a page loads, a progress layout is shown and the loading
 * animation runs on the WebView; at 100 the layout is hidden and the title bar takes the page
 * title. Load errors open a dialog through DialogUtils, which onDestroy dismisses. The back button
 * only finishes the activity.
 */
package com.obratix.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obratix.android.utils.DialogUtils;
import com.obratix.android.utils.ResourceIds;

/**
 * SDK用户协议
 */
public class ObraTixAgreementActivity extends Activity {
    private WebView webView;
    private Animation loadAnim;
    private ImageButton backButton;
    private Context context;
    private LinearLayout progressLayout;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutRes.obratixActivityAgreement);
        this.context = this;

        webView = (WebView) this.findViewById(ResourceIds.IdRes.obratixAgreementWebView);
        titleView = (TextView) this .findViewById(ResourceIds.IdRes.obratixAgreementTitlerTitle);
        backButton = (ImageButton) this.findViewById(ResourceIds.IdRes.obratixIdButtonBack);
        progressLayout = (LinearLayout) this.findViewById(ResourceIds.IdRes.obratixLinearLayoutLoad);
        loadAnim = AnimationUtils.loadAnimation(context, ResourceIds.AnimRes.obratixLoading);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Settings are applied before the clients are attached and before loadUrl, so the first
        // page already loads with them.
        configureWebView();
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // newProgress runs from 0 to 100; multiplying by 100 maps it onto the 0 to 10000
                // range of the window progress bar, so 100 becomes 10000.
                setProgress(newProgress * 100);
                // Each progress step below 100 restarts the animation from the beginning, so it
                // keeps replaying until loading ends.
                if (newProgress == 100) {
                    progressLayout.setVisibility(View.GONE);
                    // The title is read only once progress reaches 100, so it comes from the
                    // finished document.
                    titleView.setText(webView.getTitle());
                } else {
                    progressLayout.setVisibility(View.VISIBLE);
                    webView.startAnimation(loadAnim);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // context is this activity, set in onCreate, so the cast holds; description comes
                // straight from WebView.
                DialogUtils.showDialog((Activity)context, "网络错误", description,
                        ResourceIds.DrawableRes.obratixIconInfo);
            }

            // 重写此方法表明点击网页里面的链接还是在当前的webview里跳转，不跳到浏览器那边
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true tells WebView the URL was handled, so it is the explicit loadUrl
                // here that performs the navigation.
                view.loadUrl(url);
                return true;
            }
        });
        webView.loadUrl("file:///android_asset/service.html");
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);

        int densityDpi = getResources().getDisplayMetrics().densityDpi;

        // Zoom stays MEDIUM for densities not listed, such as xhdpi (320); high density (240) uses
        // FAR and low density (120) uses CLOSE.
        WebSettings.ZoomDensity zoomDensity = ZoomDensity.MEDIUM;
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_HIGH:
                zoomDensity = ZoomDensity.FAR;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                zoomDensity = ZoomDensity.MEDIUM;
                break;
            case DisplayMetrics.DENSITY_LOW:
                zoomDensity = ZoomDensity.CLOSE;
                break;
        }
        settings.setDefaultZoom(zoomDensity);

        // The font is 20 for low and medium density and 16 otherwise; any density without a case
        // keeps the starting value 16.
        int fontSize = 16;
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                fontSize = 20;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                fontSize = 20;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                fontSize = 16;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                fontSize = 16;
                break;
        }
        settings.setDefaultFontSize(fontSize);
        // 本地存储

        settings.setDomStorageEnabled(true);

        // 关闭插件支持
        settings.setPluginState(PluginState.OFF);

        // 设置环境编码
        settings.setDefaultTextEncodingName("utf-8");
        // 打开WebView的各种功能
        webView.setLongClickable(true);
        webView.setScrollbarFadingEnabled(true);
        webView.setDrawingCacheEnabled(true);

        // 设置WebView支持编辑模式相关
        webView.requestFocus();
        // Scrollbars are drawn over the content at the view's edge, and the horizontal bar is
        // hidden.
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setHorizontalScrollBarEnabled(false);
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super.onDestroy so one opened by onReceivedError closes
        // together with this screen.
        DialogUtils.dismissDialog();
        super.onDestroy();
    }

}
