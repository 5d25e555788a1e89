// Stand-in for the sing-box core (gomobile binding io.nekohasekai.libbox, not served by any registry): only the members NoodleVpnService calls.
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

/** TUN options read from the config's "tun" inbound. */
public final class TunOptions {
    private final int mtu;
    private final List<RoutePrefix> inet4Address;
    private final List<RoutePrefix> inet4RouteAddress;
    private final StringBox dnsServerAddress;

    TunOptions(int mtu, List<RoutePrefix> inet4Address, List<RoutePrefix> inet4RouteAddress, String dnsServerAddress) {
        this.mtu = mtu;
        this.inet4Address = inet4Address;
        this.inet4RouteAddress = inet4RouteAddress;
        this.dnsServerAddress = new StringBox(dnsServerAddress);
    }

    public int getMtu() { return mtu; }

    public RoutePrefixIterator getInet4Address() { return iterate(inet4Address); }

    public RoutePrefixIterator getInet4RouteAddress() { return iterate(inet4RouteAddress); }

    public StringBox getDnsServerAddress() { return dnsServerAddress; }

    private static RoutePrefixIterator iterate(List<RoutePrefix> list) {
        final Iterator<RoutePrefix> it = list.iterator();
        return new RoutePrefixIterator() {
            public boolean hasNext() { return it.hasNext(); }
            public RoutePrefix next() { return it.next(); }
        };
    }
}
