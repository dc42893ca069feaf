// Stand-in for the streaming client's service interface (AIDL shape of
// com.prirono.android.service.IPrironoService), in-process only.
package com.prirono.android.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPrironoService extends IInterface {

    void startPrironoClient(ISetPortCallback portCb, IErrorCallback errorCb) throws RemoteException;

    abstract class Stub extends Binder implements IPrironoService {
        private static final String DESCRIPTOR = "com.prirono.android.service.IPrironoService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local service behind the binder, or null for null or another process's binder. */
        public static IPrironoService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IPrironoService ? (IPrironoService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
