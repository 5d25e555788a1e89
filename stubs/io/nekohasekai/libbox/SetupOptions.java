// Stand-in for the sing-box core (gomobile binding io.nekohasekai.libbox, not served by any registry): only the members NoodleVpnService calls.
package io.nekohasekai.libbox;

public final class SetupOptions {
    public String basePath;
    public String workingPath;
    public String tempPath;
    public boolean fixAndroidStack;

    public String getBasePath() { return basePath; }
    public void setBasePath(String v) { basePath = v; }
    public String getWorkingPath() { return workingPath; }
    public void setWorkingPath(String v) { workingPath = v; }
    public String getTempPath() { return tempPath; }
    public void setTempPath(String v) { tempPath = v; }
    public boolean getFixAndroidStack() { return fixAndroidStack; }
    public void setFixAndroidStack(boolean v) { fixAndroidStack = v; }
}
