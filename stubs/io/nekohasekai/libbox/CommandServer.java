// Stand-in for the sing-box core (gomobile binding io.nekohasekai.libbox, not served by any registry): only the members NoodleVpnService calls.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public final class CommandServer {
    private final CommandServerHandler handler;
    private final PlatformInterface platform;
    private int tunFd = -1;

    CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    public void start() throws Exception {}

    /** Reads the "tun" inbound of the config and asks the platform to open the TUN interface. */
    public void startOrReloadService(String configContent, OverrideOptions options) throws Exception {
        // Unlike the sing-box core, which starts the whole configured service, this stub only
        // opens a TUN for each tun inbound and ignores the override options.
        Libbox.checkConfig(configContent);
        JSONArray inbounds = new JSONObject(configContent).optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject in = inbounds.getJSONObject(i);
            if (!"tun".equals(in.optString("type"))) continue;
            List<RoutePrefix> addresses = new ArrayList<>();
            JSONArray addr = in.optJSONArray("address");
            for (int j = 0; addr != null && j < addr.length(); j++) {
                String[] parts = addr.getString(j).split("/");
                addresses.add(new RoutePrefix(parts[0], Integer.parseInt(parts[1])));
            }
            tunFd = platform.openTun(new TunOptions(in.optInt("mtu", 1280), addresses, new ArrayList<>(), ""));
            if (tunFd < 0) throw new Exception("openTun failed");
            handler.writeDebugMessage("tun opened, fd " + tunFd);
        }
    }

    public void closeService() throws Exception { tunFd = -1; }

    public void close() {}

    public void wake() {}

    public void resetNetwork() {}
}
