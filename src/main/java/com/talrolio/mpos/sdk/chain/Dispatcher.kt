package com.talrolio.mpos.sdk.chain

/**
 * One link of a chain: looks at the value and tells the event whether the chain goes on with it.
 */
interface Dispatcher<K> {
    fun dispatch(event: FlowEvent<K>, value: K)
}
