package net.soldaren.vpn.core

// Вспомогательная функция для конвертации ByteArray → hex
internal fun ByteArray.joinToLowerHex(): String = joinToString("") { "%02x".format(it) }
