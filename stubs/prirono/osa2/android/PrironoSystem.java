// Stand-in for the streaming client's engine API (prirono.osa2.android.PrironoSystem): no engine;
// open launches through the launcher, a connect reports a fresh id on the main looper.
package prirono.osa2.android;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import prirono.collections.util.HashMap;
import prirono.osa2.listeners.PrironoLauncher;
import prirono.osa2.listeners.PrironoSystemListener;
import prirono.osa2.listeners.ProblemListener;

public final class PrironoSystem {
    private static final String TAG = "PrironoSystem";
    private final Handler main = new Handler(Looper.getMainLooper());
    private final PrironoLauncher launcher;
    private final Runnable onClose;
    private final HashMap props;
    final ProblemListener problemListener;
    final boolean logs;
    private final String id = UUID.randomUUID().toString();
    private final List<StreamPlayer> players = new ArrayList<>();
    private PrironoSystemListener systemListener;
    private int playerCount;

    PrironoSystem(PrironoLauncher launcher, Runnable onClose, HashMap props,
            ProblemListener problemListener, boolean logs, String appHash) {
        this.launcher = launcher;
        this.onClose = onClose;
        this.props = props == null ? new HashMap() : props;
        this.problemListener = problemListener;
        this.logs = logs;
        this.props.put("apphash", appHash);
    }

    public void addPlayerNameAndVersion(String name, String type, String version) {
        props.put("playername", name);
        props.put("playertype", type);
        props.put("playerversion", version);
    }

    public void setPrironoSystemListener(PrironoSystemListener listener) {
        systemListener = listener;
    }

    public void open() {
        if (launcher == null) return;
        launcher.launchPrironoClient((host, port) -> {
            setPort(host, port);
            main.post(() -> {
                if (systemListener != null) systemListener.onConnect(id);
            });
        });
    }

    public StreamPlayer createStreamPlayer(String stream) {
        StreamPlayer p = new StreamPlayer(this, stream, "player" + (++playerCount));
        players.add(p);
        return p;
    }

    void setPort(String ip, int port) {
        log("client at " + ip + ":" + port);
    }

    /** Closes the players, runs the close action, then onClosed on the main looper. */
    void close(Runnable onClosed) {
        for (StreamPlayer p : players) p.close(null);
        players.clear();
        if (onClose != null) onClose.run();
        if (onClosed != null) main.post(onClosed);
    }

    void log(String msg) {
        if (logs) Log.d(TAG, msg);
    }
}
