package com.talrolio.mpos.sdk.core.concurent

import java.util.concurrent.Future

/**
 * A job the kernel started in the background (a wait, a timeout); cancel stops it if it hasn't
 * run yet.
 */
class DiscoverJob<T>(private val future: Future<T>) {
    fun cancel() {
        future.cancel(false)
    }
}
