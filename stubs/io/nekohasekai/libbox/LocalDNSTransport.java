// Stand-in for the sing-box core (gomobile binding io.nekohasekai.libbox, not served by any registry): only the members NoodleVpnService calls.
package io.nekohasekai.libbox;

public interface LocalDNSTransport {
    boolean raw();
    void exchange(ExchangeContext ctx, byte[] message) throws Exception;
    void lookup(ExchangeContext ctx, String network, String domain) throws Exception;
}
