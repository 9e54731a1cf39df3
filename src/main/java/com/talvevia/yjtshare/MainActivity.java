/*
 * Hosts a hybrid app screen: a full-height WebView loads either the bundled asset index page or a
 * URL passed in the launching Intent. A JavaScript bridge named appJsContext lets the page open
 * and close further instances of this same activity, share to WeChat, save images, scan codes,
 * locate the device, download an APK and start WeChat, Alipay or UnionPay payments. Slow work
 * (bitmap fetching, Alipay payV2, geocoding) runs on plain threads and answers the page by
 * evaluating JavaScript callbacks such as paymentFun, getLocationResult and ScanrebackData on the
 * UI thread. Results of launched activities come back through onActivityResult, while WeChat and
 * Alipay app payments are reported from onResume through the isWXZFB and isSuccess flags. A bound
 * ReceiveMsgService reports connectivity changes that show or hide a network banner, and EventBus
 * carries page events to every open instance.
 */
package com.talvevia.yjtshare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jaeger.library.StatusBarUtil;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.talvevia.yjtshare.dsjc.R;
import com.talvevia.yjtshare.util.ImageUtil;
import com.talvevia.yjtshare.util.UpdateUtil;
import com.unionpay.UPPayAssistEx;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;
import me.leefeng.promptlibrary.PromptButton;
import me.leefeng.promptlibrary.PromptButtonListener;
import me.leefeng.promptlibrary.PromptDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Each instance acts as one browser window. A window started without HOME_URL is the root: it
 * loads the bundled index page, cannot be swiped away or closed by the page, and exits the app
 * only on a double back press.
 */
public class MainActivity extends SwipeBackActivity {

    /**
     * Intent extra key for the page to load; an empty or absent value makes the window the root
     * window (see initLoad, closeWindow and back).
     */
    public static final String EXTRA_URL = "HOME_URL";
    public static final String LOGIN_URL = "LOGIN_URL";
    public static final String ACTIVITY_URL = "ACTIVITY_URL";
    /**
     * Static result flag for app-to-app payments: payWX and payAliPayMiniPro reset it to false
     * before leaving the app, and onResume hands its current value to the page through paymentFun,
     * so anything recording a successful payment has to set it before this activity resumes.
     */
    public static boolean isSuccess;
    WebView wvDetail;
    WebView payWebView;

    ProgressBar progressBar;

    LinearLayout llFitsTop;
    LinearLayout llFitsBottom;
    TextView tvNetworkState;

    private PermissionsHelper mPermissionsHelper;
    private String home_url = "";
    private String login_url = "";
    private String activity_url = "";
    /**
     * Pixel height of the system status bar, read in onCreate; it stays 0 when the platform
     * dimension is not found, and the WebView then fills the whole root view height.
     */
    private int statusBarHeight = 0;
    private String mFailingUrl = "";
    /**
     * Last connectivity state reported by ReceiveMsgService; it starts true, so a first report of
     * connected changes nothing and only a real transition updates the banner.
     */
    private boolean conncetState = true;
    private String weixinPayMessage = "";
    /**
     * True during the 2000 ms after the first back press in the root window; a Timer thread resets
     * it.
     */
    private Boolean isSecondPressed = false;
    private Gson gson = new Gson();
    private PromptDialog promptDialog;
    private UpdateUtil updateUtil;
    /**
     * Request code for ScanActivity; it differs from FILECHOOSER_RESULTCODE (100) and from the 0
     * used for the location settings screen, so onActivityResult can tell the three apart.
     */
    private final int SCAN_CODE = 101;
    /**
     * Set when control is handed to WeChat or Alipay; onResume clears it and reports the payment
     * result once on return.
     */
    private boolean isWXZFB = false;

    /**
     * Starts a window without HOME_URL, so the new instance behaves as a root window and loads the
     * bundled index page.
     */
    public static void show(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, MainActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Applies window flags right after inflation: from Lollipop on, the app draws the system bar
     * backgrounds itself with a transparent status bar and a translucent navigation bar, so
     * content extends under both; older versions only get a translucent status bar. initStatusBar
     * later shortens the WebView by statusBarHeight to compensate.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Order matters: the EventBus registration and statusBarHeight must exist before initData,
     * because initData starts the layout pass whose listener sizes the WebView from
     * statusBarHeight and then loads the first page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        EventBus.getDefault().register(this);
        Log.i("ac3", "asdg");
        promptDialog = new PromptDialog(this);
        // Looks up the platform status_bar_height dimension by name; an identifier of 0 means it
        // is absent, which leaves statusBarHeight at 0 and the status bar icon mode untouched.
        int identifier = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (identifier > 0) {//获取statusBarHeight高度
            statusBarHeight = getResources().getDimensionPixelSize(identifier);
            StatusBarUtil.setLightMode(this);
        }
        wvDetail = findViewById(R.id.wbv);

        progressBar = findViewById(R.id.download_progressbar);
        // Failures here are only logged; startLocation later relies on the locationManager and
        // geocoder set by initLocation.
        try {
            initLocation();
        } catch (Exception e) {
            e.printStackTrace();
        }
        initData();
        // Inserted at index 0 so the list keeps the newest window first; onDestroy removes it
        // again.
        MyApplication.activities.add(0, this);
    }


