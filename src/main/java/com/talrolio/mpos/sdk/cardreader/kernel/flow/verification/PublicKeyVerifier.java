/*
 * Flow step that checks whether offline data authentication has the inputs it needs. Before
 * deciding, it clears the eighth verification bit and sets the eighth bit of the cryptogram byte,
 * and both changes stay in place on every path. It retries the step only when all five key and
 * certificate fields have content and a CA public key is present. Otherwise it sets the third and
 * sixth verification bits and finishes.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.verification;

import com.talrolio.mpos.sdk.cardreader.kernel.flow.oda.OfflineDataAuthenticationData;
import com.talrolio.mpos.sdk.chain.FlowEvent;
import com.talrolio.mpos.sdk.core.data.ByteInfo;
import com.talrolio.mpos.sdk.data.external.TerminalCAPublicKey;
import com.talrolio.mpos.sdk.transaction.flow.FlowStep;
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep;
import com.talrolio.mpos.sdk.transaction.processing.cryptogram.CryptogramInfo;
import com.talrolio.mpos.sdk.transaction.processing.verification.VerificationResults;

import org.jetbrains.annotations.NotNull;

public final class PublicKeyVerifier
    implements FlowStep
{
    @Override
    public final void dispatch(FlowEvent flowevent, Object obj)
    {
        // The flow event is ignored and the value is cast to TransactionStep.
        execute((TransactionStep)obj);
    }

    @Override
    public final void execute(@NotNull TransactionStep transactionstep)
    {
        VerificationResults verificationresults = transactionstep.getProcessing().getVerificationResults();
        CryptogramInfo cryptograminfo = transactionstep.getProcessing().getCryptogramInfo();
        verificationresults.setEighthBit(false);
        cryptograminfo.getCryptogramByte().setBitValue(ByteInfo.BitIndex.EIGHTH, true);

        // All key index, certificate and exponent data must be present
        boolean flag;
        // Any null content makes flag false, which skips the CA key lookup and leads straight to
        // the finishing bits.
        if(((OfflineDataAuthenticationData)transactionstep.getData()).caPkIndex.getContent() != null && ((OfflineDataAuthenticationData)transactionstep.getData()).issuerPKCertificate.getContent() != null && ((OfflineDataAuthenticationData)transactionstep.getData()).issuerPKExponent.getContent() != null && ((OfflineDataAuthenticationData)transactionstep.getData()).iccPKCertificate.getContent() != null && ((OfflineDataAuthenticationData)transactionstep.getData()).iccPKExponent.getContent() != null)
        {
            flag = true;
        } else
        {
            flag = false;
        }
        ((OfflineDataAuthenticationData)transactionstep.getData()).caPkIndex.getContent();
        ((OfflineDataAuthenticationData)transactionstep.getData()).issuerPKCertificate.getContent();
        ((OfflineDataAuthenticationData)transactionstep.getData()).issuerPKExponent.getContent();
        ((OfflineDataAuthenticationData)transactionstep.getData()).iccPKCertificate.getContent();
        ((OfflineDataAuthenticationData)transactionstep.getData()).iccPKExponent.getContent();
        if(flag)
        {
            TerminalCAPublicKey terminalcapublickey = ((OfflineDataAuthenticationData)transactionstep.getData()).caPublicKey;
            // A null CA public key falls out of this branch and through to the same finish as
            // missing data.
            if(terminalcapublickey != null)
            {
                String rid = ((OfflineDataAuthenticationData)transactionstep.getData()).rid;
                ((OfflineDataAuthenticationData)transactionstep.getData()).caPkIndex.getContent();
                terminalcapublickey.getPublicKeyModulus();
                terminalcapublickey.getExponentInHex();
                // The return after retry keeps this path from also setting the finishing bits and
                // calling finish.
                transactionstep.retry();
                return;
            }
            String rid = ((OfflineDataAuthenticationData)transactionstep.getData()).rid;
            ((OfflineDataAuthenticationData)transactionstep.getData()).caPkIndex.getContent();
        }
        // Reached when any required content or the CA key is missing; both bits are set before
        // finish.
        VerificationResults results = transactionstep.getProcessing().getVerificationResults();
        results.setThirdBit();
        results.setSixthBit();
        transactionstep.finish();
    }

    public PublicKeyVerifier()
    {
    }
}
