package net.soldaren.vpn.security

import android.content.Context
import android.util.Log
import kotlin.jvm.JvmStatic

/**
 * JNI-прокси для взаимодействия с нативной библиотекой noodle_guard.
 */
object NativeGuard {

    private const val TAG = "NativeGuard"
    /**
     * Callers check this first. Calling an external function without the loaded library throws
     * UnsatisfiedLinkError.
     */
    private var isLibraryLoaded = false

    /**
     * Runs once, on first access to the object. A missing library is logged and leaves the flag
     * false instead of throwing.
     */
    init {
        try {
            System.loadLibrary("noodle_guard")
            isLibraryLoaded = true
            Log.i(TAG, "[OK] Библиотека noodle_guard успешно загружена")
        } catch (e: UnsatisfiedLinkError) {
            Log.e(TAG, "[ERR] Ошибка загрузки нативной библиотеки noodle_guard: ${e.message}")
            isLibraryLoaded = false
        }
    }

    /**
     * Проверяет, успешно ли загружена нативная библиотека.
     */
    fun isNativeReady(): Boolean = isLibraryLoaded

    /**
     * Генерирует токен доступа в нативном коде.
     *
     * @param context Android Context приложения.
     * @param deviceId Уникальный идентификатор устройства пользователя.
     * @return Токен доступа.
     */
    @JvmStatic
    external fun generateAuthToken(context: Context, deviceId: String): String?

    /**
     * Проверяет окружение в нативном коде.
     *
     * @return true, если окружение безопасно, иначе false.
     */
    @JvmStatic
    external fun verifyEnvironment(context: Context): Boolean
}
