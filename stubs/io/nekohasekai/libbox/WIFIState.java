// Stand-in for the sing-box core (gomobile binding io.nekohasekai.libbox, not served by any registry): only the members NoodleVpnService calls.
package io.nekohasekai.libbox;

public final class WIFIState {
    private final String ssid;
    private final String bssid;

    public WIFIState(String ssid, String bssid) {
        this.ssid = ssid;
        this.bssid = bssid;
    }
}
