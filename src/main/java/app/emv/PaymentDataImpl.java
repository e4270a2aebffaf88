package app.emv;

import com.mastercard.terminalsdk.emv.Tag;
import com.mastercard.terminalsdk.listeners.PaymentDataProvider;
import com.mastercard.terminalsdk.utility.ByteArrayWrapper;
import com.mastercard.terminalsdk.utility.ByteUtility;

import kernel.PaymentTag;

import util.TlvNode;

import java.util.HashMap;

public class PaymentDataImpl implements PaymentDataProvider {

    public HashMap<Integer, ByteArrayWrapper> paymentDataMap = new HashMap<>();
    
    public PaymentDataImpl(String amount, byte[] tlvData) {
        // Fill the paymentDataMap with the amount and the values taken from the TLV data
        populateEntries(amount, tlvData);
    }

    /**
     * Reads the profile under tag 227 from the TLV data, then fills the map. A non-numeric or null
     * amount throws NumberFormatException.
     */
    public final void populateEntries(String amount, byte[] tlvData){
    
    	TlvNode tlv = TlvNode.find(tlvData, 227);
    	byte[] emvFinancialProfile = tlv != null ? tlv.getValue() : null;

        // The amount is BCD-packed and padded to six bytes, e.g. "1250" becomes 00 00 00 00 12 50,
        // hex "000000001250".
        String amountString = ByteUtility.byteArrayToHexString(ByteUtility.padData(ByteUtility.longToBcd(Long.parseLong(amount)), 6, Tag.Format.n));
        
        // Like the two optional tags below, the entries taken from the profile are stored only
        // when present.
        if (emvFinancialProfile != null && TlvNode.find(emvFinancialProfile, 40707) != null)
            setPaymentDataEntry(40707, new ByteArrayWrapper(TlvNode.find(emvFinancialProfile, 40707).getValue()));
        setPaymentDataEntry(PaymentTag.AMOUNT_AUTHORIZED_NUMERIC.getTag(), new ByteArrayWrapper(ByteUtility.hexStringToByteArray(amountString)));
        if (emvFinancialProfile != null && TlvNode.find(emvFinancialProfile, PaymentTag.TRANSACTION_TYPE.getTag()) != null)
            setPaymentDataEntry(PaymentTag.TRANSACTION_TYPE.getTag(), new ByteArrayWrapper(TlvNode.find(emvFinancialProfile, PaymentTag.TRANSACTION_TYPE.getTag()).getValue()));
        // Optional tags are stored only when present in the profile, so the map may lack them.
        if (emvFinancialProfile != null) {
            if (TlvNode.find(emvFinancialProfile, PaymentTag.TRANSACTION_CURRENCY_CODE.getTag()) != null) {
                setPaymentDataEntry(PaymentTag.TRANSACTION_CURRENCY_CODE.getTag(), new ByteArrayWrapper(TlvNode.find(emvFinancialProfile, PaymentTag.TRANSACTION_CURRENCY_CODE.getTag()).getValue()));
            }
            if (TlvNode.find(emvFinancialProfile, 24374) != null)
                setPaymentDataEntry(24374, new ByteArrayWrapper(TlvNode.find(emvFinancialProfile, 24374).getValue()));
        }
    }

    /**
     * Returns the payment data map.
     *
     * @return the map of tags to values
     */
    @Override
    public HashMap<Integer, ByteArrayWrapper> getPaymentDataMap() {
        // Returns the live map, so caller changes show up here.
        return paymentDataMap;
    }

    /**
     * Stores a value under the given tag.
     *
     * @param key   the EMV tag
     * @param value the tag's value
     */
    @Override
    public void setPaymentDataEntry(Integer key, ByteArrayWrapper value) {
        // Replaces any value already stored under the same tag.
        paymentDataMap.put(key, value);
    }

}
