// Stand-in for the sing-box core (gomobile binding io.nekohasekai.libbox, not served by any registry): only the members NoodleVpnService calls.
package io.nekohasekai.libbox;

import org.json.JSONObject;

public final class Libbox {
    private Libbox() {}

    public static void setup(SetupOptions options) throws Exception {}

    public static void redirectStderr(String path) throws Exception {}

    /** Parses the config; a syntax error or a config without outbounds throws. */
    public static void checkConfig(String configContent) throws Exception {
        JSONObject config = new JSONObject(configContent);
        if (config.optJSONArray("outbounds") == null) throw new Exception("outbounds missing");
    }

    public static CommandServer newCommandServer(CommandServerHandler handler, PlatformInterface platform) {
        return new CommandServer(handler, platform);
    }
}
