package com.talrolio.mpos.sdk.chain

/**
 * Builds a chain of dispatchers that each value runs through in the order they were added, until
 * one of them ends the run.
 */
class ChainBuilder<K> {
    private val dispatchers = mutableListOf<Dispatcher<K>>()

    fun add(dispatcher: Dispatcher<K>): ChainBuilder<K> {
        dispatchers.add(dispatcher)
        return this
    }

    /** Adds a link that runs the action on the value and hands the value on. */
    fun add(action: (K) -> Unit): ChainBuilder<K> = add(object : Dispatcher<K> {
        override fun dispatch(event: FlowEvent<K>, value: K) {
            action(value)
            event.proceed(value)
        }
    })

    fun build(): Chain<K> = Chain(dispatchers.toList())
}

/**
 * A built chain of dispatchers.
 */
class Chain<K>(private val dispatchers: List<Dispatcher<K>>) {
    /** Runs the value through the dispatchers; a dispatcher that neither proceeds nor ends stops the run. */
    fun dispatch(value: K) {
        run(0, value)
    }

    private fun run(index: Int, value: K) {
        if (index >= dispatchers.size) return
        dispatchers[index].dispatch(object : FlowEvent<K> {
            override fun proceed(value: K) = run(index + 1, value)

            override fun next() {}
        }, value)
    }
}
