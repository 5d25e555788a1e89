// Stand-in for the sing-box core (gomobile binding io.nekohasekai.libbox, not served by any registry): only the members NoodleVpnService calls.
package io.nekohasekai.libbox;

public interface PlatformInterface {
    void autoDetectInterfaceControl(int fd) throws Exception;
    int openTun(TunOptions options) throws Exception;
    boolean usePlatformAutoDetectInterfaceControl();
    boolean useProcFS();
    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort) throws Exception;
    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;
    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;
    NetworkInterfaceIterator getInterfaces() throws Exception;
    boolean underNetworkExtension();
    boolean includeAllNetworks();
    WIFIState readWIFIState();
    StringIterator systemCertificates();
    void clearDNSCache();
    void sendNotification(Notification notification) throws Exception;
    LocalDNSTransport localDNSTransport();
}
