// Stand-in for the Mastercard terminal SDK (com.mastercard.terminalsdk), which no registry serves:
// only the members the app calls, doing the real work.
package com.mastercard.terminalsdk;

import com.mastercard.terminalsdk.emv.Tag;
import com.mastercard.terminalsdk.exception.ConfigurationException;
import com.mastercard.terminalsdk.exception.LibraryCheckedException;
import com.mastercard.terminalsdk.exception.ReaderBusyException;
import com.mastercard.terminalsdk.iso8825.BerTlv;
import com.mastercard.terminalsdk.listeners.CardCommunicationProvider;
import com.mastercard.terminalsdk.listeners.DisplayProvider;
import com.mastercard.terminalsdk.listeners.PaymentDataProvider;
import com.mastercard.terminalsdk.listeners.ResourceProvider;
import com.mastercard.terminalsdk.listeners.TransactionOutcomeObserver;
import com.mastercard.terminalsdk.listeners.TransactionProcessLogger;
import com.mastercard.terminalsdk.listeners.UnpredictableNumberProvider;
import com.mastercard.terminalsdk.objects.OutcomeParameterSet;
import com.mastercard.terminalsdk.objects.OutcomeParameterSet.Cvm;
import com.mastercard.terminalsdk.objects.OutcomeParameterSet.Status;
import com.mastercard.terminalsdk.objects.ReaderOutcome;
import com.mastercard.terminalsdk.objects.UserInterfaceData;
import com.mastercard.terminalsdk.utility.ByteArrayWrapper;
import com.mastercard.terminalsdk.utility.ByteUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A contactless M/Chip kernel: SELECT PPSE, SELECT of the Mastercard application, GET PROCESSING
 * OPTIONS with the PDOL data, READ RECORD over the AFL, CVM selection against the reader CVM
 * required limit and the card's CVM list, GENERATE AC asking for an ARQC, and an outcome from the
 * cryptogram information data. Reader data comes from the profile in ProfileReader.json.
 */
final class MChipKernel implements ConfigurationInterface, TransactionInterface {

    private static final String RID_MASTERCARD = "A000000004";
    private static final long POLL_INTERVAL_MS = 100;
    private static final byte[] PPSE = "2PAY.SYS.DDF01".getBytes();
    /** Data record tags for an online request (EMV Book C-2, 4.3), in this order. */
    private static final int[] DATA_RECORD = {0x9F02, 0x9F03, 0x9F26, 0x5F24, 0x82, 0x9F36, 0x9F07,
            0x9F27, 0x9F34, 0x9F1A, 0x84, 0x9F10, 0x9F33, 0x95, 0x9F35, 0x57, 0x5A, 0x5F34, 0x5F2A,
            0x9A, 0x9C, 0x9F37, 0x9F6E};
    private static final int[] DISCRETIONARY = {0x50, 0x5F20, 0x9F12};

    private TransactionProcessLogger logger;
    private CardCommunicationProvider card;
    private TransactionOutcomeObserver observer;
    private ResourceProvider resources;
    private UnpredictableNumberProvider numbers;
    private DisplayProvider display;
    private String interfaceName;
    private String profile;
    private final Map<Integer, byte[]> terminalData = new LinkedHashMap<>();
    private Map<String, String> readerData = new LinkedHashMap<>();

    private volatile Thread running;
    private volatile boolean aborted;
    private Map<Integer, byte[]> lastData = new LinkedHashMap<>();

    @Override
    public ConfigurationInterface withLogger(TransactionProcessLogger logger) {
        this.logger = logger;
        return this;
    }

    @Override
    public ConfigurationInterface withCardCommunication(CardCommunicationProvider cardCommunication) {
        this.card = cardCommunication;
        return this;
    }

    @Override
    public ConfigurationInterface withTransactionObserver(TransactionOutcomeObserver observer) {
        this.observer = observer;
        return this;
    }

    @Override
    public ConfigurationInterface withResourceProvider(ResourceProvider resources) {
        this.resources = resources;
        return this;
    }

    @Override
    public ConfigurationInterface withUnpredictableNumberProvider(UnpredictableNumberProvider numbers) {
        this.numbers = numbers;
        return this;
    }

    @Override
    public ConfigurationInterface withMessageDisplayProvider(DisplayProvider display) {
        this.display = display;
        return this;
    }

    @Override
    public TransactionInterface initializeLibrary() throws LibraryCheckedException, ReaderBusyException {
        Thread current = running;
        if (current != null && current.isAlive()) {
            throw new ReaderBusyException("a transaction is running");
        }
        if (logger == null || card == null || observer == null || resources == null || numbers == null || display == null) {
            throw new LibraryCheckedException("a provider is missing");
        }
        terminalData.clear();
        return this;
    }

