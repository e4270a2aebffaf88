package com.talrolio.mpos.sdk.chain

/**
 * What a dispatcher in a chain does with the value it was handed: proceed hands a value to the next
 * dispatcher, next ends the chain's run for this value.
 */
interface FlowEvent<in K> {
    fun proceed(value: K)

    fun next()
}
