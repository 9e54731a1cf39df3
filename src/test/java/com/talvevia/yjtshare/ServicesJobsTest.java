/*
 * Robolectric tests of the services MainActivity offers its page through the bridge: location
 * lookup, APK download and install, and WeChat, UnionPay and Alipay payment. Each test calls a
 * bridge method, lets background or looper work finish, then checks the javascript: URL that
 * js(home) reads back, the intent that started(home) reads back, or the latest Toast. setUp
 * launches a fresh activity for every test and clears the static request that ShadowWXApi records.
 * tearDown stops the loopback HTTP server that serveApk starts.
 */
package com.talvevia.yjtshare;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.talvevia.yjtshare.dsjc.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.unionpay.UPPayAssistEx;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Locale;

import static com.talvevia.yjtshare.MainActivityTest.await;
import static com.talvevia.yjtshare.MainActivityTest.bridge;
import static com.talvevia.yjtshare.MainActivityTest.js;
import static com.talvevia.yjtshare.MainActivityTest.started;
import static com.talvevia.yjtshare.MainActivityTest.web;
import static com.talvevia.yjtshare.MainActivityTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * WXAPIFactory is not an Android SDK class, so it must be listed under instrumentedPackages before
 * ShadowWXApi can replace its static createWXAPI.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWXApi.class, instrumentedPackages = "com.tencent.mm.opensdk.openapi.WXAPIFactory")
public class ServicesJobsTest {

    ActivityController<MainActivity> controller;
    MainActivity home;
    /**
     * Stays null unless serveApk ran, which is why tearDown checks it before stopping.
     */
    HttpServer server;

    @Before
    public void setUp() throws Exception {
        MainActivityTest.freshHost();
        // A null URL launches MainActivity the way the launcher does, with no EXTRA_URL.
        controller = Start.launch(null);
        home = controller.get();
        // lastReq is static and outlives each test, so a request from an earlier test could
        // otherwise satisfy this test's assertions.
        ShadowWXApi.lastReq = null;
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    /**
     * Grants both location permissions, calls getLocation, waits until the page has been handed a
     * getLocationResult script, and returns its argument parsed as a JSON object.
     */
    JsonObject locationResult() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        bridge(home).getLocation();
        await(() -> js(home) != null && js(home).startsWith("javascript:getLocationResult("));
        // Strips the "javascript:getLocationResult(" prefix and the last character, the closing
        // parenthesis, so "javascript:getLocationResult({...})" leaves "{...}". This only parses
        // if the argument is a bare JSON object.
        String json = js(home).substring("javascript:getLocationResult(".length(), js(home).length() - 1);
        return JsonParser.parseString(json).getAsJsonObject();
    }

