/*
 * Collects permission names through Builder and bulid, checks or requests them for one activity,
 * and reports the outcome through a single OnPermissionsResult. Call setPermissionsResult before
 * requestPermissions, because every path calls the callback without a null check. The activity
 * must forward its permission result to requestPermissionsResult and its activity result to
 * activityResult. A refusal goes to cancelToSettings, where the caller may open
 * PermissionPageManagement, and the return from there is checked again.
 */
package com.talvevia.yjtshare;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 申请一组运行时权限：全部授予时继续，被拒绝时交给调用者去设置页
 */
public class PermissionsHelper {

    public static final int REQUEST_CODE = 1023;

    public interface OnPermissionsResult {
        void allPermissionGranted();

        void cancelToSettings();
    }

    public static class Builder {
        private final List<String> permissions = new ArrayList<>();

        /**
         * @param activity 申请权限的窗口，由requestPermissions传入时使用
         */
        public Builder(Activity activity) {
        }

        public Builder cameraPermission() {
            permissions.add(Manifest.permission.CAMERA);
            return this;
        }

        public Builder readExternalStorage() {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            return this;
        }

        public Builder writeExternalStorage() {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return this;
        }

        public Builder locationPermission() {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            return this;
        }

        /**
         * Copies the list into an array, so later Builder calls don't change a built helper; a
         * name added twice stays twice.
         */
        public PermissionsHelper bulid() {
            return new PermissionsHelper(permissions.toArray(new String[0]));
        }
    }

    private final String[] permissions;
    private OnPermissionsResult permissionsResult;

    private PermissionsHelper(String[] permissions) {
        this.permissions = permissions;
    }

    public void setPermissionsResult(OnPermissionsResult permissionsResult) {
        this.permissionsResult = permissionsResult;
    }

    /**
     * When everything is already held, the callback fires at once with no system dialog; an empty
     * permission set also counts as held.
     */
    public void requestPermissions(Activity activity) {
        if (allGranted(activity)) {
            permissionsResult.allPermissionGranted();
        } else {
            ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
        }
    }

    public void requestPermissionsResult(Activity activity, int[] grantResults) {
        // An empty result array starts and stays false, so it counts as a refusal; a single
        // denial, as in {DENIED, GRANTED, GRANTED}, also ends false.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            permissionsResult.allPermissionGranted();
        } else {
            permissionsResult.cancelToSettings();
        }
    }

    /**
     * 从设置页返回时，权限已全部授予则继续
     */
    public void activityResult(Activity activity, int requestCode) {
        // Other request codes are ignored, and if anything is still missing neither callback is
        // called.
        if (requestCode == PermissionPageManagement.REQUEST_CODE && allGranted(activity)) {
            permissionsResult.allPermissionGranted();
        }
    }

    private boolean allGranted(Activity activity) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
