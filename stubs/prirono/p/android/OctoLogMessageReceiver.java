// Stand-in for the streaming client's engine API (prirono.p.android): a log line receiver.
package prirono.p.android;

public interface OctoLogMessageReceiver {
    void log(String tag, String msg);
}
