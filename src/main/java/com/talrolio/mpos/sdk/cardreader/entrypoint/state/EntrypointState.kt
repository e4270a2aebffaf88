/*
 * Holds entry point state: the candidate list, the UI request to show, a fallback request and
 * whether a request is pending.
 */
package com.talrolio.mpos.sdk.cardreader.entrypoint.state

import com.talrolio.mpos.sdk.cardreader.entrypoint.model.CandidateList
import com.talrolio.mpos.sdk.core.extensions.toJSONString
import com.talrolio.mpos.sdk.transaction.outcome.UiRequest

internal data class EntrypointState(
        val candidate: CandidateList?,
        var uiRequest: UiRequest?,
        var fallbackUiRequest: UiRequest?,
        val requestPending: Boolean
) {

    /**
     * Fixed at 30000 ms and declared in the body, so copy() and the componentN functions omit it;
     * equals includes it, but as a constant it never tells states apart.
     */
    val timeoutMillis: Long = 30000

    override fun equals(other: Any?): Boolean {
        return this === other ||
                other is EntrypointState &&
                candidate == other.candidate &&
                uiRequest == other.uiRequest &&
                fallbackUiRequest == other.fallbackUiRequest &&
                requestPending == other.requestPending &&
                timeoutMillis == other.timeoutMillis
    }

    override fun hashCode(): Int {
        // Kotlin's hashCode on a null reference gives 0.
        var result = candidate.hashCode()
        result = 31 * result + uiRequest.hashCode()
        result = 31 * result + fallbackUiRequest.hashCode()
        result = 31 * result + (if (requestPending) 1 else 0)
        result = 31 * result + timeoutMillis.hashCode()
        return result
    }

    override fun toString(): String {
        return toJSONString(this)
    }
}
