package com.talvevia.yjtshare;

import android.content.Context;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;

/**
 * Plays the WeChat app, which this machine lacks: the SDK's API registers and keeps the last request
 * that the app hands it, for the test to read.
 */
@Implements(className = "com.tencent.mm.opensdk.openapi.WXAPIFactory", isInAndroidSdk = false)
public class ShadowWXApi {

    /**
     * Static, so it survives across tests and activities. ServicesJobsTest resets it to null in
     * setUp.
     */
    static BaseReq lastReq;

    @Implementation
    protected static IWXAPI createWXAPI(Context context, String appId) {
        // Every IWXAPI method on this proxy is answered by the one handler below. Only sendReq has
        // a side effect, storing its argument. Methods returning boolean answer true and all
        // others return null.
        return (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) {
                        lastReq = (BaseReq) args[0];
                    }
                    return method.getReturnType() == boolean.class ? true : null;
                });
    }
}