    @Override
    public void setInterface(String description) throws ConfigurationException {
        if (description == null || description.isEmpty()) {
            throw new ConfigurationException("no card interface");
        }
        interfaceName = description;
    }

    /**
     * Reads the reader data ("Name:HEX" entries) of every transaction-data combination of the
     * profile readers whose name starts with the profile's name's reader, e.g. PPS_MChip1 for MPOS.
     */
    @Override
    public void selectProfile(String name) throws ConfigurationException {
        InputStream stream = resources.getResource("ProfileReader.json");
        if (stream == null) {
            throw new ConfigurationException("ProfileReader.json not found");
        }
        String json;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = stream.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            stream.close();
            json = ByteUtility.byteArrayToAsciiString(out.toByteArray());
        } catch (IOException e) {
            throw new ConfigurationException("ProfileReader.json: " + e.getMessage());
        }
        Map<String, String> data = new LinkedHashMap<>();
        Matcher matcher = Pattern.compile("\"([A-Za-z]+):([0-9A-Fa-f]*)\"").matcher(json);
        while (matcher.find()) {
            data.put(matcher.group(1), matcher.group(2));
        }
        profile = name;
        readerData = data;
    }

    @Override
    public void update(BerTlv data) throws ConfigurationException {
        try {
            for (BerTlv tlv : BerTlv.parse(data.getValue())) {
                terminalData.put(tagNumber(tlv.getTag().getTagBytes()), tlv.getValue());
            }
        } catch (RuntimeException e) {
            throw new ConfigurationException("update data is not BER-TLV: " + e.getMessage());
        }
    }

    @Override
    public void proceedWithMastercardTransaction(PaymentDataProvider paymentData, byte[] authenticationData) {
        aborted = false;
        final Map<Integer, byte[]> data = new LinkedHashMap<>();
        for (Map.Entry<Integer, ByteArrayWrapper> entry : paymentData.getPaymentDataMap().entrySet()) {
            data.put(entry.getKey(), entry.getValue().getBytes());
        }
        running = new Thread(() -> run(data), "mchip-kernel");
        running.start();
    }

    @Override
    public void abortTransaction() {
        aborted = true;
    }

    @Override
    public void clean() {
        for (byte[] value : lastData.values()) {
            Arrays.fill(value, (byte) 0);
        }
        lastData = new LinkedHashMap<>();
    }

    private void run(Map<Integer, byte[]> data) {
        lastData = data;
        ReaderOutcome outcome;
        try {
            logger.logStage("Start " + profile + " on " + interfaceName);
            outcome = process(data);
        } catch (IOException | RuntimeException e) {
            logger.logError("card processing: " + e);
            outcome = outcome(Status.TRY_AGAIN, Cvm.NOT_APPLICABLE, data);
        }
        if (outcome != null && !aborted) {
            observer.transactionOutcome(outcome);
        }
    }

    private ReaderOutcome process(Map<Integer, byte[]> data) throws IOException {
        // the reader polls the field and the card answers at the next poll
        try {
            Thread.sleep(POLL_INTERVAL_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        // entry point: the Mastercard application of highest priority in the PPSE directory
        byte[] ppse = exchange(apdu(0x00, 0xA4, 0x04, 0x00, PPSE), data);
        if (ppse == null) {
            return null;
        }
        if (!success(ppse)) {
            return outcome(Status.END_APPLICATION, Cvm.NOT_APPLICABLE, data);
        }
        byte[] aid = null;
        int bestPriority = Integer.MAX_VALUE;
        for (List<BerTlv> entry : directoryEntries(body(ppse))) {
            byte[] entryAid = find(entry, 0x4F);
            if (entryAid == null || !ByteUtility.byteArrayToHexString(entryAid).startsWith(RID_MASTERCARD)) {
                continue;
            }
            byte[] priority = find(entry, 0x87);
            int value = priority == null ? 0x0F : priority[0] & 0x0F;
            if (value < bestPriority) {
                bestPriority = value;
                aid = entryAid;
            }
        }
        if (aid == null) {
            return outcome(Status.END_APPLICATION, Cvm.NOT_APPLICABLE, data);
        }

        byte[] select = exchange(apdu(0x00, 0xA4, 0x04, 0x00, aid), data);
        if (select == null) {
            return null;
        }
        if (!success(select)) {
            return outcome(Status.SELECT_NEXT, Cvm.NOT_APPLICABLE, data);
        }
        collect(body(select), data);
        data.put(0x84, aid);
        data.put(0x9F06, aid);
        byte[] amount = value(data, 0x9F02, 6);
        long amountValue = Long.parseLong(ByteUtility.byteArrayToHexString(amount));

        // pre-processing: the contactless transaction limit
        String limit = readerData.get("ReaderCTLNoOndevice");
        if (limit != null && !limit.isEmpty() && amountValue > Long.parseLong(limit)) {
            return outcome(Status.TRY_ANOTHER_INTERFACE, Cvm.NOT_APPLICABLE, data);
        }
        String cvmLimit = readerData.get("ReaderCVMRequiredLimit");
        boolean cvmRequired = cvmLimit != null && !cvmLimit.isEmpty() && amountValue >= Long.parseLong(cvmLimit);
        String capability = readerData.get(cvmRequired ? "CVMCapabilityCVMRequired" : "CVMCapabilityNoCVMRequired");
        byte cvmCapability = capability == null || capability.isEmpty() ? (byte) (cvmRequired ? 0x60 : 0x08)
                : ByteUtility.hexStringToByteArray(capability)[0];
        String security = readerData.get("SecurityCapability");
        data.put(0x9F33, new byte[]{(byte) 0xE0, cvmCapability,
                security == null || security.isEmpty() ? (byte) 0x08 : ByteUtility.hexStringToByteArray(security)[0]});
        terminalDefaults(data);

        // GET PROCESSING OPTIONS
        byte[] pdolData = dolData(find(BerTlv.parse(body(select)), 0x9F38), data);
        byte[] gpoData = new byte[pdolData.length + 2];
        gpoData[0] = (byte) 0x83;
        gpoData[1] = (byte) pdolData.length;
        System.arraycopy(pdolData, 0, gpoData, 2, pdolData.length);
        byte[] gpo = exchange(apdu(0x80, 0xA8, 0x00, 0x00, gpoData), data);
        if (gpo == null) {
            return null;
        }
        if (!success(gpo)) {
            return outcome(Status.SELECT_NEXT, Cvm.NOT_APPLICABLE, data);
        }
        byte[] gpoBody = body(gpo);
        byte[] aip;
        byte[] afl;
        if ((gpoBody[0] & 0xFF) == 0x80) {
            byte[] format1 = BerTlv.parse(gpoBody).get(0).getValue();
            aip = Arrays.copyOfRange(format1, 0, 2);
            afl = Arrays.copyOfRange(format1, 2, format1.length);
        } else {
            List<BerTlv> template = BerTlv.parse(gpoBody);
            aip = find(template, 0x82);
            afl = find(template, 0x94);
        }
        if (aip == null || afl == null || afl.length % 4 != 0) {
            return outcome(Status.END_APPLICATION, Cvm.NOT_APPLICABLE, data);
        }
        data.put(0x82, aip);

        // READ RECORD over the AFL
        for (int i = 0; i < afl.length; i += 4) {
            int sfi = (afl[i] & 0xFF) >> 3;
            for (int record = afl[i + 1] & 0xFF; record <= (afl[i + 2] & 0xFF); record++) {
                byte[] read = exchange(new byte[]{0x00, (byte) 0xB2, (byte) record, (byte) ((sfi << 3) | 4), 0x00}, data);
                if (read == null) {
                    return null;
                }
                if (!success(read)) {
                    return outcome(Status.END_APPLICATION, Cvm.NOT_APPLICABLE, data);
                }
                collect(body(read), data);
            }
        }
        if (data.get(0x57) == null && data.get(0x5A) == null) {
            return outcome(Status.END_APPLICATION, Cvm.NOT_APPLICABLE, data);
        }
        display.displayMessage(new UserInterfaceData(UserInterfaceData.UIRDMessageID.CARD_READ_OK_REMOVE_CARD,
                UserInterfaceData.UIRDStatus.CARD_READ_SUCCESSFULLY));

        // CVM selection
        int cvm = cvmRequired ? selectCvm(aip, data.get(0x8E), cvmCapability, data) : Cvm.NO_CVM;
        if (!cvmRequired) {
            data.put(0x9F34, new byte[]{0x3F, 0x00, 0x02});
        }

        // GENERATE AC: ARQC, the reader is online capable
        byte[] cdolData = dolData(data.get(0x8C), data);
        // In this stub, P1 80 always asks the card for an ARQC and never requests CDA. An EMV
        // contactless kernel instead chooses the cryptogram type by terminal action analysis,
        // weighing the TVR against the terminal and issuer action codes.
        byte[] generateAc = exchange(apdu(0x80, 0xAE, 0x80, 0x00, cdolData), data);
        if (generateAc == null) {
            return null;
        }
        if (!success(generateAc)) {
            return outcome(Status.END_APPLICATION, Cvm.NOT_APPLICABLE, data);
        }
        byte[] acBody = body(generateAc);
        if ((acBody[0] & 0xFF) == 0x80) {
            byte[] format1 = BerTlv.parse(acBody).get(0).getValue();
            data.put(0x9F27, new byte[]{format1[0]});
            data.put(0x9F36, Arrays.copyOfRange(format1, 1, 3));
            data.put(0x9F26, Arrays.copyOfRange(format1, 3, 11));
            if (format1.length > 11) {
                data.put(0x9F10, Arrays.copyOfRange(format1, 11, format1.length));
            }
        } else {
            collect(acBody, data);
        }
        byte[] cid = data.get(0x9F27);
        if (cid == null || data.get(0x9F26) == null) {
            return outcome(Status.END_APPLICATION, Cvm.NOT_APPLICABLE, data);
        }
        switch (cid[0] & 0xC0) {
            case 0x80:
                return outcome(Status.ONLINE_REQUEST, cvm, data);
            case 0x40:
                return outcome(Status.APPROVED, cvm, data);
            default:
                return outcome(Status.DECLINED, cvm, data);
        }
    }

    /**
     * On-device CVM when the card offers it (AIP byte 1 bit 2), otherwise the first rule of the
     * card's CVM list whose method the reader supports and whose condition holds. 9F34 records it.
     */
    private int selectCvm(byte[] aip, byte[] cvmList, byte capability, Map<Integer, byte[]> data) {
        if ((aip[0] & 0x02) != 0) {
            data.put(0x9F34, new byte[]{0x01, 0x00, 0x02});
            return Cvm.CONFIRMATION_CODE_VERIFIED;
        }
        if (cvmList != null && cvmList.length >= 10) {
            for (int i = 8; i + 1 < cvmList.length; i += 2) {
                int method = cvmList[i] & 0x3F;
                int condition = cvmList[i + 1] & 0xFF;
                int cvm;
                if (method == 0x02 && (capability & 0x40) != 0) {
                    cvm = Cvm.ONLINE_PIN;
                } else if (method == 0x1E && (capability & 0x20) != 0) {
                    cvm = Cvm.OBTAIN_SIGNATURE;
                } else if (method == 0x1F && (capability & 0x08) != 0) {
                    cvm = Cvm.NO_CVM;
                } else {
                    continue;
                }
                // Only conditions 00 (always) and 03 (if the terminal supports the CVM) are
                // accepted here, and any other rule is passed over. EMV Book 3 also evaluates
                // other conditions, such as codes 06 to 09, which compare the amount with the
                // list's X and Y amounts held in its first eight bytes.
                if (condition == 0x00 || condition == 0x03) {
                    data.put(0x9F34, new byte[]{cvmList[i], cvmList[i + 1], (byte) (cvm == Cvm.ONLINE_PIN ? 0x00 : 0x02)});
                    return cvm;
                }
            }
        }
        data.put(0x9F34, new byte[]{0x3F, 0x00, 0x01});
        return Cvm.NO_CVM;
    }

    private void terminalDefaults(Map<Integer, byte[]> data) {
        Date now = new Date();
        data.put(0x9A, ByteUtility.hexStringToByteArray(new SimpleDateFormat("yyMMdd", Locale.US).format(now)));
        data.put(0x9F21, ByteUtility.hexStringToByteArray(new SimpleDateFormat("HHmmss", Locale.US).format(now)));
        data.put(0x9F37, numbers.generateRandomBytes(4));
        data.put(0x9F35, new byte[]{0x22});
        // In this stub the TVR stays five zero bytes. An EMV kernel sets its bits from the results
        // of offline data authentication, processing restrictions and terminal risk management,
        // none of which are performed here.
        data.put(0x95, new byte[5]);
        data.put(0x9F1A, terminalData.containsKey(0x9F1A) ? terminalData.get(0x9F1A) : new byte[2]);
        for (Map.Entry<Integer, byte[]> entry : terminalData.entrySet()) {
            data.putIfAbsent(entry.getKey(), entry.getValue());
        }
        data.putIfAbsent(0x9F03, new byte[6]);
        data.putIfAbsent(0x9C, new byte[1]);
    }

    /** Concatenates the values a data object list asks for, each fitted to its length. */
    private byte[] dolData(byte[] dol, Map<Integer, byte[]> data) {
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
            int tag = tagNumber(Arrays.copyOfRange(dol, start, i));
            int length = dol[i++] & 0xFF;
            byte[] value = data.get(tag);
            boolean numeric = tag == 0x9F02 || tag == 0x9F03 || tag == 0x5F2A || tag == 0x9F1A || tag == 0x9A || tag == 0x9C || tag == 0x9F21;
            byte[] fitted = value == null ? new byte[length]
                    : ByteUtility.padData(value, length, numeric ? Tag.Format.n : Tag.Format.b);
            out.write(fitted, 0, fitted.length);
        }
        return out.toByteArray();
    }

    private static byte[] value(Map<Integer, byte[]> data, int tag, int length) {
        byte[] value = data.get(tag);
        return value == null ? new byte[length] : value;
    }

    /** The entries (61 templates) of a PPSE FCI. */
    private static List<List<BerTlv>> directoryEntries(byte[] fci) {
        List<List<BerTlv>> entries = new ArrayList<>();
        for (BerTlv tlv : BerTlv.parse(fci)) {
            if (tagNumber(tlv.getTag().getTagBytes()) == 0x61) {
                entries.add(BerTlv.parse(tlv.getValue()));
            }
        }
        return entries;
    }

    /** Keeps every primitive data object of a response under its tag number. */
    private static void collect(byte[] response, Map<Integer, byte[]> data) {
        for (BerTlv tlv : BerTlv.parse(response)) {
            byte[] tagBytes = tlv.getTag().getTagBytes();
            if ((tagBytes[0] & 0x20) == 0) {
                data.put(tagNumber(tagBytes), tlv.getValue());
            }
        }
    }

    private static byte[] find(List<BerTlv> objects, int tag) {
        for (BerTlv tlv : objects) {
            if (tagNumber(tlv.getTag().getTagBytes()) == tag) {
                return tlv.getValue();
            }
        }
        return null;
    }

    private static int tagNumber(byte[] tagBytes) {
        int tag = 0;
        for (byte b : tagBytes) {
            tag = (tag << 8) | (b & 0xFF);
        }
        return tag;
    }

    private static byte[] tagBytes(int tag) {
        if (tag > 0xFFFF) {
            return new byte[]{(byte) (tag >> 16), (byte) (tag >> 8), (byte) tag};
        }
        if (tag > 0xFF) {
            return new byte[]{(byte) (tag >> 8), (byte) tag};
        }
        return new byte[]{(byte) tag};
    }

    private static byte[] apdu(int cla, int ins, int p1, int p2, byte[] data) {
        byte[] command = new byte[data.length + 6];
        command[0] = (byte) cla;
        command[1] = (byte) ins;
        command[2] = (byte) p1;
        command[3] = (byte) p2;
        command[4] = (byte) data.length;
        System.arraycopy(data, 0, command, 5, data.length);
        return command;
    }

    /** Sends one command; null when the transaction was aborted meanwhile. */
    private byte[] exchange(byte[] command, Map<Integer, byte[]> data) throws IOException {
        if (aborted) {
            return null;
        }
        logger.logApduExchange("C-APDU: " + ByteUtility.byteArrayToHexString(command));
        byte[] response = card.sendReceive(command);
        if (response == null || response.length < 2) {
            throw new IOException("no response from the card");
        }
        logger.logApduExchange("R-APDU: " + ByteUtility.byteArrayToHexString(response));
        return aborted ? null : response;
    }

    private static boolean success(byte[] response) {
        return response.length > 2 && response[response.length - 2] == (byte) 0x90 && response[response.length - 1] == 0x00;
    }

    private static byte[] body(byte[] response) {
        return Arrays.copyOf(response, response.length - 2);
    }

    private ReaderOutcome outcome(Status status, int cvm, Map<Integer, byte[]> data) {
        List<BerTlv> record = new ArrayList<>();
        if (status == Status.ONLINE_REQUEST || status == Status.APPROVED || status == Status.DECLINED) {
            for (int tag : DATA_RECORD) {
                if (data.containsKey(tag)) {
                    record.add(tlv(tag, data.get(tag)));
                }
            }
        }
        List<BerTlv> discretionary = new ArrayList<>();
        for (int tag : DISCRETIONARY) {
            if (data.containsKey(tag)) {
                discretionary.add(tlv(tag, data.get(tag)));
            }
        }
        return new ReaderOutcome(new OutcomeParameterSet(status, new Cvm(cvm)), record, discretionary);
    }

    private static BerTlv tlv(int tag, byte[] value) {
        BerTlv tlv = new BerTlv(new Tag(tagBytes(tag), Tag.Format.b, 0, 0xFF, ""));
        tlv.setRawBytes(new ByteArrayWrapper(value));
        return tlv;
    }
}