    /**
     * Defers sizing until the root view has been measured and runs only once, because the listener
     * removes itself on its first call. The content view becomes as tall as the root view plus its
     * own top padding, and the WebView as tall as the root view minus the status bar, e.g. a 2200
     * px root with a 66 px status bar gives a 2134 px WebView. The first page load, initLoad,
     * happens only after this sizing.
     */
    private void initStatusBar() {
        final View rootView = findViewById(R.id.rootView);
        final View rootContentView = findViewById(R.id.rootContentView);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = rootView.getViewTreeObserver();
                // Removed before any work so later layout passes neither resize the views again
                // nor reload the home page.
                obs.removeOnGlobalLayoutListener(this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup.LayoutParams layoutParams = rootContentView.getLayoutParams();
                        layoutParams.height = rootView.getHeight() + rootContentView.getPaddingTop();
                        rootContentView.setLayoutParams(layoutParams);

                        ViewGroup.LayoutParams wvDetailLayoutParams = wvDetail.getLayoutParams();
                        wvDetailLayoutParams.height = rootView.getHeight() - statusBarHeight;
                        wvDetail.setLayoutParams(wvDetailLayoutParams);

                        initLoad();
                    }
                });

            }
        });
    }

    /**
     * Estimates the navigation bar size as the gap between the real display size and the area
     * available to the app. A bar at the side shows up as missing width and is returned first;
     * otherwise the missing height is returned. Example: real 1080x2340 with a usable 1080x2208
     * gives a width gap of 0, so 132 is returned; with no bar both gaps are 0 and 0 is returned.
     */
    public static int navigationBarExist(WindowManager wm) {
        Display d = wm.getDefaultDisplay();
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        d.getRealMetrics(realDisplayMetrics);
        int realHeight = realDisplayMetrics.heightPixels;
        int realWidth = realDisplayMetrics.widthPixels;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        d.getMetrics(displayMetrics);
        int displayHeight = displayMetrics.heightPixels;
        int displayWidth = displayMetrics.widthPixels;
        int w = realWidth - displayWidth;
        if (w > 0) {
            return w;
        }
        return realHeight - displayHeight;
    }

    /**
     * Handles results in sequence: the latest PermissionsHelper sees every result first (for
     * returns from the settings page), then a UnionPay pay_result extra is checked, then the file
     * chooser and the QR scanner requests; anything else goes to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mPermissionsHelper != null) {
            mPermissionsHelper.activityResult(this, requestCode);
        }
        //云闪付支付回调
        if (data != null && data.getExtras() != null && data.getExtras().getString("pay_result") != null && isPay) {
            // Reached only while isPay was set by startPay, and isPay is cleared so a later result
            // cannot report the same payment twice. success reports true to paymentFun, fail and
            // cancel report false with a toast, and any other value is ignored.
            isPay = false;
            String payResult = data.getExtras().getString("pay_result");
            if (payResult.equalsIgnoreCase("success")) {
                wvDetail.evaluateJavascript("javascript:paymentFun('true')", null);
            } else if (payResult.equalsIgnoreCase("fail")) {
                wvDetail.evaluateJavascript("javascript:paymentFun('false')", null);
                Toast.makeText(this, "云闪付支付失败", Toast.LENGTH_SHORT).show();
            } else if (payResult.equalsIgnoreCase("cancel")) {
                wvDetail.evaluateJavascript("javascript:paymentFun('false')", null);
                Toast.makeText(this, "已取消支付", Toast.LENGTH_SHORT).show();
            }
        }

        // The callback stored by onShowFileChooser must receive exactly one value, so each branch
        // here passes one and then clears mUploadMessage.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (RESULT_OK == resultCode) {

                if (null == mUploadMessage) {
                    return;
                }
                // A photo from the camera is written to mCapturedImageURI, so an existing file at
                // that path means the capture intent was used; otherwise the picked content URI
                // comes from the result data, and the capture URI is the fallback when that is
                // missing.
                Uri result = null;
                //判断capturedImageFile是否存在，存在说明是拍照返回的，由于资源会被系统回收，这里直接使用变量，否则要考虑恢复可能存在的变量
                if (new File(mCapturedImageURI.getPath()).exists()) {
                    result = mCapturedImageURI;
                } else {
                    if (data != null && resultCode == Activity.RESULT_OK) {
                        result = data.getData();
                    }
                }
                if (result == null) {
                    result = mCapturedImageURI;
                }

                mUploadMessage.onReceiveValue(new Uri[]{result});
                mUploadMessage = null;
                return;

            } else if (mUploadMessage != null) {

                // A cancelled chooser still answers with an empty array, which releases the page's
                // file input so it can be used again.
                mUploadMessage.onReceiveValue(new Uri[]{});
                mUploadMessage = null;
            }
        } else if (requestCode == SCAN_CODE && resultCode == RESULT_OK) {
            // The \p{C} class strips control and invisible format characters such as zero-width
            // ones before trimming, and gson.toJson turns the text into a quoted, escaped
            // JavaScript string literal, e.g. abc becomes "abc", so quotes in scanned text cannot
            // break the ScanrebackData call.
            String s = data.getStringExtra("scan_result");
            //这个正则表达式把零宽字符去掉了
            s = s.replaceAll("\\p{C}", "");
            wvDetail.evaluateJavascript("ScanrebackData(" + gson.toJson(s.trim()) + ")", null);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 初始化网络状态提示、WebView和页面参数
     */
    private void initData() {
        // Wires the network banner to open the wireless settings, configures the main WebView,
        // reads the Intent extras, binds ReceiveMsgService (whose connection callback drives the
        // banner through handler) and starts the deferred layout that ends in initLoad. The
        // WebView is configured before any page loads, so the bridge and clients are in place for
        // the first page.
        tvNetworkState = findViewById(R.id.tv_network_state);
        tvNetworkState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Settings.ACTION_WIRELESS_SETTINGS);
                startActivity(intent);
            }
        });
        initWebView(wvDetail);
        home_url = getIntent().getStringExtra(EXTRA_URL);
        login_url = getIntent().getStringExtra(LOGIN_URL);
        activity_url = getIntent().getStringExtra(ACTIVITY_URL);
        bindService(new Intent(this, ReceiveMsgService.class), serviceConnection, BIND_AUTO_CREATE);
        initStatusBar();
        updateUtil = new UpdateUtil(this, false);

    }

    /**
     * 加载主页网址
     */
    protected void initLoad() {
        // An empty or missing HOME_URL loads the bundled asset index page and disables swipe-back,
        // so the root window is only left through back(); any other URL enables swipe-back.
        if (TextUtils.isEmpty(home_url)) {
            wvDetail.loadUrl("file:///android_asset/www/index.html");
            setSwipeBackEnable(false);
        } else {
            setSwipeBackEnable(true);
            wvDetail.loadUrl(home_url);
        }
    }

    /**
     * Set by every startPay call, even for an unknown biztype; only the UnionPay branch of
     * onActivityResult reads and clears it.
     */
    private boolean isPay = false;

    /**
     * Creates the hidden payment WebView once and reuses it afterwards; it gets the same settings,
     * bridge and clients as the main view, so the Alipay forms it loads pass through the same
     * shouldOverrideUrlLoading and payInterceptorWithUrl logic.
     */
    protected void initPayWebView() {
        if (payWebView == null) {
            payWebView = new WebView(this);
            payWebView.setVisibility(View.GONE);
            RelativeLayout rootView = findViewById(R.id.rootView);
            rootView.addView(payWebView);
            initWebView(payWebView);
        }
    }

    /**
     * Applies one configuration to both the main and the payment WebView: JavaScript, DOM storage,
     * database and app cache under the private webcache folder, geolocation and the appJsContext
     * bridge. The wv parameter is captured so an error prompt reloads the view that failed rather
     * than always the main one.
     */
    protected void initWebView(final WebView wv) {


        WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);

        //设置页面是否支持视口
        webSettings.setUseWideViewPort(true);
        //设置媒体播放是否需要用户手势
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        // 加载页面以适应屏幕大小
        webSettings.setLoadWithOverviewMode(true);
        // 设置渲染优先级
        webSettings.setRenderPriority(WebSettings.RenderPriority.LOW);
        // 设置缓存模式、存储模式
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // One directory under the app's private files folder serves as database path, app cache
        // path and geolocation database path.
        String appCachePath = getFilesDir().getAbsolutePath() + APP_CACAHE_DIRNAME;
        webSettings.setDatabasePath(appCachePath);
        // 设置应用程序缓存区存储路径
        webSettings.setAppCachePath(appCachePath);
        webSettings.setAppCacheEnabled(true);

        // 打开定位功能
        webSettings.setGeolocationEnabled(true);
        // 设置定位路径
        webSettings.setGeolocationDatabasePath(appCachePath);

        //设置字体缩放需要时整数，如果需要设置缩放关闭setSupportZoom
        webSettings.setTextZoom(100);
        // Every page loaded in this WebView can call the JsInterface methods as appJsContext;
        // shouldOverrideUrlLoading below sends http and https links to foreign hosts to the system
        // browser instead of this view.
        wv.addJavascriptInterface(new JsInterface(), "appJsContext");
        wv.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                // Upper-casing once makes the scheme and host checks ignore case, while the
                // original url keeps its case for rewriting and parsing.
                String s=url.toUpperCase();
                if (s.startsWith("HTTP://WWW.PORTAL.EXAMPLE") && s.contains("LP=APP")) {
                    Intent intent =new Intent();
                    // Maps the portal's /WAP/ folder onto the bundled www assets and lower-cases
                    // only the path, keeping the query as it was. Example: a path of
                    // WAP/Shop/Item.html?id=5&lp=app becomes the asset shop/item.html?id=5&lp=app.
                    // Only the text between the first and a possible second question mark is kept
                    // as the query.
                    String[] split = url.replace("http://www.portal.example/WAP/", "file:///android_asset/www/").split("\\?");
                    // Any literal backslash-plus pair in the result becomes a plain plus sign
                    // before it is passed on as HOME_URL to the new window.
                    intent.putExtra(EXTRA_URL, (split[0].toLowerCase()+"?"+split[1]).replace("\\+", "+"));
                    intent.setClass(MainActivity.this, MainActivity.class);
                    MainActivity.this.startActivity(intent);
                    return true;
                }

                //用系统应用打开邮件、地图、电话链接
                if (s.startsWith("MAILTO:")||s.startsWith("GEO:")||s.startsWith("TEL:")) {
                    // Matched on the upper-cased text, so Tel:, tel: and TEL: links are all handed
                    // to the system through ACTION_VIEW.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    MainActivity.this.startActivity(i);
                    return true;
                }


                if (url == null) return false;
                // payInterceptorWithUrl returns true when it recognises an Alipay H5 payment URL
                // and takes it over. Both outcomes post to the UI thread before touching the
                // WebView: result code 9000 loads the return URL in the main WebView when one is
                // given, and any other code shows a mui alert in the page.
                if (new PayTask(MainActivity.this).payInterceptorWithUrl(url, true, new H5PayCallback() {
                    @Override
                    public void onPayResult(H5PayResultModel result) {
                        // 支付结果返回
                        if (result.getResultCode().equals("9000")) {
                            final String tempUrl = result.getReturnUrl();
                            if (!TextUtils.isEmpty(tempUrl)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        wvDetail.loadUrl(tempUrl);

                                    }
                                });
                            }
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    wvDetail.evaluateJavascript("mui.alert('未支付成功');", null);
                                }
                            });
                        }
                    }
                })) {
                    return true;
                }


                if (url.startsWith("yjtshare://")) {
                    Log.i("ac3", url);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            IWXAPI wxapi = WXAPIFactory.createWXAPI(MainActivity.this, null);
                            wxapi.registerApp(Constants.AppId);
                            PayReq payReq = new PayReq();
                            payReq.appId = Constants.AppId;
                            payReq.partnerId = "";
                            payReq.prepayId = "";
                            payReq.packageValue = Constants.PackageValue;
                            payReq.nonceStr = "";
                            payReq.timeStamp = "";
                            payReq.sign = "";

                            String param = url.substring(url.indexOf("?") + 1);
                            String[] params = param.split("&");
                            for (String item : params) {
                                // Only pairs that split into exactly two parts are used, so a key
                                // without a value or a value containing another equals sign is
                                // skipped. Plus signs become spaces before URL-decoding, so a
                                // literal plus has to arrive as %2B: noncestr=a+b gives a b, while
                                // noncestr=a%2Bb gives a+b.
                                String[] im = item.split("=");
                                if (im.length == 2) {
                                    String value = im[1].replace("+", " ");
                                    try {
                                        value = URLDecoder.decode(value, "UTF-8");
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                    switch (im[0]) {
                                        case "partnerid":
                                            payReq.partnerId = value;
                                            break;
                                        case "prepayid":
                                            payReq.prepayId = value;
                                            break;
                                        case "noncestr":
                                            payReq.nonceStr = value;
                                            break;
                                        case "timestamp":
                                            payReq.timeStamp = value;
                                            break;
                                        case "sign":
                                            payReq.sign = value;
                                            break;
                                        case "redirect_url":
                                            weixinPayMessage = value;
                                            break;
                                    }
                                }

                            }
                            // Only the boolean from sendReq is logged; this path does not set
                            // isWXZFB, so onResume reports nothing for it and the outcome is left
                            // to the weixinPay event handled in userEventBus.
                            Log.i("ac3", wxapi.sendReq(payReq) + "");
                        }
                    });

                    return true;
                }

                try {

                    // Hands app schemes to whichever app handles them; if none is installed,
                    // startActivity throws and the catch returns false, leaving the URL to the
                    // WebView instead of crashing.
                    if (url.startsWith("weixin://") //微信
                            || url.startsWith("alipays://") //支付宝
                            || url.startsWith("mailto://") //邮件
                            || url.startsWith("tel://")//电话
                            ) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        MainActivity.this.startActivity(intent);
                        return true;
                    }
                } catch (Exception e) { //防止crash (如果手机上没有安装处理某个scheme开头的url的APP, 会导致crash)
                    return false;
                }

                //站外网页用系统浏览器打开，不在带appJsContext的窗口中加载
                String host = Uri.parse(url).getHost();
                String pageHost = view.getUrl() == null ? null : Uri.parse(view.getUrl()).getHost();
                if ((s.startsWith("HTTP://") || s.startsWith("HTTPS://")) && !"www.portal.example".equalsIgnoreCase(host)
                        && (host == null || !host.equalsIgnoreCase(pageHost))) {
                    MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                return false;
            }

            // Every certificate error cancels the load, whatever the error type.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel(); // 证书错误时中止加载
            }


            // Records the failing URL and shows a warning prompt offering cancel or reload; reload
            // targets wv, the view that failed.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                mFailingUrl = failingUrl;
                super.onReceivedError(view, errorCode, description, failingUrl);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        promptDialog.showWarnAlert("加载中出现错误", new PromptButton("取消", new PromptButtonListener() {
                            @Override
                            public void onClick(PromptButton button) {
                                promptDialog.dismiss();
                            }
                        }), new PromptButton("重新加载", new PromptButtonListener() {
                            @Override
                            public void onClick(PromptButton button) {
                                promptDialog.dismiss();
                                wv.reload();
                            }
                        }));
                    }
                });

            }
        });


        //处理定位和上传图片/文件的处理
        wv.setWebChromeClient(new WebChromeClient() {

            // Grants geolocation to every origin without remembering the choice (last argument
            // false), so this callback runs again for later requests; the Android location
            // permission itself is requested separately in startLocation.
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                callback.invoke(origin, true, false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            // Returning true takes ownership of filePathCallback, which must then receive exactly
            // one value: onActivityResult supplies the picked or captured image, and
            // cancelToSettings an empty array. The chooser combines an image picker with a camera
            // capture intent whose output file getCaptureIntent prepares.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                mUploadMessage = filePathCallback;

                // Stored in the shared mPermissionsHelper field so onRequestPermissionsResult and
                // onActivityResult can route system callbacks to it; starting another permission
                // flow replaces it, so only the latest request gets answered.
                mPermissionsHelper = new PermissionsHelper.Builder(MainActivity.this)
                        .cameraPermission()
                        .readExternalStorage()
                        .writeExternalStorage()
                        .bulid();
                mPermissionsHelper.setPermissionsResult(new PermissionsHelper.OnPermissionsResult() {
                    @Override
                    public void allPermissionGranted() {
                        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        i.setType("image/*");
                        Intent chooserIntent = Intent.createChooser(i, "完成操作需要使用");
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{getCaptureIntent()});
                        startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
                    }

                    @Override
                    public void cancelToSettings() {
                        mUploadMessage.onReceiveValue(new Uri[]{});
                        mUploadMessage = null;
                        PermissionPageManagement.goToSetting(MainActivity.this);
                        Toast.makeText(MainActivity.this, "请授权", Toast.LENGTH_SHORT).show();
                    }
                });
                mPermissionsHelper.requestPermissions(MainActivity.this);
                return true;
            }
        });
    }

    /**
     * Forwards every permission result to the most recent PermissionsHelper regardless of
     * requestCode.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (mPermissionsHelper != null) {
            mPermissionsHelper.requestPermissionsResult(this, grantResults);
        }
    }

    /**
     * Methods marked JavascriptInterface are called by the WebView on a background thread, not the
     * UI thread, so each one that touches views, dialogs or activities posts its work with
     * runOnUiThread. A fresh instance is attached to each WebView configured by initWebView.
     */
    class JsInterface {

        /**
         * 事件订阅
         */
        @JavascriptInterface
        public void postWindowEvent(final String s) {
            // Posts the text as an H5Event without MessageType, so userEventBus in every
            // registered window passes it to window.onReceiveWindowEvent; literal backslash-plus
            // pairs become plain plus signs first.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    H5Event h = new H5Event();
                    h.Message = s.replace("\\+", "+");
                    EventBus.getDefault().post(h);
                }
            });
        }


        /**
         * 窗口小部分位置颜色填充 H5 的颜色是6位加# RGB
         */
        @JavascriptInterface
        public void getColor(final String topColor, final String fontColor) {
            // topColor must be a form Color.parseColor accepts, such as #RRGGBB, or the call
            // throws on the UI thread. A fontColor of light or dark switches the status bar icon
            // mode; any other value leaves it unchanged.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.findViewById(R.id.rootView).setBackgroundColor(Color.parseColor(topColor));
                    if (fontColor.equals("light")) {
                        StatusBarUtil.setLightMode(MainActivity.this);
                    } else if (fontColor.equals("dark")) {
                        StatusBarUtil.setDarkMode(MainActivity.this);
                    }
                }
            });
        }

        /**
         * 打开APP新窗口，并跳转url
         */
        @JavascriptInterface
        public void openWindow(final String s) {
            // Starts a new window with the given URL as HOME_URL, so it loads that page with
            // swipe-back enabled and the page can later close it with closeWindow.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_URL, s.replace("\\+", "+"));
                    intent.setClass(MainActivity.this, MainActivity.class);
                    MainActivity.this.startActivity(intent);
                    MainActivity.this.overridePendingTransition(R.anim.slide_in_from_right, 0);
                }
            });
        }

        /**
         * 关闭当前窗口
         */
        @JavascriptInterface
        public void closeWindow() {
            // Ignored in the root window, where home_url is empty, so the page cannot close the
            // root; other windows finish with a slide-out animation.
            if (!TextUtils.isEmpty(home_url))
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.finish();
                        MainActivity.this.overridePendingTransition(0, R.anim.slide_out_to_right);
                    }
                });
        }

        /**
         * 返回上一页或结束当前页面
         */
        @JavascriptInterface
        public void back() {
            // Takes the same path as the hardware back key: the page's skuPop check first, then
            // WebView history, then leaving the window.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onBackPressed();
                }
            });
        }


        /**
         * 保存图片
         *
         * @param src 图片网址或base64数据
         */
        @JavascriptInterface
        public void saveImage(final String src, final String productNumber) {
            // src is an image address or a PNG data URL; productNumber is drawn on the image as a
            // watermark, and an empty one saves the image unchanged.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showSaveImageAlert(src, productNumber);
                }
            });
        }

        /**
         * Shares a web page card to WeChat. The thumbnail is fetched on a background thread,
         * shrunk to at most 32 * 1024 = 32768 bytes of JPEG and attached; if it cannot be loaded
         * the card is sent without one. scene picks the target by its Chinese label: 对话 chat, 朋友圈
         * Moments, 收藏 favourites; anything else falls back to chat.
         */
        @JavascriptInterface
        public void weixinShare(final String title, final String description, final String imageUrl, final String url, final String scene) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getBitmapFromUrlOrBase64(imageUrl, new GetBitmapFromUrlListener() {
                        @Override
                        public void onGetBitmap(final Bitmap bmp) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    IWXAPI wxapi = WXAPIFactory.createWXAPI(MainActivity.this, null);
                                    wxapi.registerApp(Constants.AppId);
                                    Bitmap b = bmp == null ? null : compressImage(bmp, 32 * 1024);
                                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                    if (b != null) b.compress(Bitmap.CompressFormat.JPEG, 100, stream);

                                    WXWebpageObject webpage = new WXWebpageObject();
                                    webpage.webpageUrl = url;
                                    WXMediaMessage msg = new WXMediaMessage(webpage);
                                    msg.title = title;
                                    msg.description = description;
                                    msg.thumbData = b == null ? null : stream.toByteArray();
                                    // Both bitmaps are recycled once their bytes sit in the
                                    // stream; the check avoids recycling the same object twice
                                    // when compressImage returned the original.
                                    if (bmp != null) bmp.recycle();
                                    if (b != bmp) {
                                        b.recycle();
                                    }
                                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                                    req.message = msg;


                                    int iScene = SendMessageToWX.Req.WXSceneSession;
                                    if (scene.equals("对话")) {
                                        iScene = SendMessageToWX.Req.WXSceneSession;
                                    } else if (scene.equals("朋友圈")) {
                                        iScene = SendMessageToWX.Req.WXSceneTimeline;
                                    } else if (scene.equals("收藏")) {
                                        iScene = SendMessageToWX.Req.WXSceneFavorite;
                                    }

                                    req.scene = iScene;
                                    wxapi.sendReq(req);
                                }
                            });
                        }
                    });
                }
            });

        }


        /**
         * 支付宝网站支付
         */
        @JavascriptInterface
        public void alipayH5(final String form) {
            // Loads the Alipay form HTML into the hidden payment WebView; whatever it submits or
            // redirects to is handled by shouldOverrideUrlLoading, where payInterceptorWithUrl can
            // take over the payment.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initPayWebView();
                    payWebView.loadData(form, "text/html", "UTF-8");
                }
            });

        }

        /**
         * 加载错误重新加载
         */
        @JavascriptInterface
        public void errorReload() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    wvDetail.reload();
                }
            });

        }

        /**
         * startLocation moves to the UI thread itself, so no hop is needed here; the result comes
         * back later through getLocationResult.
         */
        @JavascriptInterface
        public void getLocation() {
            startLocation();
        }

        /**
         * Returns the installed versionName to the page synchronously; a fixed Chinese message is
         * returned instead if the package lookup fails.
         */
        @JavascriptInterface
        public String getAppVersion() {
            String versionName = "";
            try {
                versionName = MainActivity.this.getPackageManager().getPackageInfo(MainActivity.this.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                versionName = "未获取到版本号";
            }
            return versionName;
        }

        /**
         * 判断GPS是否打开
         */
        @JavascriptInterface
        public String isOpenGPS() {
            // Returns 是 (yes) when either GPS or network location is enabled and 否 (no) otherwise,
            // as text the page compares.
            LocationManager locationManager = (LocationManager) MainActivity.this.getSystemService(Context.LOCATION_SERVICE);
            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (gpsEnabled || networkEnabled) {
                return "是";
            }
            return "否";
        }

        @JavascriptInterface
        public void toGPSSetting() {
            // Request code 0 matches no branch in onActivityResult, so returning from settings
            // only reaches super and the page is not notified.
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, 0);

        }


        /**
         * Requests storage permissions, then lets UpdateUtil download the APK and report progress
         * and errors through downApkHandler; a refusal reports downApkError to the page instead.
         */
        @JavascriptInterface
        public void downApk(final String url) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPermissionsHelper = new PermissionsHelper.Builder(MainActivity.this)
                            .readExternalStorage()
                            .writeExternalStorage()
                            .bulid();
                    mPermissionsHelper.setPermissionsResult(new PermissionsHelper.OnPermissionsResult() {
                        @Override
                        public void allPermissionGranted() {
                            updateUtil.downloadApk(url, downApkHandler);
                        }

                        @Override
                        public void cancelToSettings() {
                            wvDetail.evaluateJavascript("javascript:downApkError('未授权存储权限')", null);
                        }
                    });
                    mPermissionsHelper.requestPermissions(MainActivity.this);
                }
            });

        }


        /**
         * UpdateUtil reports installation failures through the same downApkHandler, which turns
         * them into installApkError calls.
         */
        @JavascriptInterface
        public void installApk(final String path) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateUtil.installApk(path, downApkHandler);
                }
            });
        }

        /**
         * Camera permission is requested first; ScanActivity's result returns to onActivityResult
         * under SCAN_CODE and is passed to the page's ScanrebackData.
         */
        @JavascriptInterface
        public void scanToH5(String s) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPermissionsHelper = new PermissionsHelper.Builder(MainActivity.this)
                            .cameraPermission()
                            .bulid();
                    mPermissionsHelper.setPermissionsResult(new PermissionsHelper.OnPermissionsResult() {
                        @Override
                        public void allPermissionGranted() {
                            startActivityForResult(new Intent(MainActivity.this, ScanActivity.class), SCAN_CODE);
                        }

                        @Override
                        public void cancelToSettings() {
                            PermissionPageManagement.goToSetting(MainActivity.this);
                            Toast.makeText(MainActivity.this, "请授权", Toast.LENGTH_SHORT).show();
                        }
                    });
                    mPermissionsHelper.requestPermissions(MainActivity.this);
                }
            });
        }

        /**
         * 启动微信支付、支付宝支付、云闪付支付
         *
         * @param orderInfo  订单信息
         * @param biztype    支付类型
         */
        @JavascriptInterface
        public void startPay(final String orderInfo, String biztype) {
            // Routes an order to one of four payment flows by biztype; each reports back through
            // paymentFun, either directly (Alipay app), from onActivityResult (UnionPay) or from
            // onResume after the user returns from WeChat or Alipay. An unknown biztype does
            // nothing except set isPay.
            isPay = true;
            switch (biztype) {
                case "wx.appPreOrder"://微信
                    payWX(orderInfo);
                    break;
                case "uac.appOrder"://云闪付
                    payCloudQuickPay(orderInfo);
                    break;
                case "trade.appPreOrder"://支付宝小程序
                    payAliPayMiniPro(orderInfo);
                    break;
                case "trade.precreate"://支付宝
                    payAliPay(orderInfo);
                    break;
            }
        }

        /**
         * Tells the page where bundled pages live, the same base initLoad and the portal link
         * rewrite use.
         */
        @JavascriptInterface
        public String getLocalEndpoint() {
            return "file:///android_asset/www/";
        }

    }

    /**
     * 判断是否安装支付宝客户端
     */
    public static boolean checkAliPayInstalled(Context context) {
        // Counts Alipay as installed when some activity resolves a VIEW intent for an alipays
        // scheme URI.
        Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        return componentName != null;
    }

    /**
     * 支付宝app支付
     */
    private void payAliPay(final String orderInfo) {
        // payV2 blocks until the Alipay flow ends, so it runs on its own thread; resultStatus 9000
        // reaches paymentFun as true, every other status, including a missing one, as false.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> result = new PayTask(MainActivity.this).payV2(orderInfo, true);
                final boolean paid = "9000".equals(result.get("resultStatus"));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        wvDetail.evaluateJavascript("javascript:paymentFun('" + paid + "')", null);
                    }
                });
            }
        }).start();
    }

    /**
     * 支付宝小程序
     */
    private void payAliPayMiniPro(final String orderInfo) {
        // orderInfo is itself a URI opened with ACTION_VIEW; the outcome is reported from onResume
        // when the user returns, using isSuccess, which is reset to false here. Without Alipay
        // installed the page gets false at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (checkAliPayInstalled(MainActivity.this)) {
                    isSuccess = false;
                    isWXZFB = true;
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(orderInfo)));
                } else {
                    Toast.makeText(MainActivity.this, "未安装支付宝", Toast.LENGTH_SHORT).show();
                    wvDetail.evaluateJavascript("javascript:paymentFun('false')", null);
                }
            }
        });
    }


    /**
     * 云闪付支付
     */
    private void payCloudQuickPay(final String orderInfo) {
        // Starts the UnionPay payment with the order as its transaction data; the outcome returns
        // to onActivityResult as the pay_result extra, which is only read while isPay is set.
        UPPayAssistEx.startPay(this, null, null, orderInfo, "00");
    }

    /**
     * 微信支付
     */
    private void payWX(final String orderInfo) {
        // orderInfo must be a JSON object with appid, partnerid, prepayid, package, noncestr,
        // timestamp and sign string fields; the order's own appid is registered before sending.
        // isSuccess and isWXZFB are set so onResume reports the outcome once the user returns from
        // WeChat.
        JsonObject order = gson.fromJson(orderInfo, JsonObject.class);
        String appId = order.get("appid").getAsString();
        IWXAPI wxapi = WXAPIFactory.createWXAPI(this, null);
        wxapi.registerApp(appId);
        PayReq payReq = new PayReq();
        payReq.appId = appId;
        payReq.partnerId = order.get("partnerid").getAsString();
        payReq.prepayId = order.get("prepayid").getAsString();
        payReq.packageValue = order.get("package").getAsString();
        payReq.nonceStr = order.get("noncestr").getAsString();
        payReq.timeStamp = order.get("timestamp").getAsString();
        payReq.sign = order.get("sign").getAsString();
        isSuccess = false;
        isWXZFB = true;
        Log.i("ac3", wxapi.sendReq(payReq) + "");
    }


    /**
     * 首次返回，再次返回将结束APP
     */
    @Override
    public void onBackPressed() {
        // Asks the page first: if skuPop() evaluates to true the page has handled the press, and
        // anything else, including undefined from a missing function, continues with back(). If
        // evaluation throws, back() runs directly.
        try {
            wvDetail.evaluateJavascript("javascript:skuPop()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    if (!TextUtils.equals("true", value))
                        back();
                }
            });
        } catch (Exception e) {
            back();
        }

    }

    /**
     * Only proceeds when promptDialog.onBackPressed() returns true. It then steps back through
     * WebView history; at the start of history a non-root window finishes with a slide-out, and
     * the root window needs two presses within 2000 ms to exit.
     */
    private void back() {
        if (promptDialog.onBackPressed()) {

            if (wvDetail.canGoBack()) {
                wvDetail.goBack();
            } else {
                if (TextUtils.isEmpty(home_url)) {
                    if (!isSecondPressed) {
                        Toast.makeText(this, "再按一次返回键退出APP", Toast.LENGTH_SHORT).show();
                        isSecondPressed = true;
                        // The Timer runs on its own thread; clearing the flag only affects how the
                        // next back press is treated.
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                isSecondPressed = false;
                            }
                        }, 2000);
                    } else {
                        // Exit works by bringing MainActivity forward with CLEAR_TOP and
                        // SINGLE_TOP plus an exit extra; onNewIntent then finishes the instance
                        // that receives it.
                        Intent intent = new Intent(this, MainActivity.class);
                        intent.putExtra("exit", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                } else {
                    finish();
                    overridePendingTransition(0, R.anim.slide_out_to_right);
                }

            }
        }
    }

    /**
     * Only the exit extra set by back() is acted on; other new intents change nothing, since the
     * page URL is read once in initData.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            if (intent.getBooleanExtra("exit", false)) {
                finish();
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        wvDetail.onPause();
    }


    /**
     * Reports WeChat or Alipay app payment results once: isWXZFB is cleared before the call, so a
     * later resume does not repeat it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        wvDetail.onResume();
        if (isWXZFB) {
            isWXZFB = false;
            wvDetail.evaluateJavascript("javascript:paymentFun('" + isSuccess + "')", null);
        }
    }

    /**
     * Undoes the registrations made in onCreate and initData: the activities list entry, the
     * EventBus subscription and the ReceiveMsgService binding.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.activities.remove(this);
        wvDetail.onPause();
        wvDetail.stopLoading();
        EventBus.getDefault().unregister(this);
        unbindService(serviceConnection);
        promptDialog.onBackPressed();
    }


    /**
     * Interprets UpdateUtil messages by their what value: -2 is an install failure, -1 a download
     * failure with the error text in obj, and any other value is passed to downApkProgress as the
     * progress number.
     */
    @SuppressLint("HandlerLeak")
    private Handler downApkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == -2) {
                wvDetail.evaluateJavascript("javascript:installApkError('安装失败')", null);
            } else if (msg.what == -1) {
                Log.i("ac3", "失败");
                wvDetail.evaluateJavascript("javascript:downApkError('" + msg.obj + "')", null);
            } else {
                Log.i("ac3", msg.what + "");
                wvDetail.evaluateJavascript("javascript:downApkProgress(" + msg.what + ")", null);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 类，接收H5发送的事件类型和消息
     */
    public static class H5Event {
        /**
         * A MessageType of weixinPay selects payment handling in userEventBus; any other or null
         * type makes userEventBus treat Message as JavaScript argument text.
         */
        public String MessageType;
        public String Message;
    }


    /**
     * 接收H5事件，处理微信支付结果
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void userEventBus(final H5Event userEvent) {
        // Every open window is registered, so each one receives the event on the main thread.
        this.runOnUiThread(new Runnable() {
            public void run() {
                // The stored redirect_url is used once: it is cleared whatever the message, and
                // only the text 支付成功 (payment succeeded) loads it.
                if (!TextUtils.isEmpty(userEvent.MessageType) && userEvent.MessageType.equals("weixinPay")) {
                    //添加在订阅消息之前判断是否为微信支付
                    if (weixinPayMessage.equals("")) return;
                    String url = weixinPayMessage;
                    weixinPayMessage = "";
                    if (userEvent.Message.equals("支付成功")) {
                        wvDetail.loadUrl(url);
                    }
                } else {
                    // Message is pasted unquoted into the call, so it must already be a valid
                    // JavaScript expression such as a JSON object or a quoted string.
                    wvDetail.evaluateJavascript("window.onReceiveWindowEvent(" + userEvent.Message + ")", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            Log.i("evaluateJavascript", value);
                        }
                    });
                }
            }
        });


    }

    /**
     * Shows an action sheet; choosing save requests storage and camera permissions, fetches the
     * image off the UI thread, watermarks it, inserts it into MediaStore images and broadcasts a
     * media scan for the returned URI.
     */
    public void showSaveImageAlert(final String src, final String productNumber) {
        promptDialog.showAlertSheet(null, true, new PromptButton("取消", new PromptButtonListener() {
            @Override
            public void onClick(PromptButton button) {
                promptDialog.dismiss();
            }
        }), new PromptButton("保存图片", new PromptButtonListener() {
            @Override
            public void onClick(PromptButton button) {
                promptDialog.dismissImmediately();
                mPermissionsHelper = new PermissionsHelper.Builder(MainActivity.this)
                        .readExternalStorage()
                        .cameraPermission()
                        .writeExternalStorage()
                        .bulid();
                mPermissionsHelper.setPermissionsResult(new PermissionsHelper.OnPermissionsResult() {
                    @Override
                    public void allPermissionGranted() {
                        // A new local PromptDialog, shadowing the field, shows the outcome of the
                        // save.
                        final PromptDialog promptDialog = new PromptDialog(MainActivity.this);
                        getBitmapFromUrlOrBase64(src, new GetBitmapFromUrlListener() {
                            @Override
                            public void onGetBitmap(final Bitmap bitmap) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (bitmap != null) {
                                            String url = "";
                                            try {
                                                Bitmap b = addImageWatermark(bitmap, productNumber);
                                                // insertImage returns the content URI string of the
                                                // new image, or null when the insert fails; a
                                                // non-null result is broadcast for scanning and
                                                // reported as saved.
                                                url = MediaStore.Images.Media.insertImage(getContentResolver(),
                                                        b, "", "");
                                            } catch (Exception e) {
                                                promptDialog.showWarn(e.getMessage());
                                            }
                                            if (url != null) {
                                                Uri uri = Uri.parse(url);
                                                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                                                sendBroadcast(intent);
                                                promptDialog.showSuccess("保存成功");
                                            }
                                        } else {
                                            promptDialog.showWarn("保存失败");
                                        }
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void cancelToSettings() {
                        PermissionPageManagement.goToSetting(MainActivity.this);
                        Toast.makeText(MainActivity.this, "请授权", Toast.LENGTH_SHORT).show();
                    }
                });
                mPermissionsHelper.requestPermissions(MainActivity.this);
            }
        }));


    }

    /**
     * Callback for getBitmapFromUrlOrBase64; it is invoked on the worker thread, with null when
     * loading failed.
     */
    public interface GetBitmapFromUrlListener {

        void onGetBitmap(Bitmap bitmap);
    }

    /**
     * Runs on a new thread. A src containing data:image/png;base64 has that marker removed and the
     * rest Base64-decoded; anything else is downloaded with HttpURLConnection and decoded from the
     * stream. Failures are logged and leave the bitmap null, and since the listener runs on the
     * worker thread, callers post their UI work themselves.
     */
    public void getBitmapFromUrlOrBase64(final String src, final GetBitmapFromUrlListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                if (src.contains("data:image/png;base64")) {
                    try {
                        byte[] imageBytes = Base64.decode(src.replace("data:image/png;base64", ""), Base64.DEFAULT);
                        bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        URL aURL = new URL(src);
                        HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
                        conn.setDoInput(true);
                        conn.connect();
                        InputStream is = conn.getInputStream();
                        bitmap = BitmapFactory.decodeStream(is);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (listener != null) {
                    listener.onGetBitmap(bitmap);
                } else {
                    bitmap.recycle();
                }
            }
        }).start();
    }

    /**
     * Returns src itself when productNumber is empty, so callers get the original object back in
     * that case.
     */
    private Bitmap addImageWatermark(Bitmap src, String productNumber) {
        if (productNumber.equals("")) return src;
        Bitmap b = src.copy(Bitmap.Config.ARGB_8888, true);
        Canvas c = new Canvas(b);

        //画底部矩形
        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.color_5E5E5E));
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(100);
        paint.setTextSize(70);
        c.drawRect(0, c.getHeight() - 75, c.getWidth(), c.getHeight(), paint);
        //画 文字
        paint.setColor(getResources().getColor(R.color.white));
        paint.setAlpha(255);
        if (c.getWidth() < c.getHeight()) {
            c.drawText(productNumber, 0, c.getHeight() - 5, paint);
        } else {
            //底部对齐居中
            paint.setTextAlign(Paint.Align.CENTER);
            c.drawText(productNumber, c.getWidth() / 2, c.getHeight() - 5, paint);
        }

        // Text size follows the shorter side: below 100 px it is 13, below 200 px 20, below 300 px
        // 30, otherwise a fourteenth of it by integer division, e.g. a 1080x1920 image uses 1080 /
        // 14 = 77.
        int width = src.getHeight() > src.getWidth() ? src.getWidth() : src.getHeight();
        int textsize;
        if (width < 100) {
            textsize = 13;
        } else if (width < 200) {
            textsize = 20;
        } else if (width < 300) {
            textsize = 30;
        } else {
            textsize = width / 14;
        }

        return ImageUtil.drawTextToRightBottom(this, src, productNumber, textsize, Color.WHITE, 10, 10);
    }

    /**
     * 将质量压缩
     *
     * @param bitmap   要压缩的 bitmap
     * @param sizeByte 压缩大小 byte
     * @return 压缩后的 bitmap
     */
    private Bitmap compressImage(Bitmap bitmap, int sizeByte) {
        // Repeatedly halves width and height (inSampleSize 2) by decoding its own JPEG bytes until
        // the quality-100 JPEG is no larger than sizeByte. Example: a 1080x1080 image encoding to
        // 200 KB becomes 540x540, roughly a quarter of the bytes, and the loop repeats until it
        // fits in 32 KB. The original object comes back when it already fits.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        while (baos.toByteArray().length > sizeByte) {
            ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
            BitmapFactory.Options newOpts = new BitmapFactory.Options();
            newOpts.inJustDecodeBounds = false;
            newOpts.inSampleSize = 2;
            bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        }
        return bitmap;
    }

    private String getAbsolutePathFromUri(Uri uri, ContentResolver contentResolver) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = contentResolver.query(uri, proj, null, null, null);
        cursor.moveToFirst();
        String temp = cursor.getString(cursor.getColumnIndex(proj[0]));
        cursor.close();
        return temp;

    }


    private ReceiveMsgService mReceiveMsgService;

    private LocationManager locationManager;
    Geocoder geocoder;

    /**
     * The Geocoder uses the device locale, so address names come back in the user's language.
     */
    protected void initLocation() throws Exception {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        geocoder = new Geocoder(this, Locale.getDefault());
    }

    /**
     * Callable from any thread; the permission request runs on the UI thread and either reaches
     * requestLocation or reports 未授权定位权限 (location permission not granted) to the page.
     */
    protected void startLocation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPermissionsHelper = new PermissionsHelper.Builder(MainActivity.this)
                        .locationPermission()
                        .bulid();
                mPermissionsHelper.setPermissionsResult(new PermissionsHelper.OnPermissionsResult() {
                    @Override
                    public void allPermissionGranted() {
                        requestLocation();
                    }

                    @Override
                    public void cancelToSettings() {
                        sendLocation(null, "未授权定位权限");
                    }
                });
                mPermissionsHelper.requestPermissions(MainActivity.this);
            }
        });
    }

    /**
     * Prefers GPS over the network provider and reports 定位服务未开启 (location service off) when
     * neither is enabled. A cached fix is used at once; otherwise a single update is awaited for
     * at most 15000 ms.
     */
    @SuppressLint("MissingPermission")
    private void requestLocation() {
        String provider = null;
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        }
        if (provider == null) {
            sendLocation(null, "定位服务未开启");
            return;
        }
        Location last = locationManager.getLastKnownLocation(provider);
        if (last != null) {
            geocode(last);
            return;
        }
        // The listener doubles as the token of the timeout Runnable: onLocationChanged stops
        // updates and removes every callback posted with itself as token, cancelling the timeout,
        // so only the first fix is geocoded.
        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                locationManager.removeUpdates(this);
                handler.removeCallbacksAndMessages(this);
                geocode(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        locationManager.requestLocationUpdates(provider, 0, 0, listener);
        // postAtTime with the listener as token lets onLocationChanged cancel exactly this
        // Runnable without touching the banner messages the same handler carries; on expiry the
        // listener is removed and failure is reported.
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                locationManager.removeUpdates(listener);
                sendLocation(null, "未获取到位置信息");
            }
        }, listener, SystemClock.uptimeMillis() + 15000);
    }

    /**
     * Geocoder.getFromLocation blocks, so it runs on a new thread; one address is requested, and
     * an empty or null list is reported the same way as an I/O failure.
     */
    private void geocode(final Location location) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    sendLocation(addresses == null || addresses.isEmpty() ? null : addresses.get(0), "未获取到地址信息");
                } catch (IOException e) {
                    sendLocation(null, "未获取到地址信息");
                }
            }
        }).start();
    }

    /**
     * 把定位结果交给页面的getLocationResult，address为空时按失败处理
     */
    private void sendLocation(Address address, String errorMessage) {
        // Callable from any thread: the JSON is built here and only the evaluation hops to the UI
        // thread.
        LocationInfo info = new LocationInfo();
        if (address == null) {
            info.success = false;
            info.errorMessage = errorMessage;
        } else {
            info.country = address.getCountryName();
            info.province = address.getAdminArea();
            info.city = address.getLocality();
            info.district = address.getSubLocality();
            info.street = address.getThoroughfare();
            info.streetNum = address.getSubThoroughfare();
            info.address = address.getAddressLine(0);
        }
        // Gson leaves out null fields, so address parts the geocoder lacks are missing from the
        // object rather than sent as null.
        final String js = "javascript:getLocationResult(" + gson.toJson(info) + ")";
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                wvDetail.evaluateJavascript(js, null);
            }
        });
    }


    private static final String APP_CACAHE_DIRNAME = "/webcache";


    /**
     * Output URI of the latest camera capture intent; onActivityResult checks it to decide whether
     * the chooser result was a photo.
     */
    private Uri mCapturedImageURI;
    private static int FILECHOOSER_RESULTCODE = 100;
    private ValueCallback<Uri[]> mUploadMessage;


    //创建选择时弹出的的Intent
    private Intent getCaptureIntent() {

        // Builds the camera intent added to the chooser: the photo goes to a new IMG_ file named
        // by the current time in milliseconds under the temp folder of the app's external files.
        // Before Android N a file URI is used; from N on a FileProvider content URI with authority
        // package name plus .myprovider, with read and write grants so the camera app can write to
        // it.
        File fileDir = new File(getExternalFilesDir(null), "temp");

        if (!fileDir.exists() && !fileDir.mkdirs()) {
            Toast.makeText(MainActivity.this, "创建临时文件夹失败", Toast.LENGTH_SHORT).show();
        }
        File file = new File(fileDir + File.separator + "IMG_" + System.currentTimeMillis() + ".jpg");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            mCapturedImageURI = Uri.fromFile(file);
        } else {
            mCapturedImageURI = FileProvider.getUriForFile(this, getPackageName() + ".myprovider", file);
        }

        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
        i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return i;
    }

    /**
     * Serialized by Gson for getLocationResult; success stays true unless sendLocation got no
     * address, and in that case only errorMessage carries information.
     */
    class LocationInfo {
        boolean success = true;
        String errorMessage = "";
        String country = "";
        String province = "";
        String city = "";
        String district = "";
        String street = "";
        String streetNum = "";
        String address = "";
    }

    /**
     * On connection it registers a state callback and triggers an immediate check; only a change
     * from the stored conncetState sends a message, 1 for connected and 2 for disconnected, which
     * handler turns into hiding or showing the banner.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ReceiveMsgService receiveMsgService = ((ReceiveMsgService.MyBinder) service).getService();
            receiveMsgService.setOnGetConnectState(new ReceiveMsgService.GetConnectState() {
                @Override
                public void GetState(final boolean state) {
                    if (conncetState != state) {
                        conncetState = state;
                        if (conncetState) {
                            handler.sendEmptyMessage(1);
                        } else {
                            handler.sendEmptyMessage(2);
                        }
                    }
                }
            });
            receiveMsgService.CheckNetWorkState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Created in a field initializer while the activity is built on the main thread, so its
     * messages are handled there: what 1 hides the network banner and 2 shows it. requestLocation
     * also posts its timeout Runnables to it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    tvNetworkState.setVisibility(View.GONE);
                    break;
                case 2:
                    tvNetworkState.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };


}
