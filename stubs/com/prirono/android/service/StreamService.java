// Stand-in for the streaming client's service (com.prirono.android.service.StreamService): runs no
// client; startPrironoClient opens a loopback listener and reports its port.
package com.prirono.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class StreamService extends Service {
    private static final String TAG = "StreamService";
    private ServerSocket listener;

    /**
     * This binder has no onTransact, unlike an AIDL-generated stub, so only callers in this
     * process can invoke startPrironoClient.
     */
    private final IPrironoService.Stub binder = new IPrironoService.Stub() {
        @Override
        public void startPrironoClient(ISetPortCallback portCb, IErrorCallback errorCb) throws RemoteException {
            try {
                if (listener == null) listener = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                Log.e(TAG, "Cannot open the client port", e);
                errorCb.didShutdown();
                return;
            }
            portCb.setPort(listener.getLocalPort());
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        if (listener != null) {
            try {
                listener.close();
            } catch (IOException e) {
                Log.w(TAG, "Closing the client port failed", e);
            }
            listener = null;
        }
        super.onDestroy();
    }
}
