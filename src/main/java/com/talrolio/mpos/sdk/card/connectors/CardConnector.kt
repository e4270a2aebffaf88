package com.talrolio.mpos.sdk.card.connectors

/**
 * The link to a presented card: sends one command APDU and returns the card's response (data and
 * status word). executionTime is the time spent exchanging with the card so far, in milliseconds;
 * 0 means no command reached a card.
 */
interface CardConnector {
    val executionTime: Long

    fun transceive(command: ByteArray): ByteArray
}
