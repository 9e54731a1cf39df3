/*
 * A bound service whose broadcast receiver rechecks connectivity on every CONNECTIVITY_ACTION and
 * passes a connected flag to one listener. A client binds, reaches the service through
 * MyBinder.getService and sets its GetConnectState. It can also call CheckNetWorkState directly to
 * get the current state.
 */
package com.talvevia.yjtshare;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;

/**
 * 监听网络连接状态，并通知绑定者
 */
public class ReceiveMsgService extends Service {

    public interface GetConnectState {
        void GetState(boolean state);
    }

    public class MyBinder extends Binder {
        public ReceiveMsgService getService() {
            // Returns the running instance so the binding client can call its methods directly.
            return ReceiveMsgService.this;
        }
    }

    private final MyBinder binder = new MyBinder();
    private GetConnectState onGetConnectState;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CheckNetWorkState();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering here and unregistering in onDestroy ties the receiver to the service's
        // lifetime.
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    public void setOnGetConnectState(GetConnectState onGetConnectState) {
        this.onGetConnectState = onGetConnectState;
    }

    public void CheckNetWorkState() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (onGetConnectState != null) {
            // No active network counts as disconnected; with no listener set, the check reports
            // nothing.
            onGetConnectState.GetState(info != null && info.isConnected());
        }
    }
}
