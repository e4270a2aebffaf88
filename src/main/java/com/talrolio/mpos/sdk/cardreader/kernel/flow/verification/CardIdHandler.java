/*
 * Flow step that decides whether a transaction step is retried or finished, based on card ID
 * checks. When hasCardId is set, the stored card ID record must equal the placeholder in the step
 * data before the tag comparison runs. Otherwise pendingCheck chooses between that comparison and
 * an immediate retry. Every finishing path first sets the third verification bit.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.verification;

import com.talrolio.mpos.sdk.cardreader.kernel.flow.cardinfo.model.CardIdInfo;
import com.talrolio.mpos.sdk.cardreader.kernel.flow.oda.OfflineDataAuthenticationData;
import com.talrolio.mpos.sdk.chain.FlowEvent;
import com.talrolio.mpos.sdk.core.emv.tlv.Tag;
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;
import com.talrolio.mpos.sdk.transaction.flow.FlowStep;
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep;
import com.talrolio.mpos.sdk.transaction.processing.ProcessingData;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public final class CardIdHandler
    implements FlowStep
{
    /**
     * Retries only when both the CARD_ID tag content and the card ID info are present and their
     * bytes are equal. A missing tag, missing info or differing bytes all end in
     * completeVerification.
     */
    private static void compareCardId(TransactionStep<OfflineDataAuthenticationData> transactionstep)
    {
        ProcessingData processingdata;
        Tlv tlv;
        byte tagContent[];
        byte cardId[];
        CardIdInfo cardidinfo;
        boolean flag;
        processingdata = transactionstep.getProcessing();
        tlv = processingdata.getTlv(Tag.CARD_ID.getTag());
        if(tlv != null)
        {
            tagContent = tlv.getContent();
        } else
        {
            tagContent = null;
        }
        cardidinfo = processingdata.getCardIdInfo();
        if(cardidinfo != null)
        {
            cardId = cardidinfo.id;
        } else
        {
            cardId = null;
        }
        flag = false;
        if(tagContent != null && cardId != null)
        {
            flag = Arrays.equals(cardId, tagContent);
        }
        if(flag)
        {
            transactionstep.retry();
            return;
        } else
        {
            completeVerification(transactionstep);
            return;
        }
    }

    /**
     * The bit is set before finish, so the result is recorded by the time the step completes.
     */
    private static void completeVerification(TransactionStep<OfflineDataAuthenticationData> transactionstep)
    {
        transactionstep.getProcessing().getVerificationResults().setThirdBit();
        transactionstep.finish();
    }

    @Override
    public final void dispatch(FlowEvent flowevent, Object obj)
    {
        // The flow event is ignored. The value is cast to TransactionStep, which throws
        // ClassCastException for any other type.
        execute((TransactionStep)obj);
    }

    @Override
    public final void execute(@NotNull TransactionStep transactionstep)
    {
        ProcessingData processingdata = transactionstep.getProcessing();
        if(processingdata.hasCardId)
        {
            // Arrays.equals treats two null arrays as equal, so a record id and placeholder that
            // are both null also go on to compareCardId.
            boolean flag = Arrays.equals(transactionstep.getProcessing().getCardIdRecord().id, ((OfflineDataAuthenticationData)transactionstep.getData()).placeholder);
            byte placeholder[] = ((OfflineDataAuthenticationData)transactionstep.getData()).placeholder;
            byte cardId[] = transactionstep.getProcessing().getCardIdRecord().id;
            if(flag)
            {
                compareCardId(transactionstep);
                return;
            } else
            {
                completeVerification(transactionstep);
                return;
            }
        }
        if(processingdata.pendingCheck)
        {
            compareCardId(transactionstep);
            return;
        } else
        {
            transactionstep.retry();
            return;
        }
    }

    public CardIdHandler()
    {
    }
}
