/*
 * Shows a web page, or inline HTML, in a ProgressWebView placed inside a pull-to-refresh layout,
 * and exposes hooks that subclasses override to change its behaviour. onCreateContentView runs
 * first: it builds the web view and the error panel. onActivityPrepared then configures settings
 * and installs the page and chrome clients. It attaches a JavaScript bridge named "phone" only for
 * inline data or allowlisted hosts, and finally loads either mUrl or mData. A clicked link opens
 * in a new InWebFragment instead of replacing the current page. A load error hides the web view
 * behind an error panel until the user taps reload.
 */
package com.valdavio.littleant.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdavio.littleant.CardApp;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.inf.JSInterface;
import com.valdavio.littleant.widget.ExSwipeRefreshLayout;
import com.valdavio.littleant.widget.ProgressWebView;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import littleant.valdavio.com.littleant_classcard.R;

@SuppressLint("ValidFragment")
public class WebViewFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        ProgressWebView.OnPageLoadListener {
    /**
     * This is the default title. Received page titles replace it unless they look like URLs.
     * shouldOverrideUrlLoading only intercepts links while this is non-null.
     */
    protected String mTitle = "这是一个链接";
    protected String mUrl;
    /**
     * Cleared at the start of every page load, before the subclass onPageStarted hook runs.
     */
    protected List<String> mImages = new ArrayList<String>();

    protected ProgressWebView mWeb;
    private boolean isSuccess = false;
    /**
     * Set to true by onReceivedError and exposed through getIsError. Nothing shown here clears it
     * again after a later successful load.
     */
    private boolean isError = false;
    protected ExSwipeRefreshLayout mPulltorefresh;
    private LinearLayout ll_error;
    private TextView tv_reload;
    private boolean isFinishWeb = true;
    private View mErrorView;
    /**
     * Created in onActivityPrepared. Until then it is null, and responseJSCallBack does nothing.
     */
    private JSInterface jsInterface;

    public WebViewFragment() {
        super();
    }

    @SuppressLint("ValidFragment")
    public WebViewFragment(String url) {
        mUrl = url;
        Log.d("xgw2", "_" + url);
    }

    protected boolean hasBg(){
    	return false;
    }
    
    private byte[] mData;
    /**
     * The bytes are decoded later with the platform default charset and loaded as HTML. They are
     * used only when no URL was given.
     */
    @SuppressLint("ValidFragment")
    public WebViewFragment(byte[] data) {
        mData = data;
    }

    protected boolean zoomAble() {
        return false;
    }

    @Override
    protected boolean hasCreateNotes() {
        return false;
    }

    protected  boolean shareAble(){
        return true;
    }

    public void autoRefresh() {
        reload();
    }

    /**
     * This reports true when the web view has not been built yet or has already been destroyed, so
     * callers treat a missing view as busy.
     */
    public boolean isLoading() {
        return mWeb == null ||mWeb.isLoading();
    }

    public boolean hasProgress() {
        return true;
    }

    public boolean getIsError(){
        return isError;
    }

