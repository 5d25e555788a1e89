// Stand-in for the sing-box core (gomobile binding io.nekohasekai.libbox, not served by any registry): only the members NoodleVpnService calls.
package io.nekohasekai.libbox;

public final class RoutePrefix {
    private final String address;
    private final int prefix;

    public RoutePrefix(String address, int prefix) {
        this.address = address;
        this.prefix = prefix;
    }

    public String address() { return address; }

    public int prefix() { return prefix; }
}
