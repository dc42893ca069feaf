// Stand-in for the streaming client's engine API (prirono.osa2): starts the client process.
package prirono.osa2.listeners;

public interface PrironoLauncher {
    void launchPrironoClient(Connector connector);
}