    @Test
    public void getLocationHandsAddressOfFixToPage() throws Exception {
        LocationManager lm = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.58);
        fix.setLongitude(114.27);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Address address = new Address(Locale.CHINA);
        address.setCountryName("中国");
        address.setAdminArea("湖北省");
        address.setLocality("武汉市");
        address.setSubLocality("江汉区");
        address.setThoroughfare("解放大道");
        address.setSubThoroughfare("688号");
        address.setAddressLine(0, "湖北省武汉市江汉区解放大道688号");
        // Every reverse lookup through the activity's geocoder now returns this one-address list,
        // whatever coordinates it is given.
        shadowOf(home.geocoder).setFromLocation(Collections.singletonList(address));
        JsonObject info = locationResult();
        assertTrue(info.get("success").getAsBoolean());
        assertEquals("湖北省", info.get("province").getAsString());
        assertEquals("武汉市", info.get("city").getAsString());
        assertEquals("江汉区", info.get("district").getAsString());
        assertEquals("688号", info.get("streetNum").getAsString());
        assertEquals("湖北省武汉市江汉区解放大道688号", info.get("address").getAsString());
    }

    @Test
    public void getLocationWithoutEnabledProviderFails() throws Exception {
        LocationManager lm = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        JsonObject info = locationResult();
        assertTrue(!info.get("success").getAsBoolean());
        assertEquals("定位服务未开启", info.get("errorMessage").getAsString());
    }

    /**
     * Returns only the base URL, so each test appends its own path. Port 0 lets the OS choose a
     * free loopback port, and the real one is read back from getAddress. Only /app.apk has a
     * handler, so other paths such as /missing.apk get the server's 404. Storage permissions are
     * granted here because every download test needs them.
     */
    String serveApk(byte[] apk) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            // Announces the exact body length before writing, for example 300000 for the install
            // test.
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk);
            }
        });
        server.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void downApkDownloadsWithProgressThenInstalls() throws Exception {
        ComponentName installer = new ComponentName("com.android.packageinstaller", "InstallActivity");
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataType("application/vnd.android.package-archive");
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(installer, filter);

        bridge(home).downApk(serveApk(new byte[300000]) + "/app.apk");
        // peekNextStartedActivity does not consume the intent, so started(home) can still read it
        // below.
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals("javascript:downApkProgress(100)", js(home));
        Intent install = started(home);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is offered through the app's content provider authority rather than as a file
        // path, and the read grant flag lets the installer open it.
        assertTrue(install.getDataString().startsWith("content://com.talvevia.yjtshare.dsjc.myprovider/"));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // All 300000 served bytes must land in update.apk under the external files directory.
        assertEquals(300000, new File(home.getExternalFilesDir(null), "update.apk").length());
    }

    @Test
    public void downApkReportsHttpErrorsAndClosedPorts() throws Exception {
        bridge(home).downApk(serveApk(new byte[1]) + "/missing.apk");
        await(() -> "javascript:downApkError('下载失败：HTTP 404')".equals(js(home)));
        int closedPort;
        // Closing the socket frees the port, so nothing listens there when downApk connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        bridge(home).downApk("http://127.0.0.1:" + closedPort + "/app.apk");
        await(() -> js(home).startsWith("javascript:downApkError('下载失败：") && !js(home).contains("404"));
    }

    @Test
    public void installApkWithoutFileOrInstallerFails() throws Exception {
        bridge(home).installApk(new File(home.getExternalFilesDir(null), "none.apk").getPath());
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("javascript:installApkError('安装失败')", js(home));
        File apk = new File(home.getExternalFilesDir(null), "app.apk");
        assertTrue(apk.createNewFile());
        bridge(home).installApk(apk.getPath());
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("javascript:installApkError('安装失败')", js(home));
        assertEquals(null, started(home));
    }

    @Test
    public void wechatPaySendsPayReqAndReportsTheAnswerOnReturn() {
        // The type "wx.appPreOrder" routes the JSON order to WeChat. Each key maps onto a PayReq
        // field, for example "package" to packageValue and "noncestr" to nonceStr.
        bridge(home).startPay("{\"appid\":\"wx1\",\"partnerid\":\"1900\",\"prepayid\":\"wx2024\",\"package\":\"Sign=WXPay\","
                + "\"noncestr\":\"abc\",\"timestamp\":\"1700000000\",\"sign\":\"F00D\"}", "wx.appPreOrder");
        PayReq req = (PayReq) ShadowWXApi.lastReq;
        assertEquals("wx1", req.appId);
        assertEquals("1900", req.partnerId);
        assertEquals("wx2024", req.prepayId);
        assertEquals("Sign=WXPay", req.packageValue);
        assertEquals("abc", req.nonceStr);
        assertEquals("1700000000", req.timeStamp);
        assertEquals("F00D", req.sign);
        // The order of steps matters here. The activity is paused while the WeChat entry activity
        // handles the answer, and paymentFun('true') is only checked after resume.
        controller.pause();
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp resp = new PayResp();
        // errCode 0 is the success answer, which becomes paymentFun('true').
        resp.errCode = 0;
        entry.onResp(resp);
        assertTrue(entry.isFinishing());
        controller.resume();
        assertEquals("javascript:paymentFun('true')", js(home));
    }

    @Test
    public void wechatAnswerThroughEntryLoadsRedirectKeptByPayLink() {
        assertTrue(web(home).getWebViewClient().shouldOverrideUrlLoading(webView(home),
                "yjtshare://pay?partnerid=1&prepayid=wx2&noncestr=n&timestamp=1&sign=s&redirect_url=https%3A%2F%2Fexample.org%2Fdone%3Fid%3D7"));
        assertEquals("wx2", ((PayReq) ShadowWXApi.lastReq).prepayId);
        PayResp resp = new PayResp();
        resp.errCode = 0;
        Robolectric.buildActivity(WXPayEntryActivity.class).setup().get().onResp(resp);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("https://example.org/done?id=7", web(home).getLastLoadedUrl());
    }

    @Test
    public void unionPayStartsControlAndReportsItsPayResult() {
        // "uac.appOrder" routes the string to UnionPay as the tn extra of the started PayActivity.
        bridge(home).startPay("TN2024", "uac.appOrder");
        Intent control = started(home);
        assertEquals(UPPayAssistEx.PayActivity.class.getName(), control.getComponent().getClassName());
        assertEquals("TN2024", control.getStringExtra("tn"));
        // receiveResult delivers a result as if PayActivity had returned one. The stub's own
        // PayActivity never runs here; it would answer "cancel".
        shadowOf(home).receiveResult(control, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
        assertEquals("javascript:paymentFun('true')", js(home));
        bridge(home).startPay("TN2025", "uac.appOrder");
        // A "fail" result gives paymentFun('false') and the "云闪付支付失败" Toast.
        shadowOf(home).receiveResult(started(home), Activity.RESULT_OK, new Intent().putExtra("pay_result", "fail"));
        assertEquals("javascript:paymentFun('false')", js(home));
        assertEquals("云闪付支付失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alipayMiniProgramOpensLinkOnlyWhenAlipayIsInstalled() {
        String link = "alipays://platformapi/startapp?appId=2021&page=pay";
        bridge(home).startPay(link, "trade.appPreOrder");
        assertEquals("未安装支付宝", ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:paymentFun('false')", js(home));

        MainActivityTest.installAlipay();
        bridge(home).startPay(link, "trade.appPreOrder");
        assertEquals(Uri.parse(link), started(home).getData());
    }

    @Test
    public void alipayAppPayReportsTheSdkAnswer() throws Exception {
        // "trade.precreate" sends the order string through the Alipay SDK path, and the test waits
        // for paymentFun('false') as that path's answer here.
        bridge(home).startPay("app_id=2021&biz_content=%7B%7D&sign=abc", "trade.precreate");
        await(() -> "javascript:paymentFun('false')".equals(js(home)));
    }
}
