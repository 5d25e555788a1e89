// Stand-in for the sing-box core (gomobile binding io.nekohasekai.libbox, not served by any registry): only the members NoodleVpnService calls.
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    void serviceStop() throws Exception;
    void serviceReload() throws Exception;
    SystemProxyStatus getSystemProxyStatus() throws Exception;
    void setSystemProxyEnabled(boolean enabled) throws Exception;
    void writeDebugMessage(String message);
}
