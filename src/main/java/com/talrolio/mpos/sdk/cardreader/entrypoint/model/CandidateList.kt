package com.talrolio.mpos.sdk.cardreader.entrypoint.model

/**
 * The candidates combination selection found, in the order they are tried; the iterator keeps the
 * place of the one being tried (current) across selection attempts.
 */
internal class CandidateList(@JvmField val candidates: List<Candidate>) {
    var iterator: ListIterator<Candidate>? = null

    var current: Candidate? = null
}
