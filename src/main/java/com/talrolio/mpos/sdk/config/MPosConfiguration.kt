/*
 * A read-only holder for the reader configuration and nothing else.
 */
package com.talrolio.mpos.sdk.config

import com.talrolio.mpos.sdk.cardreader.config.ReaderConfiguration

class MPosConfiguration(val readerConfiguration: ReaderConfiguration)
