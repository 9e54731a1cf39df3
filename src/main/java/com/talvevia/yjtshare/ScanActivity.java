/*
 * Starts the camera as soon as it is created, with the photo written to a temporary file shared
 * through a FileProvider URI. When the camera returns, it decodes a QR or bar code from that photo
 * with ZXing. Each instance handles one shot: it sets its result, deletes the photo and finishes.
 */
package com.talvevia.yjtshare;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;

/**
 * 扫码：相机拍一张照片，识别其中的二维码或条码，结果以"scan_result"返回
 */
public class ScanActivity extends Activity {

    private static final int TAKE_PICTURE = 1;
    private File picture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File fileDir = new File(getExternalFilesDir(null), "temp");
        fileDir.mkdirs();
        // The millisecond timestamp keeps file names distinct across scans in the app's external
        // temp folder.
        picture = new File(fileDir, "SCAN_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // getUriForFile needs an authority of the package name plus .myprovider that covers this
        // folder; otherwise it throws before the camera starts.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".myprovider", picture));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, TAKE_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled is set first, so a cancelled camera, an undecodable file or an unrecognised
        // code all end as RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        Bitmap bitmap = resultCode == RESULT_OK ? BitmapFactory.decodeFile(picture.getPath()) : null;
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            // Rows are copied with a stride equal to the width, giving the packed ARGB layout that
            // RGBLuminanceSource reads.
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            try {
                String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(width, height, pixels)))).getText();
                setResult(RESULT_OK, new Intent().putExtra("scan_result", text));
            } catch (ReaderException e) {
                Toast.makeText(this, "未识别到二维码或条码", Toast.LENGTH_SHORT).show();
            }
        }
        picture.delete();
        finish();
    }
}
