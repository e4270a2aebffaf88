// Stand-in for the EMV contactless kernel library behind common.emv.* (the JCB, MELDEDEX and Pure
// kernels), which no registry serves: only the members the app and the tap-to-pay SDK call.
package common.emv.kernel;

import common.emv.configuration.DataObjectList;
import common.emv.util.BerTlv;
import common.emv.util.HexUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The card processing the kernels share once their application is selected: GET PROCESSING
 * OPTIONS with the PDOL data, READ RECORD over the AFL, the limits, CVM selection from the card's
 * CVM list, and GENERATE AC asking for an ARQC.
 */
public final class ContactlessFlow {

    /** The contactless interface to the card. */
    public interface Card {
        byte[] exchange(byte[] commandApdu) throws IOException;
    }

    /** User interface request: 23 when the card has been read and may be removed. */
    public interface Display {
        int updateUI(int request);
    }

    public static final int UI_CARD_READ = 23;

    /** The data record of an outcome, in this order. */
    private static final String[] DATA_RECORD = {"9F02", "9F03", "9F26", "5F24", "82", "9F36", "9F07",
            "9F27", "9F34", "9F1A", "84", "9F10", "9F33", "95", "9F35", "57", "5A", "5F34", "5F2A",
            "9A", "9C", "9F37", "9F66", "9F6E", "50", "5F20"};

    private ContactlessFlow() {
    }

    /** {@link #run}, with a lost card (an I/O failure) ending the application. */
    public static KernelOutcome runOrEnd(Card card, Display display, byte[] selectResponse, DataObjectList transactionData) {
        try {
            return run(card, display, selectResponse, transactionData);
        } catch (IOException e) {
            return new KernelOutcome(KernelOutcome.Status.END_APPLICATION, KernelOutcome.CVM_NO_CVM, new DataObjectList());
        }
    }

    public static KernelOutcome run(Card card, Display display, byte[] selectResponse, DataObjectList transactionData) throws IOException {
        Map<String, byte[]> data = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : transactionData.entrySet()) {
            data.put(entry.getKey(), HexUtil.decode(entry.getValue()));
        }
        collect(selectResponse, data);
        long amount = Long.parseLong(hex(data, "9F02", "0"));
        String limit = transactionData.get("DF8124");
        if (limit != null && amount > Long.parseLong(limit)) {
            return outcome(KernelOutcome.Status.TRY_ANOTHER_INTERFACE, KernelOutcome.CVM_NO_CVM, data);
        }
        String cvmLimit = transactionData.get("DF8126");
        boolean cvmRequired = cvmLimit != null && amount >= Long.parseLong(cvmLimit);

        byte[] pdolData = dolData(find(selectResponse, "9F38"), data);
        byte[] gpoData = new byte[pdolData.length + 2];
        gpoData[0] = (byte) 0x83;
        gpoData[1] = (byte) pdolData.length;
        System.arraycopy(pdolData, 0, gpoData, 2, pdolData.length);
        byte[] gpo = card.exchange(apdu(0x80, 0xA8, 0x00, 0x00, gpoData));
        if (!success(gpo)) {
            return outcome(KernelOutcome.Status.END_APPLICATION, KernelOutcome.CVM_NO_CVM, data);
        }
        byte[] gpoBody = body(gpo);
        byte[] afl;
        if ((gpoBody[0] & 0xFF) == 0x80) {
            byte[] format1 = BerTlv.parse(gpoBody).get(0).getValue();
            data.put("82", Arrays.copyOfRange(format1, 0, 2));
            afl = Arrays.copyOfRange(format1, 2, format1.length);
        } else {
            collect(gpoBody, data);
            afl = data.get("94");
        }
        if (data.get("82") == null || afl == null || afl.length % 4 != 0) {
            return outcome(KernelOutcome.Status.END_APPLICATION, KernelOutcome.CVM_NO_CVM, data);
        }
        for (int i = 0; i < afl.length; i += 4) {
            int sfi = (afl[i] & 0xFF) >> 3;
            for (int record = afl[i + 1] & 0xFF; record <= (afl[i + 2] & 0xFF); record++) {
                byte[] read = card.exchange(new byte[]{0x00, (byte) 0xB2, (byte) record, (byte) ((sfi << 3) | 4), 0x00});
                if (!success(read)) {
                    return outcome(KernelOutcome.Status.END_APPLICATION, KernelOutcome.CVM_NO_CVM, data);
                }
                collect(body(read), data);
            }
        }
        if (data.get("57") == null && data.get("5A") == null) {
            return outcome(KernelOutcome.Status.END_APPLICATION, KernelOutcome.CVM_NO_CVM, data);
        }
        display.updateUI(UI_CARD_READ);

