/*
 * Tries each candidate AID on the card in turn until one select succeeds. The candidate queue
 * keeps its own list iterator, created on first use, so work resumes after the last candidate
 * taken. The chosen candidate is stored as current, and the card from a successful response
 * becomes the selected card before the step is retried. When the list runs out, current becomes
 * null and the transaction aborts with NO_CANDIDATES.
 */
package com.talrolio.mpos.sdk.cardreader.entrypoint.selection

import com.talrolio.mpos.sdk.transaction.flow.ErrorType
import com.talrolio.mpos.sdk.transaction.flow.FlowStep
import com.talrolio.mpos.sdk.transaction.flow.TransactionOutcomeHelper
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep

internal class AidSelectionStep : FlowStep {
    override fun execute(step: TransactionStep<*>) =
            step.launch {
                while (true) {
                    val queue = step.processing.candidates!!
                    if (queue.iterator == null)
                        queue.iterator = queue.candidates.listIterator()
                    val iterator = queue.iterator
                    val current = if (iterator?.hasNext() == true) {
                        iterator.next()
                    } else null
                    queue.current = current
                    current ?: TransactionOutcomeHelper.abort(step, ErrorType.NO_CANDIDATES)
                            .apply { return@launch }
                    val candidate = queue.current!!
                    val selectResponse = step.cardConnection
                            .selectApplication(candidate.getADFNameWithExtendedSelection())
                    // A failed select moves on to the next candidate within the same loop.
                    if (!selectResponse.isSuccessful) {
                        continue
                    }
                    step.processing.selectedCard = selectResponse.card
                    step.retry()
                    return@launch
                }
            }
}
