/*
 * Robolectric tests that drive MainActivity through its web view shadow, the bridge object
 * registered as appJsContext, its WebViewClient and WebChromeClient, and back presses. Each test
 * starts from freshHost and opens windows with Start.launch, passing null for the home window or a
 * URL for a second window. The tests check loaded URLs, the last evaluated script, toasts, dialogs
 * and started intents. started consumes one queued intent per call, so consecutive calls read
 * successive starts. MediaJobsTest imports and reuses the static helpers.
 */
package com.talvevia.yjtshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talvevia.yjtshare.dsjc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The page loaded by a window launched without a URL; getLocalEndpoint reports its folder.
     */
    static final String HOME = "file:///android_asset/www/index.html";

    @Before
    public void setUp() throws Exception {
        freshHost();
    }

    /** Each test gets its own app folders: FileProvider's static cache would keep an earlier test's. */
    static void freshHost() throws Exception {
        // FileProvider keeps path strategies in a private static map; getDeclaredField throws
        // NoSuchFieldException, failing setUp, if the support library has no such field.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // The static window list outlives each test's activities, so it is emptied before any
        // window opens.
        MyApplication.activities.clear();
        Start.bindReceiveMsgService();
    }

    static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.wbv);
    }

    static ShadowWebView web(MainActivity activity) {
        return shadowOf(webView(activity));
    }

    static MainActivity.JsInterface bridge(MainActivity activity) {
        // Null if nothing is registered under that name, which makes the calling test fail with a
        // NullPointerException.
        return (MainActivity.JsInterface) web(activity).getJavascriptInterface("appJsContext");
    }

    static String js(MainActivity activity) {
        // Only the most recent evaluateJavascript call is kept, so a check must come right after
        // the call it targets.
        return web(activity).getLastEvaluatedJavascript();
    }

    static Intent started(MainActivity activity) {
        // Removes the next started intent from the shadow's queue, or returns null when none is
        // left; assertNull on it proves nothing further was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the main looper until the condition holds (work on other threads posts back to it). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 25 ms, about five seconds, each idling the main looper so work
        // posted back from other threads runs before the condition is tested again.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static void swipeFromLeftEdge(MainActivity activity) {
        int width = activity.getWindow().getDecorView().getWidth();
        // The arguments are downTime, eventTime, action, x, y and metaState, making a 10 ms drag
        // at height 100 from x=2 to two pixels short of the window width.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2, 100, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, width - 2, 100, 0));
    }

    @Test
    public void launcherShowsHomePageAndTracksWindow() {
        ActivityController<MainActivity> controller = Start.launch(null);
        MainActivity activity = controller.get();
        assertEquals(HOME, web(activity).getLastLoadedUrl());
        assertTrue(MyApplication.activities.contains(activity));
        swipeFromLeftEdge(activity);
        // The home window stays open after the edge swipe, while a second window further down
        // finishes.
        assertFalse(activity.isFinishing());
        controller.pause().stop().destroy();
        // Destroying the window takes it out of the static list.
        assertFalse(MyApplication.activities.contains(activity));
    }

    @Test
    public void secondWindowsOpenWithTheirUrl() {
        MainActivity home = Start.launch(null).get();
        bridge(home).openWindow("https://example.org/list.html");
        assertEquals("https://example.org/list.html", started(home).getStringExtra(MainActivity.EXTRA_URL));
        // show starts MainActivity from the given context; only the target class is checked here.
        MainActivity.show(home);
        assertEquals(MainActivity.class.getName(), started(home).getComponent().getClassName());
        WebViewClient client = web(home).getWebViewClient();
        // A portal goods-detail URL is rewritten to the bundled goods/detail.html asset with its
        // query kept, and it opens in a new window instead of loading in place.
        assertTrue(client.shouldOverrideUrlLoading(webView(home), "http://www.portal.example/WAP/Goods/Detail.html?id=5&LP=APP"));
        assertEquals("file:///android_asset/www/goods/detail.html?id=5&LP=APP", started(home).getStringExtra(MainActivity.EXTRA_URL));

        MainActivity second = Start.launch("https://example.org/list.html").get();
        assertEquals("https://example.org/list.html", web(second).getLastLoadedUrl());
        // A window opened with a URL finishes on the edge swipe.
        swipeFromLeftEdge(second);
        assertTrue(second.isFinishing());
    }

    @Test
    public void closeWindowClosesOnlySecondWindows() {
        MainActivity home = Start.launch(null).get();
        MainActivity second = Start.launch("https://example.org/a.html").get();
        // closeWindow leaves the home window open but finishes a second window.
        bridge(home).closeWindow();
        bridge(second).closeWindow();
        assertFalse(home.isFinishing());
        assertTrue(second.isFinishing());
    }

    @Test
    public void backKeepsPageClosesDialogGoesBackThenExitsOnSecondPress() throws Exception {
        ActivityController<MainActivity> controller = Start.launch(null);
        MainActivity home = controller.get();
        // Back first evaluates skuPop() in the page, and the answer arrives through the script
        // callback.
        home.onBackPressed();
        assertEquals("javascript:skuPop()", js(home));
        // A true answer means the page handled back, so no toast appears and nothing else happens.
        web(home).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertNull(ShadowToast.getLatestToast());

        // A load error raises the reload dialog that the bridge's back call below must close.
        web(home).getWebViewClient().onReceivedError(webView(home), -2, "net", "https://example.org/");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        bridge(home).back();
        // With a null answer, the bridge's back closes the open dialog.
        web(home).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertFalse(dialog.isShowing());

        web(home).setCanGoBack(true);
        // With web history present, an unhandled back calls goBack exactly once.
        home.onBackPressed();
        web(home).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals(1, web(home).getGoBackInvocations());
        web(home).setCanGoBack(false);

        // On the home window without history, the first unhandled back only shows the press-again
        // toast and starts nothing.
        home.onBackPressed();
        web(home).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals("再按一次返回键退出APP", ShadowToast.getTextOfLatestToast());
        assertNull(started(home));
        home.onBackPressed();
        web(home).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        // The second press starts an intent carrying the boolean extra exit; delivering it as a
        // new intent finishes the home window.
        Intent exit = started(home);
        assertTrue(exit.getBooleanExtra("exit", false));
        controller.newIntent(exit);
        assertTrue(home.isFinishing());

        MainActivity second = Start.launch("https://example.org/a.html").get();
        // A second window without history finishes on its first unhandled back.
        second.onBackPressed();
        web(second).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(second.isFinishing());
    }

    @Test
    public void linksOpenOutsideAppsOrPaymentInterceptors() throws Exception {
        MainActivity home = Start.launch(null).get();
        WebViewClient client = web(home).getWebViewClient();
        // Non-web schemes, written with or without //, are each handed to the system as
        // ACTION_VIEW with the URI unchanged.
        String[] outside = {"mailto:a@example.org", "geo:30.5,114.3", "tel:10086", "weixin://dl/scan",
                "alipays://platformapi/startapp", "mailto://a@example.org", "tel://10086"};
        for (String url : outside) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView(home), url));
            Intent intent = started(home);
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(Uri.parse(url), intent.getData());
        }
        // The portal's other pages load in place and start nothing.
        assertFalse(client.shouldOverrideUrlLoading(webView(home), "http://www.portal.example/WAP/News.html"));
        assertNull(started(home));
        // An outside site goes to the browser, away from appJsContext; the shown site's own pages stay.
        assertTrue(client.shouldOverrideUrlLoading(webView(home), "https://example.org/next.html"));
        assertEquals(Uri.parse("https://example.org/next.html"), started(home).getData());
        MainActivity second = Start.launch("https://example.org/list.html").get();
        assertFalse(web(second).getWebViewClient().shouldOverrideUrlLoading(webView(second), "https://example.org/next.html"));
        assertNull(started(second));

        // This cashier URL is intercepted, and its outcome arrives later on the main looper as an
        // alert script, hence await rather than an immediate check.
        assertTrue(client.shouldOverrideUrlLoading(webView(home),
                "https://mclient.alipay.com/cashier/mobilepay.htm?alipay_exterface_invoke_assistant_biz=1&out_trade_no=1"));
        await(() -> "mui.alert('未支付成功');".equals(js(home)));
    }

    @Test
    public void loadErrorOffersReloadAndSslErrorCancels() {
        MainActivity home = Start.launch(null).get();
        web(home).getWebViewClient().onReceivedError(webView(home), -2, "net", "https://example.org/");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("加载中出现错误", shadowOf(dialog).getMessage().toString());
        assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The positive button reloads once; the page's errorReload call adds a second reload.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, web(home).getReloadInvocations());
        bridge(home).errorReload();
        assertEquals(2, web(home).getReloadInvocations());

        final boolean[] cancelled = {false};
        // Cancelling the handler stops the page from loading; the test passes null for the error
        // itself.
        web(home).getWebViewClient().onReceivedSslError(webView(home), new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    /**
     * Fakes the active Wi-Fi network in the given state, then broadcasts CONNECTIVITY_ACTION to
     * receivers such as ReceiveMsgService's; idling delivers it before the caller checks anything.
     */
    static void setConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are detailed state, network type, subtype 0, available, and connected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void networkBannerFollowsConnectionAndOpensSettings() {
        MainActivity home = Start.launch(null).get();
        View banner = home.findViewById(R.id.tv_network_state);
        assertEquals(View.GONE, banner.getVisibility());
        setConnected(false);
        // Losing the connection shows the banner; a click on it opens wireless settings, and
        // reconnecting hides it again.
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, started(home).getAction());
        setConnected(true);
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void windowEventsReachEveryOpenWindow() {
        MainActivity home = Start.launch(null).get();
        MainActivity second = Start.launch("https://example.org/a.html").get();
        // The event reaches every open window, the sender included, as window.onReceiveWindowEvent
        // with the JSON text unchanged; idling runs the posted deliveries.
        bridge(second).postWindowEvent("{\"type\":\"cart\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.onReceiveWindowEvent({\"type\":\"cart\"})", js(home));
        assertEquals("window.onReceiveWindowEvent({\"type\":\"cart\"})", js(second));
    }

    @Test
    public void getColorPaintsTopAndSetsStatusBarMode() {
        MainActivity home = Start.launch(null).get();
        View decor = home.getWindow().getDecorView();
        bridge(home).getColor("#FF0000", "dark");
        // The root view takes the parsed colour; dark clears the light-status-bar flag and light
        // sets it, which switches the status icons to dark.
        assertEquals(Color.RED, ((ColorDrawable) home.findViewById(R.id.rootView).getBackground()).getColor());
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        bridge(home).getColor("#FFFFFF", "light");
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
    }

    @Test
    public void alipayH5LoadsFormInHiddenPayWebView() {
        MainActivity home = Start.launch(null).get();
        bridge(home).alipayH5("<form action=\"https://example.org/pay\"></form>");
        ViewGroup root = home.findViewById(R.id.rootView);
        // The payment WebView is appended as rootView's last child and kept GONE, with the form
        // HTML loaded into it as data.
        WebView pay = (WebView) root.getChildAt(root.getChildCount() - 1);
        assertEquals(View.GONE, pay.getVisibility());
        assertEquals("<form action=\"https://example.org/pay\"></form>", shadowOf(pay).getLastLoadData().data);
    }

    @Test
    public void appInfoCallsAnswerThePage() {
        MainActivity home = Start.launch(null).get();
        MainActivity.JsInterface bridge = bridge(home);
        assertEquals("1.0.0", bridge.getAppVersion());
        assertEquals("file:///android_asset/www/", bridge.getLocalEndpoint());
        LocationManager lm = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        // Both providers off gives the no answer; enabling only the network provider already gives
        // yes.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals("否", bridge.isOpenGPS());
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertEquals("是", bridge.isOpenGPS());
        bridge.toGPSSetting();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started(home).getAction());

        final boolean[] granted = {false};
        // The prompt is answered at once; the callback records whether allow was true for the
        // asking origin.
        web(home).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.org",
                (origin, allow, retain) -> granted[0] = allow && origin.equals("https://example.org"));
        assertTrue(granted[0]);
    }

    /** The Alipay app, as far as the package manager tells of it. */
    static void installAlipay() {
        ResolveInfo alipay = new ResolveInfo();
        alipay.activityInfo = new ActivityInfo();
        alipay.activityInfo.packageName = "com.eg.android.AlipayGphone";
        alipay.activityInfo.name = "Launcher";
        // Makes the package manager resolve the Alipay start-app view intent, after which
        // checkAliPayInstalled reports true.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp")), alipay);
    }

    @Test
    public void publicHelpers() {
        Context app = RuntimeEnvironment.getApplication();
        assertFalse(MainActivity.checkAliPayInstalled(app));
        installAlipay();
        assertTrue(MainActivity.checkAliPayInstalled(app));

        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        int height = app.getResources().getDisplayMetrics().heightPixels;
        // navigationBarExist returns the real display height minus the usable height, so equal
        // heights give 0 and a real height 96 pixels taller gives 96.
        assertEquals(0, MainActivity.navigationBarExist(wm));
        shadowOf(wm.getDefaultDisplay()).setRealHeight(height + 96);
        assertEquals(96, MainActivity.navigationBarExist(wm));
    }
}
