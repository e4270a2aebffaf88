package com.talrolio.mpos.sdk.cardreader.entrypoint.model

/**
 * The candidates combination selection found, in the order they are tried.
 */
internal class CandidateList(@JvmField val candidates: List<Candidate>)
