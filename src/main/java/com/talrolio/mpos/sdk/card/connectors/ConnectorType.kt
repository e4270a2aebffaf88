package com.talrolio.mpos.sdk.card.connectors

/**
 * The interface a card connector reaches the card through.
 */
enum class ConnectorType {
    NFC
}
