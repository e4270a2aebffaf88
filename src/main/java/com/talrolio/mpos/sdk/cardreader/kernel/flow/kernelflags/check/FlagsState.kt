package com.talrolio.mpos.sdk.cardreader.kernel.flow.kernelflags.check

import com.talrolio.mpos.sdk.cardreader.kernel.flow.kernelflags.info.KernelFlagsInfo

/**
 * The card's application usage control flags and whether the card is domestic (issuer country
 * the terminal's), which picks the bits the checks read.
 */
class FlagsState(
    @JvmField val usesSecondByte: Boolean,
    @JvmField val flagsInfo: KernelFlagsInfo
)
