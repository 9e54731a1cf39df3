/*
 * Opens the system details page for this package. It is started for a result with a code different
 * from PermissionsHelper.REQUEST_CODE, so the two returns can be told apart.
 */
package com.talvevia.yjtshare;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * 跳转到本应用的系统设置页，返回时由PermissionsHelper.activityResult再次检查权限
 */
public class PermissionPageManagement {

    public static final int REQUEST_CODE = 1024;

    public static void goToSetting(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
