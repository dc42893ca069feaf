// Stand-in for the streaming client's engine API (prirono.osa2.android.AndroidPrironoCreator).
package prirono.osa2.android;

import prirono.collections.util.HashMap;
import prirono.osa2.listeners.PrironoLauncher;
import prirono.osa2.listeners.ProblemListener;

public final class AndroidPrironoCreator {

    public static PrironoSystem create(PrironoLauncher launcher, Runnable onClose, HashMap props,
            ProblemListener problemListener, boolean logs, String appHash) {
        return new PrironoSystem(launcher, onClose, props, problemListener, logs, appHash);
    }

    public static void setPort(PrironoSystem system, String ip, int port) {
        system.setPort(ip, port);
    }

    public static void close(PrironoSystem system, Runnable onClosed) {
        system.close(onClosed);
    }
}
