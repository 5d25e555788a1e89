/*
 * Runs performKnock, fetchNodes without fragmentation and syncBypassRegistry in that order. An
 * exception from any step is logged, skips the later steps and does not reach the caller.
 */
package net.soldaren.vpn.core

import android.content.Context
import android.util.Log

// Фоновая авто-инициализация: Knock → fetchNodes → syncBypassRegistry
internal suspend fun SyncManager.prewarmConnection(context: Context) {
    try {
        Log.i("SyncManager", "[PREWARM] Фоновая авто-инициализация...")
        performKnock(context)
        fetchNodes(context, useFragmentation = false)
        syncBypassRegistry(context)
        Log.i("SyncManager", "[PREWARM] Авто-инициализация завершена")
    } catch (e: Exception) {
        Log.w("SyncManager", "[PREWARM] Ошибка авто-инициализации: ${e.message}")
    }
}
