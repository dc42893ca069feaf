// Stand-in for the streaming client's service callback (AIDL shape of
// com.prirono.android.service.IErrorCallback), in-process only.
package com.prirono.android.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IErrorCallback extends IInterface {

    void didShutdown() throws RemoteException;

    /**
     * Unlike AIDL-generated stubs, no onTransact: calls from other processes aren't dispatched.
     */
    abstract class Stub extends Binder implements IErrorCallback {
        private static final String DESCRIPTOR = "com.prirono.android.service.IErrorCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
