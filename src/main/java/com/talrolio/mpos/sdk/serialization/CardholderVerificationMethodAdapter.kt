package com.talrolio.mpos.sdk.serialization

import com.talrolio.mpos.sdk.transaction.outcome.CardholderVerificationMethod
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/**
 * Reads a constant by its string value and writes it as that value, in the place (a field or the
 * top level) that the caller has opened.
 */
class CardholderVerificationMethodAdapter : TypeAdapter<CardholderVerificationMethod?>() {

    override fun read(reader: JsonReader): CardholderVerificationMethod? {
        val value = reader.nextString()
        // A string that matches no constant's value reads as N_A, so a string token never reads as
        // null.
        return CardholderVerificationMethod
            .values()
            .firstOrNull { method ->
                method.value == value
            } ?: CardholderVerificationMethod.N_A
    }

    override fun write(
        writer: JsonWriter,
        value: CardholderVerificationMethod?
    ) {
        // A null method is written as N_A's value, so null and N_A serialize the same.
        writer.value((value ?: CardholderVerificationMethod.N_A).value)
    }
}