    /**
     * 是否能够进行url解析
     */
    public boolean isCanShouldOverride() {
        // When a subclass returns false, link clicks fall through to WebViewClient's default
        // handling, and no InWebFragment is opened.
        return true;
    }
    /**
     * Clears the cache, history and form data only when the installed versionCode is 800 or lower.
     * For example, 750 triggers clearing and 801 does not. A lookup failure is printed and
     * ignored.
     */
    private void checkAndCleanCache(WebView webView, Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
            int version = packageInfo.versionCode;
            if (version <= 800 && webView != null) {//清理缓存
                webView.clearCache(true);
                webView.clearHistory();
                webView.clearFormData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @SuppressLint({ "NewApi", "SetJavaScriptEnabled", "DefaultLocale",
            "WrongConstant" })
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onActivityPrepared(Bundle data) {
        mPulltorefresh.setCanRefresh(refreshable());
        if (mPulltorefresh != null) {
            mPulltorefresh.setOnRefreshListener(this);
        }
        checkAndCleanCache(mWeb, getActivity());
        mWeb.getSettings().setLoadWithOverviewMode(true);
        mWeb.getSettings().setJavaScriptEnabled(true);
        mWeb.getSettings().setDatabaseEnabled(true);

        // The app cache is stored in the app's private "cache" directory from getDir, so it stays
        // separate from the normal cache directory.
        final String cacheDirPath = getActivity().getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        Log.d("xgw2","cacheDirPath::"+cacheDirPath);
        mWeb.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        mWeb.getSettings().setAppCachePath(cacheDirPath);
        mWeb.getSettings().setAppCacheEnabled(true);
        if(hasProgress()){
            mWeb.setProgressVisiblity(true);
        }else{
            mWeb.setProgressVisiblity(false);
        }
        if (fullAble()) {
            mWeb.getSettings().setUseWideViewPort(true);
        }
        // Mixed-content mode is set only on API 21 and above, where the setting exists.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            mWeb.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        mWeb.getSettings().setDomStorageEnabled(true);
        if (zoomAble()) {
            mWeb.getSettings().setBuiltInZoomControls(true);
            mWeb.getSettings().setSupportZoom(true);
            mWeb.getSettings().setDisplayZoomControls(false);
        }
        // 开启地理定位
        mWeb.getSettings().setGeolocationEnabled(true);
        mWeb.setWebViewClient(new WebViewClient() {
            private boolean isFirst;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isCanShouldOverride()){
                    return WebViewFragment.this.shouldOverrideUrlLoading(view, url);
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // The error panel replaces the web view. It stays until the tv_reload click in
                // onCreateContentView makes the view visible again and reloads.
                isError = true;
                isSuccess = false;
                ll_error.setVisibility(View.VISIBLE);
                mWeb.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                super.onReceivedClientCertRequest(view, request);
                Log.d("xgw2", "onReceivedClientCertRequest");
                // Client certificate requests are always declined, so pages that ask for one
                // continue without a certificate.
                request.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d("xgw2", "onPageStarted");
                mImages.clear();
                WebViewFragment.this.onPageStarted(view, url, favicon);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                Log.d("xgw2", "onLoadResource");
            }
        });
        mWeb.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (!title.contains("http") && !title.contains("www")) {
                    mTitle = title;
                    WebViewFragment.this.setTitle(mTitle);
                } else {
                    mTitle = "这是一个链接";
                    WebViewFragment.this.setTitle(mTitle);
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Returning false leaves console messages to WebView's default handling.
                return false;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // 只允许白名单里的网页定位，且不记住
                callback.invoke(origin, isWhiteUrl(origin), false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public boolean onJsAlert(final WebView view, String url, String message, final JsResult result) {
                // JavaScript alerts are cancelled without being shown. Returning true tells
                // WebView the alert was handled, so the page continues at once.
                result.cancel();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // The dialog cannot be cancelled, so the page's confirm() call waits until the
                // user picks OK or Cancel. These map to result.confirm() and result.cancel().
                AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
                final AlertDialog dialog = build.create();
                dialog.setCancelable(false);
                dialog.setMessage(message);
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.button_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                result.confirm();
                            }
                        });
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.button_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                result.cancel();
                            }
                        });
                dialog.show();
                return true;
            }
        });
        // The bridge is always created, but it is exposed to the page only for inline data (mUrl
        // is null) or an allowlisted start URL.
        jsInterface = onCreateJsInterface();
        if (mUrl == null || isWhiteUrl(mUrl)) {
            addJavascriptInterface(jsInterface, "phone");
        }
        // mUrl takes precedence over mData. If both are null, nothing is loaded.
        if (mUrl != null) {
            loadWebUrl();
        } else if (mData != null) {
            loadData(new String(mData));
        }
        Log.e("WebDebug", "mUrl:" + mUrl);
    }
    
    @Override
	protected String onCreateEmptyMessage() {
		return "网页加载失败";
	}

    protected JSInterface onCreateJsInterface() {
        return new JSInterface(this);
    }

    protected boolean fullAble() {
        return false;
    }

    @Override
    public void onPageLoaded() {
    }

    public void loadWebUrl() {
        loadUrl(mUrl);
    }

    private boolean isWhiteUrl(String url) {
        if (url == null) {
            return false;
        }
        if (url.startsWith("javascript:")) {
            return true;
        }
        if (url.startsWith("www.")) {
            url = "http://" + url;
        }
        String host;
        try {
            host = new URI(url).getHost();
        } catch (Exception e) {
            return false;
        }
        if (host == null) {
            return false;
        }
        host = host.toLowerCase();
        return host.equals("school.example")
                || host.endsWith(".school.example")
                || host.equals(URI.create(CardApp.BASE_URL).getHost())
                || host.equals("203.0.113.11")
                || host.equals("203.0.113.12")
                || host.equals("203.0.113.13")
                || host.equals("203.0.113.14");
    }

    protected boolean shouldOverrideUrlLoading(WebView view,
                                               String url) {
        if (mTitle != null) {
            try {
                URI uri = new URI(url);
                String scheme = uri.getScheme();
                if (scheme != null
                        && !"http".equals(scheme)
                        && !"rtmp".equals(scheme)
                        && !"www".equals(scheme)
                        && !"https".equals(scheme)
                        && !"weixin://".equals(scheme)
                        && !"mqq://".equals(scheme)) {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The new fragment inherits this fragment's hasRightLogo value, so a chain of opened
            // links keeps the same setting.
            startFragment(new InWebFragment(url, hasRightLogo()));
            return true;
        }
        return false;
    }


    @SuppressLint("JavascriptInterface")
    protected void addJavascriptInterface(Object itf, String name) {
        mWeb.addJavascriptInterface(itf, name);
    }

    public void loadData(String data) {
        // The HTML is encoded as base64 first, so characters such as '#' or '%' in the markup are
        // not read as URL syntax by loadData.
        mWeb.loadData(Base64.encodeToString(data.getBytes(), Base64.NO_PADDING), "text/html; charset=UTF-8", "base64");
    }

    public void loadUrl(String url) {
        if (url != null && url.startsWith("www.")) {
            url = "http://" + url;
        }
        Log.e("WebDebug", "url:" + url);
        // After onDestroy sets mWeb to null, loading becomes a no-op.
        if (mWeb != null) {
            if (url.startsWith("javascript:")) {
                mWeb.loadUrl(url);
            } else {
                mWeb.loadUrl(url);
            }
        }
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater,
                                    ViewGroup container) {
        ViewGroup root = (ViewGroup) inflater.inflate(
                R.layout.ex_webview_layout, container, false);
        mPulltorefresh = (ExSwipeRefreshLayout) root
                .findViewById(R.id.pull_to_refresh);

        // The web view is created in code and inserted at index 0, so it becomes the first child
        // of the refresh layout.
        mWeb = new ProgressWebView(inflater.getContext());
        mWeb.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if(hasBg()){
            mWeb.setBackgroundColor(getResources().getColor(R.color.main_bg_color));
        }

        // 设置错误页面
        ll_error = (LinearLayout) root.findViewById(R.id.ll_error);
        tv_reload = (TextView) root.findViewById(R.id.tv_reload);
        // Reloading from the error panel restores the web view and enables pull-to-refresh,
        // whatever refreshable() returns.
        tv_reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ll_error.setVisibility(View.GONE);
                mWeb.setVisibility(View.VISIBLE);
                mPulltorefresh.setCanRefresh(true);
                reload();
            }
        });
        mWeb.setOnPageLoadListener(this);
        mPulltorefresh.addView(mWeb, 0);
        return root;
    }

    protected void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    protected void onPageFinished(WebView view, String url) {
    }

    @Override
    protected boolean hasActionBar() {
        return true;
    }

    public boolean refreshable() {
        return false;
    }
    /**
     * To disable pulling, the method finds the parent SwipeRefreshLayout's private mRefreshing
     * field by reflection and forces it to true. That makes the following setRefreshing(false) see
     * a state change and run its stop logic, even when no refresh was in progress. If the field is
     * not found, nothing is changed.
     */
    public void setRefreshAble(boolean refreshAble){
        if(!refreshAble){
            try {
                Class c = mPulltorefresh.getClass();
                // the refreshing flag lives in the parent SwipeRefreshLayout
                Field[] fields = c.getSuperclass().getDeclaredFields();
                for (int i = 0; i < fields.length; i++) {
                    Field field = fields[i];
                    String fieldName = field.getName();
                    if (fieldName.equals("mRefreshing")) {
                        field.setAccessible(true);
                        field.set(mPulltorefresh, true);
                        mPulltorefresh.setRefreshing(false);
                        mPulltorefresh.setCanRefresh(false);
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            mPulltorefresh.setCanRefresh(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The order is stop, remove children, then destroy. mWeb is then set to null, so later
        // loadUrl calls are skipped and isLoading reports true.
        if(mWeb!=null) {
            mWeb.stopLoading();
            mWeb.removeAllViews();
            mWeb.destroy();
            mWeb = null;
        }
    }


    @Override
    public void onRefresh() {
        // The reload runs after 100 ms, and the spinner is cleared in the same step, whether or
        // not the page has finished loading.
        postDelayed(new Runnable() {

            @TargetApi(Build.VERSION_CODES.GINGERBREAD)
            @Override
            public void run() {
                mWeb.reload();
                if (mPulltorefresh.isRefreshing()) {
                    mPulltorefresh.setRefreshing(false);
                }
            }
        }, 100);

    }

    /**
     * After going back in web history, the method requests a layout and an invalidate so the view
     * redraws.
     */
    public void goBack() {
        mWeb.goBack();
        mWeb.requestLayout();
        mWeb.invalidate();
    }

    public void reload() {
        mWeb.reload();
        mWeb.requestLayout();
        mWeb.invalidate();
    }

    protected boolean hasRightLogo() {
        return true;
    }

    /**
     * A named public static class, as the support library adds no other kind of fragment.
     */
    public static class InWebFragment extends WebViewFragment {
        /**
         * Passed in from the opening fragment's hasRightLogo, so it overrides the base default of
         * true.
         */
        private final boolean rightLogo;

        public InWebFragment(String url, boolean rightLogo) {
            super(url);
            this.rightLogo = rightLogo;
        }

        @Override
        protected boolean hasRightLogo() {
            return rightLogo;
        }

        /**
         * Back closes this fragment directly instead of stepping back through web history, and
         * returns true.
         */
        @Override
        public boolean back() {
            finish();
            return true;
        }
    }

    /**
     * 执行相应的js方法
     */
    public void responseJSCallBack(String response) {
        // Forwards a response to the page's bridge. Before onActivityPrepared has created the
        // bridge, the call is ignored.
        if (jsInterface != null) {
            jsInterface.responseCallBack(response);
        }
    }


}
