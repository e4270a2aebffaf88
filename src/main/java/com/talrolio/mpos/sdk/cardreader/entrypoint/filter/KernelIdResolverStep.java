/*
 * Chooses the kernel identifier for one candidate, stores it as hex in kernelId and hands the
 * candidate on, or drops it when the chosen value is empty. The card's identifier is preferred, a
 * configured ID covers a missing one, and DefaultKernel lookups replace malformed ones. The first
 * byte's top bit selects between the two cases that keep a card-supplied value.
 */
package com.talrolio.mpos.sdk.cardreader.entrypoint.filter;

import com.talrolio.mpos.sdk.cardreader.entrypoint.kernel.KernelCandidate;
import com.talrolio.mpos.sdk.chain.Dispatcher;
import com.talrolio.mpos.sdk.chain.FlowEvent;
import com.talrolio.mpos.sdk.core.extensions.ByteArrayExtensionsKt;
import com.talrolio.mpos.sdk.core.extensions.HexExtensionsKt;

import kotlin.collections.ArraysKt;

public final class KernelIdResolverStep implements Dispatcher {
    private final byte clearMask;
    private final int expectedLength;
    private byte expectedMasked;
    private final byte flagMask;
    private final int maxLength;
    private final int minLength;

    /**
     * True when all bits of flagMask are set in b; with flagMask 0x80, 0x81 gives true and 0x01
     * gives false.
     */
    private final boolean hasFlag(byte b) {
        byte b2 = this.flagMask;
        return (byte) (b & b2) == b2;
    }

    @Override // com.talrolio.mpos.sdk.chain.Dispatcher
    public final void dispatch(FlowEvent flowEvent, Object obj) {
        byte[] bArr;
        KernelCandidate kernelCandidate = (KernelCandidate) obj;
        byte[] content = kernelCandidate.kernelCard.kernelIdentifier.getContent();
        if (content == null) {
            content = new byte[0];
        }
        boolean z = false;
        Byte leadingByte = ArraysKt.firstOrNull(content);
        byte byteValue = leadingByte != null ? leadingByte : (byte) 0;
        if (kernelCandidate.kernelCard.kernelIdentifier.getContent() == null && kernelCandidate.combinationConfiguration.getKernelId().length() > 0) {
            // No kernel identifier from the card: use the configured one
            String kernelId = kernelCandidate.combinationConfiguration.getKernelId();
            kernelCandidate.combinationConfiguration.getApplicationIdentifier();
            content = HexExtensionsKt.hexToByteArray(kernelId);
        } else if (content.length == 0 || content.length == this.expectedLength || content.length > this.maxLength || ArraysKt.first(content) == this.expectedMasked) {
            // Unusable identifier: fall back to the default kernel of the AID
            content = DefaultKernel.Companion.fromAid(kernelCandidate.combinationConfiguration.getApplicationIdentifier()).kernelIdentifier;
        } else if (!hasFlag(byteValue)) {
            String fciHex = kernelCandidate.getFciHex();
            byte byteValue2 = ArraysKt.first(content);
            byte b = this.clearMask;
            if ((byte) (byteValue2 & b) == this.expectedMasked) {
                content = DefaultKernel.Companion.fromAid(fciHex).kernelIdentifier;
            }
        } else if (hasFlag(byteValue)) {
            byte byteValue3 = ArraysKt.first(content);
            byte b2 = this.clearMask;
            if ((byte) (byteValue3 & b2) == this.expectedMasked) {
                bArr = new byte[0];
            } else {
                bArr = content;
            }
            if (content.length >= this.minLength) {
                content = bArr;
            } else {
                content = new byte[0];
            }
        } else {
            content = new byte[0];
        }
        // Any empty result leaves through next() without setting kernelId.
        if (content.length == 0) {
            z = true;
        }
        if (z) {
            flowEvent.next();
            return;
        }
        kernelCandidate.kernelId = ByteArrayExtensionsKt.toHexString(content);
        flowEvent.proceed(kernelCandidate);
    }

    /**
     * Identifiers of exactly 2 bytes or over 8 bytes fall back to the default kernel; clearMask is
     * 0x7F, the complement of flagMask.
     */
    public KernelIdResolverStep() {
        this.maxLength = 8;
        byte b = (byte) 128;
        this.flagMask = b;
        this.clearMask = (byte) (b ^ -1);
        this.minLength = 3;
        this.expectedLength = 2;
    }
}
