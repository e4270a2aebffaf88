// Stand-in for the Mastercard terminal SDK (com.mastercard.terminalsdk), which no registry serves:
// only the members the app calls, doing the real work.
package com.mastercard.terminalsdk.objects;

import com.mastercard.terminalsdk.iso8825.BerTlv;
import com.mastercard.terminalsdk.utility.ByteUtility;

import java.util.ArrayList;
import java.util.List;

/** What the kernel hands over at the end: outcome, data record and discretionary data. */
public class ReaderOutcome {

    /** Data the kernel adds beside the data record. */
    public static class DiscretionaryData {
        private final List<BerTlv> additionalInformation;

        public DiscretionaryData(List<BerTlv> additionalInformation) {
            this.additionalInformation = additionalInformation;
        }

        public List<BerTlv> getAdditionalInformation() {
            return additionalInformation;
        }
    }

    private final OutcomeParameterSet outcomeParameterSet;
    private final List<BerTlv> dataRecordContents;
    private final DiscretionaryData discretionaryData;

    public ReaderOutcome(OutcomeParameterSet outcomeParameterSet, List<BerTlv> dataRecordContents, List<BerTlv> additionalInformation) {
        this.outcomeParameterSet = outcomeParameterSet;
        this.dataRecordContents = new ArrayList<>(dataRecordContents);
        this.discretionaryData = new DiscretionaryData(new ArrayList<>(additionalInformation));
    }

    public OutcomeParameterSet getOutcomeParameterSet() {
        return outcomeParameterSet;
    }

    public List<BerTlv> getDataRecordContents() {
        return dataRecordContents;
    }

    public DiscretionaryData getDiscretionaryData() {
        return discretionaryData;
    }

    /** The outcome and the tags of the data record, without their values. */
    @Override
    public String toString() {
        StringBuilder tags = new StringBuilder();
        for (BerTlv tlv : dataRecordContents) {
            tags.append(' ').append(ByteUtility.byteArrayToHexString(tlv.getTag().getTagBytes()));
        }
        return "ReaderOutcome{" + outcomeParameterSet + ", dataRecord:" + tags + "}";
    }
}
