/*
 * Runs in-process checks for an attached debugger, su binaries on disk and Frida artifacts in the
 * process memory map, and combines them in verifyEnvironment with the native check from
 * NativeGuard. Checks run in that order and stop at the first failure. The native check is skipped
 * when no context is passed or the library didn't load, so the result then rests on the Kotlin
 * checks alone.
 */
package net.soldaren.vpn.security

import android.content.Context
import android.os.Debug
import java.io.File

/**
 * Непрозрачный слой защиты и антиотладки Noodle VPN.
 */
object SecurityGuard {
    private val ROOT_PATHS = arrayOf(
        "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
        "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
        "/system/bin/failsafe/su", "/data/local/su"
    )

    fun verifyEnvironment(context: Context? = null): Boolean {
        if (isDebuggerAttached()) return false
        if (isRooted()) return false
        if (isFridaDetected()) return false
        if (context != null && NativeGuard.isNativeReady()) {
            if (!NativeGuard.verifyEnvironment(context)) return false
        }
        return true
    }

    fun isDebuggerAttached(): Boolean {
        return Debug.isDebuggerConnected() || Debug.waitingForDebugger()
    }

    fun isRooted(): Boolean {
        for (path in ROOT_PATHS) {
            if (File(path).exists()) return true
        }
        try {
            val pathEnv = System.getenv("PATH") ?: ""
            // Each PATH directory is probed for a file named su; any exception while probing is
            // ignored, so it counts as not rooted.
            for (dir in pathEnv.split(":")) {
                if (File(dir, "su").exists()) return true
            }
        } catch (e: Exception) {
            // ignore
        }
        return false
    }

    fun isFridaDetected(): Boolean {
        try {
            val mapsFile = File("/proc/self/maps")
            if (mapsFile.exists()) {
                // Any map line containing "frida" or "gadget", anywhere including library paths,
                // counts as a detection; read errors count as none.
                val lines = mapsFile.readLines()
                for (line in lines) {
                    if (line.contains("frida") || line.contains("gadget")) {
                        return true
                    }
                }
            }
        } catch (e: Exception) {
            // ignore
        }
        return false
    }

    fun wipeMemory(data: ByteArray?) {
        // Zeroes the array in place; null is a no-op.
        data?.fill(0)
    }
}
