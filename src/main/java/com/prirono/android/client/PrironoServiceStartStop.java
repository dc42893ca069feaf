/*
 * Launches the local streaming service for a PrironoSystem and passes the port it reports on to
 * the system's Connector. launchPrironoClient checks that packaged assets exist for the device
 * ABI, then starts and binds StreamService. On connection the service is asked to start the client
 * with portCb and errorCb, and portCb connects to that port on localhost. Each failure becomes a
 * Problem for the ProblemListener. isBound tells the close action from arClosePrironoService
 * whether an unbind is still needed.
 */
package com.prirono.android.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.prirono.android.service.IErrorCallback;
import com.prirono.android.service.IPrironoService;
import com.prirono.android.service.ISetPortCallback;
import com.prirono.android.service.OctoInstaller;
import com.prirono.android.service.StreamService;

import java.io.IOException;

import prirono.osa2.Problem;
import prirono.osa2.android.AndroidProblem;
import prirono.osa2.listeners.Connector;
import prirono.osa2.listeners.PrironoLauncher;
import prirono.osa2.listeners.ProblemListener;
import prirono.p.android.OctoLogMessageReceiver;

public class PrironoServiceStartStop implements PrironoLauncher {

    private static final String logTag = "OCTOSTARTSTOP";

    private final Context context;
    private final boolean debugService;
    /**
     * True only while a bind succeeded and neither a disconnect nor a failed start has unbound it.
     */
    private boolean isBound = false;
    private ProblemListener problemListener;
    private PrironoPortListener portListener;
    /**
     * Assigned in launchPrironoClient before bindService, so it is set by the time portCb can
     * fire.
     */
    private Connector connector;
    private final OctoLogMessageReceiver logger;
    private IPrironoService serviceInstance;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Every disconnect is reported as connectionLost, then the binding is dropped, so
            // the close action does not unbind again.
            dispatchProblem(AndroidProblem.connectionLost());
            context.unbindService(serviceConnection);
            isBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // Turns the binder into the AIDL interface; the port arrives later through portCb
            // rather than as a return value.
            serviceInstance = IPrironoService.Stub.asInterface(service);

            try {
                serviceInstance.startPrironoClient(portCb, errorCb);
            } catch (RemoteException e) {
                // A failed remote call is handled like a disconnect: connectionLost is reported
                // and the binding dropped.
                logger.log(logTag, "Lost connection to PrironoService");
                dispatchProblem(AndroidProblem.connectionLost());
                context.unbindService(serviceConnection);
                isBound = false;
            }

        }

    };

    /**
     * Called from the service through binder IPC once it has a port. The client is always reached
     * on the loopback address.
     */
    private ISetPortCallback.Stub portCb = new ISetPortCallback.Stub() {
        @Override
        public void setPort(int port) throws RemoteException {
            logger.log(logTag, "setPort called with:" + port);
            // Connects first, then notifies the listener, which in OctoStatic also sets the port
            // on the system.
            connector.connect("127.0.0.1", port);
            if (portListener != null) {
                portListener.onPortBound("127.0.0.1", port);
            }
        }
    };

    /**
     * Only logs; an unexpected shutdown raises no Problem here.
     */
    private IErrorCallback.Stub errorCb = new IErrorCallback.Stub() {
        @Override
        public void didShutdown() throws RemoteException {
            logger.log(logTag, "Prirono client has shutdown unexpectedly.");
        }
    };


    /**
     * OctoStatic passes its enableLogs value as debugService and a logcat logger gated by that
     * same flag.
     */
    PrironoServiceStartStop(Context context, ProblemListener problemListener,
            PrironoPortListener portListener, boolean debugService,
            OctoLogMessageReceiver logger) {

        this.context = context;
        this.problemListener = problemListener;
        this.portListener = portListener;
        this.debugService = debugService;
        this.logger = logger;

    }

    @Override
    public void launchPrironoClient(Connector connector) {
        logger.log(logTag,
                "launchPrironoClient() called by PrironoSystem.");
        this.connector = connector;
        // The assets folder "prirono" must contain an entry named exactly like the detected ABI.
        // Otherwise unsupportedArchitecture is reported and no service is started.
        String arch = OctoInstaller.detectCpuAbi(context);

        String[] supportedPlatforms;
        try {
            supportedPlatforms = context.getAssets().list("prirono");
            String selectedPlatform = null;
            logger.log(logTag, "Supported architectures: ");
            // Logs every available ABI folder, even after a match has been found.
            for (String s : supportedPlatforms) {
                if (s.equals(arch)) {
                    selectedPlatform = s;
                }
                logger.log(logTag, s + " ");
            }
            if (selectedPlatform == null) {
                logger.log(logTag, "Error starting Prirono unsupported architecture: "
                        + arch);
                dispatchProblem(AndroidProblem.unsupportedArchitecture(arch));
                return;
            } else {
                logger.log(logTag, "Using assets for: " + selectedPlatform);
            }
        } catch (IOException e) {
            logger.log(logTag, "No Prirono assets found! " + arch);
            dispatchProblem(AndroidProblem.unsupportedArchitecture(arch));
            return;
        }

        // startService keeps the service running beyond the binding; bindService then leads to
        // onServiceConnected.
        Intent serviceIntent = new Intent(context, StreamService.class);
        // Asks the service, through an intent extra, to log as well.
        if (debugService) {
            serviceIntent.putExtra(
                    "com.prirono.android.service.EnableLogging", true);
        }
        try {
            ComponentName cn = context.startService(serviceIntent);
            logger.log(logTag, "Started PrironoService " + cn);
            isBound = context.bindService(serviceIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
            // After a failed bind isBound stays false, so the close action later skips unbinding.
            if (!isBound) {
                logger.log(logTag, "Could not bind to PrironoService");
                dispatchProblem(AndroidProblem.bindError());
            }

        } catch (SecurityException e) {
            logger.log(logTag, "Error starting PrironoService: "
                    + e.getMessage());
            dispatchProblem(AndroidProblem.bindError());
        }
    }

    /**
     * Passed to AndroidPrironoCreator.create as the close action. It unbinds only when
     * bindService succeeded.
     */
    public Runnable arClosePrironoService() {
        return new Runnable() {
            @Override
            public void run() {

                Log.i(logTag, "Unbinding Prirono service");
                if (isBound) {
                    context.unbindService(serviceConnection);
                }
            }
        };
    }

    /**
     * Every failure path ends here; with no listener the problem is only logged.
     */
    private void dispatchProblem(Problem p) {
        logger.log(logTag, "Dispatching problem " + p);
        if (problemListener != null) {
            problemListener.gotProblem(p);
        }
    }
}
