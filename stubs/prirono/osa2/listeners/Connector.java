// Stand-in for the streaming client's engine API (prirono.osa2): connects a system to its client.
package prirono.osa2.listeners;

public interface Connector {
    void connect(String host, int port);
}