        int cvm = KernelOutcome.CVM_NO_CVM;
        data.put("9F34", new byte[]{0x3F, 0x00, 0x02});
        if (cvmRequired) {
            cvm = selectCvm(data);
        }

        // GENERATE AC always asks for an ARQC (P1 0x80), and no offline data authentication or
        // terminal action analysis is done on the card's answer. EMV contactless kernels choose
        // the cryptogram type by terminal action analysis and authenticate the card offline, so
        // here an APPROVED or DECLINED status comes only from the CID the card returns.
        byte[] generateAc = card.exchange(apdu(0x80, 0xAE, 0x80, 0x00, dolData(data.get("8C"), data)));
        if (!success(generateAc)) {
            return outcome(KernelOutcome.Status.END_APPLICATION, cvm, data);
        }
        byte[] acBody = body(generateAc);
        if ((acBody[0] & 0xFF) == 0x80) {
            byte[] format1 = BerTlv.parse(acBody).get(0).getValue();
            data.put("9F27", new byte[]{format1[0]});
            data.put("9F36", Arrays.copyOfRange(format1, 1, 3));
            data.put("9F26", Arrays.copyOfRange(format1, 3, 11));
            if (format1.length > 11) {
                data.put("9F10", Arrays.copyOfRange(format1, 11, format1.length));
            }
        } else {
            collect(acBody, data);
        }
        byte[] cid = data.get("9F27");
        if (cid == null || data.get("9F26") == null) {
            return outcome(KernelOutcome.Status.END_APPLICATION, cvm, data);
        }
        switch (cid[0] & 0xC0) {
            case 0x80:
                return outcome(KernelOutcome.Status.ONLINE_REQUEST, cvm, data);
            case 0x40:
                return outcome(KernelOutcome.Status.APPROVED, cvm, data);
            default:
                return outcome(KernelOutcome.Status.DECLINED, cvm, data);
        }
    }

    /**
     * On-device CVM when the AIP offers it, else the first rule of the card's CVM list (8E) that
     * the terminal capabilities (9F33 byte 2) support with condition "always" or "if supported".
     */
    private static int selectCvm(Map<String, byte[]> data) {
        byte[] aip = data.get("82");
        if ((aip[0] & 0x02) != 0) {
            data.put("9F34", new byte[]{0x01, 0x00, 0x02});
            return KernelOutcome.CVM_ON_DEVICE;
        }
        byte[] capabilities = data.get("9F33");
        int capability = capabilities != null && capabilities.length > 1 ? capabilities[1] & 0xFF : 0x60;
        byte[] cvmList = data.get("8E");
        if (cvmList != null) {
            for (int i = 8; i + 1 < cvmList.length; i += 2) {
                int method = cvmList[i] & 0x3F;
                int condition = cvmList[i + 1] & 0xFF;
                int cvm;
                if (method == 0x02 && (capability & 0x40) != 0) {
                    cvm = KernelOutcome.CVM_ONLINE_PIN;
                } else if (method == 0x1E && (capability & 0x20) != 0) {
                    cvm = KernelOutcome.CVM_SIGNATURE;
                } else if (method == 0x1F && (capability & 0x08) != 0) {
                    cvm = KernelOutcome.CVM_NO_CVM;
                } else {
                    // An unsupported rule is skipped whatever its 0x40 bit says, and a rule whose
                    // condition is neither 00 nor 03 is passed over. In EMV CVM list processing, a
                    // rule that cannot be applied and lacks the "apply succeeding rule" bit ends
                    // CVM processing as failed.
                    continue;
                }
                if (condition == 0x00 || condition == 0x03) {
                    data.put("9F34", new byte[]{cvmList[i], cvmList[i + 1], (byte) (cvm == KernelOutcome.CVM_ONLINE_PIN ? 0x00 : 0x02)});
                    return cvm;
                }
            }
        }
        data.put("9F34", new byte[]{0x3F, 0x00, 0x01});
        return KernelOutcome.CVM_NO_CVM;
    }

    private static KernelOutcome outcome(KernelOutcome.Status status, int cvm, Map<String, byte[]> data) {
        DataObjectList record = new DataObjectList();
        for (String tag : DATA_RECORD) {
            if (data.containsKey(tag)) {
                record.put(tag, HexUtil.encode(data.get(tag)));
            }
        }
        return new KernelOutcome(status, cvm, record);
    }

    /** Concatenates the values a data object list asks for: numeric ones right-aligned. */
    private static byte[] dolData(byte[] dol, Map<String, byte[]> data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (dol == null) {
            return new byte[0];
        }
        int i = 0;
        while (i < dol.length) {
            int start = i;
            if ((dol[i++] & 0x1F) == 0x1F) {
                while ((dol[i] & 0x80) != 0) {
                    i++;
                }
                i++;
            }
            String tag = HexUtil.encode(Arrays.copyOfRange(dol, start, i));
            int length = dol[i++] & 0xFF;
            byte[] value = data.get(tag);
            byte[] fitted = new byte[length];
            if (value != null) {
                boolean numeric = tag.equals("9F02") || tag.equals("9F03") || tag.equals("5F2A") || tag.equals("9F1A")
                        || tag.equals("9A") || tag.equals("9C") || tag.equals("9F21");
                int copy = Math.min(length, value.length);
                if (numeric) {
                    System.arraycopy(value, value.length - copy, fitted, length - copy, copy);
                } else {
                    System.arraycopy(value, 0, fitted, 0, copy);
                }
            }
            out.write(fitted, 0, fitted.length);
        }
        return out.toByteArray();
    }

    private static void collect(byte[] response, Map<String, byte[]> data) {
        for (BerTlv tlv : BerTlv.parse(response)) {
            if (!tlv.getTag().isConstructed()) {
                data.put(HexUtil.encode(tlv.getTag().getBytes()), tlv.getValue());
            }
        }
    }

    private static byte[] find(byte[] response, String tag) {
        for (BerTlv tlv : BerTlv.parse(response)) {
            if (HexUtil.encode(tlv.getTag().getBytes()).equals(tag)) {
                return tlv.getValue();
            }
        }
        return null;
    }

    private static String hex(Map<String, byte[]> data, String tag, String otherwise) {
        byte[] value = data.get(tag);
        return value == null ? otherwise : HexUtil.encode(value);
    }

    private static byte[] apdu(int cla, int ins, int p1, int p2, byte[] body) {
        byte[] command = new byte[body.length + 6];
        command[0] = (byte) cla;
        command[1] = (byte) ins;
        command[2] = (byte) p1;
        command[3] = (byte) p2;
        command[4] = (byte) body.length;
        System.arraycopy(body, 0, command, 5, body.length);
        return command;
    }

    private static boolean success(byte[] response) {
        return response != null && response.length > 2 && response[response.length - 2] == (byte) 0x90 && response[response.length - 1] == 0x00;
    }

    private static byte[] body(byte[] response) {
        return Arrays.copyOf(response, response.length - 2);
    }
}
