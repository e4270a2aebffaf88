package com.talrolio.mpos.sdk.initialization

import com.talrolio.mpos.sdk.card.connectors.CardConnector
import com.talrolio.mpos.sdk.card.connectors.ConnectorType
import com.talrolio.mpos.sdk.security.RandomNumberGenerator

/**
 * What the card reader module is set up with: the unpredictable number source and the card
 * connector of each interface.
 */
class CustomInitializer(
    val randomNumberGenerator: RandomNumberGenerator,
    val connectors: Map<ConnectorType, CardConnector?>
)
