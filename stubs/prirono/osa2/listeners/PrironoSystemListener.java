// Stand-in for the streaming client's engine API (prirono.osa2): told when the system connects.
package prirono.osa2.listeners;

public interface PrironoSystemListener {
    void onConnect(String id);
}
