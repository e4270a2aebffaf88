package com.talrolio.mpos.sdk.module

import android.app.Application
import com.talrolio.mpos.sdk.cardreader.CardReader
import com.talrolio.mpos.sdk.config.MPosConfiguration
import com.talrolio.mpos.sdk.core.DiscoverMPos
import com.talrolio.mpos.sdk.core.initialization.MPosModule
import com.talrolio.mpos.sdk.initialization.CustomInitializer

/**
 * The SDK module that holds the contactless card reader (entry point and kernel). init() builds the
 * reader from the configuration and the initializer's connectors.
 */
class CardReaderModule(
    private val configuration: MPosConfiguration,
    val application: Application?,
    private val initializer: CustomInitializer
) : MPosModule {
    var cardReader: CardReader? = null
        private set

    override fun init() {
        cardReader = CardReader(configuration.readerConfiguration, initializer)
    }
}

fun cardReaderModule(
    configuration: MPosConfiguration,
    application: Application?,
    initializer: CustomInitializer
): CardReaderModule = CardReaderModule(configuration, application, initializer)

/** The card reader of the initialised card reader module; throws when none was initialised. */
fun getCardReader(discoverMPos: DiscoverMPos): CardReader =
    (discoverMPos.findModule { it is CardReaderModule } as? CardReaderModule)?.cardReader
        ?: throw IllegalStateException("The card reader module is not initialised")
