package com.talrolio.mpos.sdk.core.extensions

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.GsonBuilder
import java.math.BigDecimal
import java.util.Calendar

/*
 * The Kotlin forms of the byte helpers in HexExtensionsKt, and the small helpers the kernel's data
 * classes use. Java callers reach these as ByteArrayExtensionsKt.
 */

fun ByteArray.toHexString(): String = joinToString("") { HexExtensionsKt.toHexString(it) }

fun Byte.toHexString(): String = HexExtensionsKt.toHexString(this)

fun Byte.toUnsignedInt(): Int = HexExtensionsKt.toUnsignedInt(this)

fun String.hexToByteArray(): ByteArray = HexExtensionsKt.hexToByteArray(this)

/** BCD-packed amount of the given length, scaled by 10^fractionDigits. */
fun BigDecimal.toByteArray(length: Int, fractionDigits: Int): ByteArray =
    HexExtensionsKt.toByteArray(this, length, fractionDigits)

/** Reads BCD digits (e.g. an EMV amount 00 00 00 01 23 45) as a value with the given fraction digits. */
fun ByteArray.toDouble(fractionDigits: Int): Double =
    BigDecimal(toHexString().trimStart('0').ifEmpty { "0" }).movePointLeft(fractionDigits).toDouble()

/** The bytes from start to end (inclusive) as BCD digits, read as a decimal number. */
fun ByteArray.secNumToInt(start: Int, end: Int): Int = copyOfRange(start, end + 1).toHexString().toInt()

/**
 * This calendar set to the last moment of the given month (1-12) of the given year; a two-digit
 * year (as in EMV dates) is taken in 2000-2099.
 */
fun Calendar.lastDayOfMonth(year: Int, month: Int): Calendar = apply {
    clear()
    set(if (year < 100) 2000 + year else year, month - 1, 1)
    set(Calendar.DAY_OF_MONTH, getActualMaximum(Calendar.DAY_OF_MONTH))
    set(Calendar.HOUR_OF_DAY, 23)
    set(Calendar.MINUTE, 59)
    set(Calendar.SECOND, 59)
}

fun <T> unsafeLazy(initializer: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE, initializer)

/** The object's fields as JSON, for logs; lazily computed values and functions are left out. */
fun toJSONString(value: Any): String = GsonBuilder()
    .setExclusionStrategies(object : ExclusionStrategy {
        override fun shouldSkipField(field: FieldAttributes): Boolean =
            Lazy::class.java.isAssignableFrom(field.declaredClass) || Function::class.java.isAssignableFrom(field.declaredClass)

        override fun shouldSkipClass(type: Class<*>): Boolean = false
    })
    .create().toJson(value)
