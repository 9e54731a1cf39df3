package com.talvevia.yjtshare;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.ValueCallback;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.Random;

import static com.talvevia.yjtshare.MainActivityTest.await;
import static com.talvevia.yjtshare.MainActivityTest.bridge;
import static com.talvevia.yjtshare.MainActivityTest.js;
import static com.talvevia.yjtshare.MainActivityTest.started;
import static com.talvevia.yjtshare.MainActivityTest.web;
import static com.talvevia.yjtshare.MainActivityTest.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowWXApi.class, instrumentedPackages = "com.tencent.mm.opensdk.openapi.WXAPIFactory")
public class MediaJobsTest {

    static final String[] STORAGE_AND_CAMERA = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** The gallery as Android has it: each inserted image is a file that the test can read back. */
    public static class MediaProvider extends ContentProvider {
        static File saved;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            saved = new File(getContext().getCacheDir(), "gallery.jpg");
            return Uri.withAppendedPath(uri, "1");
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                return ParcelFileDescriptor.open(saved, ParcelFileDescriptor.parseMode(mode));
            } catch (java.io.FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }
    }

    MainActivity home;

    @Before
    public void setUp() throws Exception {
        MainActivityTest.freshHost();
        home = Start.launch(null).get();
        MediaProvider.saved = null;
        ShadowWXApi.lastReq = null;
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    static String pngBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    void saveImage(String src, String productNumber) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE_AND_CAMERA);
        bridge(home).saveImage(src, productNumber);
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[]{"取消", "保存图片"}, shadowOf(sheet).getItems());
        shadowOf(sheet).clickOnItem(1);
    }

    static boolean hasWhite(Bitmap bitmap, int fromX, int fromY) {
        for (int x = fromX; x < bitmap.getWidth(); x++) {
            for (int y = fromY; y < bitmap.getHeight(); y++) {
                if (Color.red(bitmap.getPixel(x, y)) > 200) return true;
            }
        }
        return false;
    }

    @Test
    public void saveImageDrawsProductNumberAndSavesToGallery() throws Exception {
        saveImage(pngBase64(solid(400, 300, Color.BLUE)), "NO.2024");
        await(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        Bitmap saved = BitmapFactory.decodeFile(MediaProvider.saved.getPath());
        assertEquals(400, saved.getWidth());
        assertTrue(hasWhite(saved, 200, 200));
        assertFalse(hasWhite(Bitmap.createBitmap(saved, 0, 0, 200, 150), 0, 0));
    }

    @Test
    public void saveImageWithEmptyNumberSavesItUnchanged() throws Exception {
        saveImage(pngBase64(solid(400, 300, Color.BLUE)), "");
        await(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(hasWhite(BitmapFactory.decodeFile(MediaProvider.saved.getPath()), 0, 0));
    }

    @Test
    public void saveImageWithoutImageSaysItFailed() throws Exception {
        saveImage("data:image/png;base64,AAAA", "NO.1");
        await(() -> "保存失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(MediaProvider.saved);
    }

    @Test
    public void weixinShareSendsWebPageWithSmallThumbnail() throws Exception {
        Bitmap noise = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        for (int x = 0; x < 500; x++) {
            for (int y = 0; y < 500; y++) noise.setPixel(x, y, 0xFF000000 | random.nextInt(0xFFFFFF));
        }
        bridge(home).weixinShare("好物", "推荐给你", pngBase64(noise), "https://example.org/p/1", "朋友圈");
        await(() -> ShadowWXApi.lastReq != null);
        SendMessageToWX.Req req = (SendMessageToWX.Req) ShadowWXApi.lastReq;
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("好物", req.message.title);
        assertEquals("推荐给你", req.message.description);
        assertEquals("https://example.org/p/1", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertTrue(req.message.thumbData.length > 0 && req.message.thumbData.length <= 32 * 1024);

        ShadowWXApi.lastReq = null;
        bridge(home).weixinShare("好物", "推荐给你", "data:image/png;base64,AAAA", "https://example.org/p/1", "对话");
        await(() -> ShadowWXApi.lastReq != null);
        assertNull(((SendMessageToWX.Req) ShadowWXApi.lastReq).message.thumbData);
    }

    static Uri photoOf(Intent chooser) {
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        return camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }

    ValueCallback<Uri[]> chooseFile(final Uri[][] answer) {
        ValueCallback<Uri[]> callback = value -> answer[0] = value;
        assertTrue(web(home).getWebChromeClient().onShowFileChooser(webView(home), callback, null));
        return callback;
    }

    @Test
    public void fileUploadHandsBackPickedOrTakenImageOrNothing() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE_AND_CAMERA);
        Uri[][] answer = new Uri[1][];
        chooseFile(answer);
        Intent chooser = started(home);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(photoOf(chooser).toString().startsWith("content://com.talvevia.yjtshare.dsjc.myprovider/temp/"));
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answer[0]);

        chooseFile(answer);
        chooser = started(home);
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photoOf(chooser)}, answer[0]);

        chooseFile(answer);
        shadowOf(home).receiveResult(started(home), Activity.RESULT_CANCELED, null);
        assertEquals(0, answer[0].length);
    }

    @Test
    public void refusedPermissionsLeadToSettingsAndGoOnWhenGrantedThere() {
        Uri[][] answer = new Uri[1][];
        chooseFile(answer);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started(home).getAction());
        home.onRequestPermissionsResult(PermissionsHelper.REQUEST_CODE, STORAGE_AND_CAMERA,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(0, answer[0].length);
        assertEquals("请授权", ShadowToast.getTextOfLatestToast());
        Intent settings = started(home);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.talvevia.yjtshare.dsjc", settings.getDataString());

        shadowOf(home).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertNull(started(home));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE_AND_CAMERA);
        bridge(home).toGPSSetting();
        shadowOf(home).receiveResult(started(home), Activity.RESULT_CANCELED, null);
        assertNull(started(home));
        shadowOf(home).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Intent chooser = started(home);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(home).receiveResult(chooser, Activity.RESULT_CANCELED, null);
    }

    /** Scans with the camera played by the test: the picture shows a QR code of the text, or nothing. */
    ScanActivity scan(String text) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        bridge(home).scanToH5("");
        Intent scanIntent = started(home);
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, scanIntent).setup().get();
        Intent camera = shadowOf(scan).getNextStartedActivity();
        Bitmap picture = solid(300, 300, Color.WHITE);
        if (text != null) {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int x = 0; x < 300; x++) {
                for (int y = 0; y < 300; y++) if (matrix.get(x, y)) picture.setPixel(x, y, Color.BLACK);
            }
        }
        try (OutputStream out = scan.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(scan).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(scan.isFinishing());
        shadowOf(home).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        return scan;
    }

    @Test
    public void scanHandsCodeTextWithoutControlCharactersToPage() throws Exception {
        scan("ORDER-\u0007A100");
        assertEquals("ScanrebackData(\"ORDER-A100\")", js(home));
    }

    @Test
    public void scanOfPictureWithoutCodeCancels() throws Exception {
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan(null)).getResultCode());
        assertEquals("未识别到二维码或条码", ShadowToast.getTextOfLatestToast());
        assertNull(js(home));
    }
}
