package com.talrolio.mpos.sdk.core.extensions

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

/** The last day of the given month (1-12) of the given year. */
fun Calendar.lastDayOfMonth(year: Int, month: Int): Int {
    clear()
    set(year, month - 1, 1)
    return getActualMaximum(Calendar.DAY_OF_MONTH)
}

fun <T> unsafeLazy(initializer: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE, initializer)

fun toJSONString(value: Any): String = GsonBuilder().create().toJson(value)
