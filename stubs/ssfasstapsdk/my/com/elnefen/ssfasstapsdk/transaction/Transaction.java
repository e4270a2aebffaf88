// Stand-in for the tap-to-pay SDK my.com.elnefen.ssfasstapsdk (SSValbenoSDK), which no registry serves:
// only the members the app calls, doing the real work.
package my.com.elnefen.ssfasstapsdk.transaction;

import android.app.Activity;
import android.content.Context;

import common.emv.configuration.DataObjectList;
import common.emv.kernel.Kernel;
import common.emv.kernel.KernelOutcome;
import common.emv.util.BerTlv;
import common.emv.util.HexUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jcb.JCBKernel;
import my.com.elnefen.ssfasstapsdk.common.Utils;
import jcb.JCBKernelCallback;
import meldedex.MELDEDEXKernel;
import meldedex.MELDEDEXKernelCallback;
import nfc.NfcConnectorProvider;
import pure.PureKernel;
import pure.PureKernelCallback;

/**
 * Runs the tap: waits for a card on the antenna, reads the PPSE directory, selects the kernel by
 * AID, lets it process the card, and for an online request hands the authorisation request to the
 * app (TransactionEvents) and the app's host response back as the result. Also the PIN pad.
 */
public class Transaction {

    /** What the SDK tells the app during a transaction. */
    public interface TransactionEvents {
        /** 0 card read, 1 try again, 2 card read error, 3 cancelled, 4 PIN cancelled. */
        void onCardEvent(int eventId);

        /** The online request: the app sends it to its host and returns the host's response. */
        byte[] onTransactionRequestOnlineAuthentication(byte[] ksn, Map<String, byte[]> cardDataList);

        Map<String, byte[]> mapRawOnlineRequest(byte[] requestData);

        /** 65 PIN asked for, 67 PIN entry shown, 66 PIN entry closed, 23 card read. */
        void onTransactionUIEvent(int eventId);

        /** 0 approved (with the response data), else the kernel's or the host's result code. */
        void onTransactionResult(int resultCode, byte[] responseData);
    }

    /** The PIN pad screen: the PIN the cardholder typed, or null when cancelled. */
    public interface PinPad {
        String enterPin(Activity activity, CharSequence displayedAmount, int timeoutSeconds);
    }

    public static final int UI_PIN_SHOWN = 67;
    public static final int UI_PIN_CLOSED = 66;

    private final Context context;
    private final byte[] secretKey;
    private final boolean productionMode;
    private final SecureRandom random;
    private volatile PinPad pinPad = (activity, amount, timeout) -> null;

    private volatile Thread running;
    private volatile boolean cancelled;
    private volatile boolean pinCancelled;
    private TransactionEvents events;
    private TransactionalParams params;
    private Activity activity;
    private final Map<String, String> panTokens = new HashMap<>();
    private int ksnCounter;
    private byte[] responseData;

    public Transaction(Context context, String secretKey, boolean productionMode, SecureRandom random) {
        this.context = context;
        this.secretKey = (secretKey == null ? "" : secretKey).getBytes(StandardCharsets.UTF_8);
        this.productionMode = productionMode;
        this.random = random == null ? new SecureRandom() : random;
    }

    /** Where PIN entry is done: on a device the SDK's PIN pad screen. */
    public void setPinPad(PinPad pinPad) {
        this.pinPad = pinPad;
    }

    /** False while another transaction runs. */
    public synchronized boolean startTransaction(Activity activity, TransactionalParams params, TransactionEvents events) {
        Thread current = running;
        if (current != null && current.isAlive()) {
            return false;
        }
        this.activity = activity;
        this.params = params;
        this.events = events;
        this.cancelled = false;
        running = new Thread(this::run, "valbeno-transaction");
        running.start();
        return true;
    }

    /** Stops the running transaction (its PIN entry, or its wait for the app's online answer); true when none runs any more. */
    public boolean cancelTransaction() {
        cancelled = true;
        pinCancelled = true;
        Thread current = running;
        if (current == null || !current.isAlive() || current == Thread.currentThread()) {
            return true;
        }
        current.interrupt();
        return join(current);
    }

    public void cancelPin() {
        pinCancelled = true;
    }

    private static boolean join(Thread thread) {
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return !thread.isAlive();
    }

    /**
     * Shows the PIN pad and returns the KSN (10 bytes) and the enciphered PIN block (16 bytes:
     * ISO 9564 format 0 with the PAN behind the token, under AES-128), or null when cancelled.
     */
    public byte[] enterPin(Activity activity, TransactionalPinpadParams pinpadParams) {
        String pan = pinpadParams.getPanToken() == null ? null : panTokens.get(HexUtil.encode(pinpadParams.getPanToken()));
        if (pan == null) {
            return null;
        }
        pinCancelled = false;
        TransactionEvents listener = events;
        if (listener != null) {
            listener.onTransactionUIEvent(UI_PIN_SHOWN);
        }
        String pin = pinPad.enterPin(activity, pinpadParams.getDisplayedAmount(), pinpadParams.getTimeout());
        if (listener != null) {
            listener.onTransactionUIEvent(UI_PIN_CLOSED);
        }
        if (pinCancelled || pin == null || !pin.matches("\\d{4,12}")) {
            return null;
        }
        byte[] ksn = nextKsn();
        byte[] block = pinBlock(pin, pan);
        byte[] enciphered = cipher(ksn, Arrays.copyOf(block, 16));
        Arrays.fill(block, (byte) 0);
        byte[] out = Arrays.copyOf(ksn, ksn.length + enciphered.length);
        System.arraycopy(enciphered, 0, out, ksn.length, enciphered.length);
        return out;
    }

    private void run() {
        TransactionEvents listener = events;
        int result;
        responseData = null;
        try {
            long deadline = System.currentTimeMillis() + Math.max(1, params.getWaitForUserInputTimeout()) * 1000L;
            while (!NfcConnectorProvider.isCardPresent()) {
                if (cancelled) {
                    listener.onCardEvent(3);
                    return;
                }
                if (System.currentTimeMillis() > deadline) {
                    listener.onTransactionResult(7005, null);
                    return;
                }
                Thread.sleep(50);
            }
            listener.onCardEvent(0);
            result = process(listener);
        } catch (IOException e) {
            listener.onCardEvent(2);
            return;
        } catch (InterruptedException e) {
            listener.onCardEvent(3);
            return;
        } catch (OnlineEnded e) {
            return;
        }
        if (cancelled) {
            listener.onCardEvent(3);
            return;
        }
        listener.onTransactionResult(result, responseData);
    }

    private int process(TransactionEvents listener) throws IOException {
        byte[] ppse = NfcConnectorProvider.transceive(apdu(0xA4, 0x04, "2PAY.SYS.DDF01".getBytes(StandardCharsets.US_ASCII)));
        if (!success(ppse)) {
            return 7057;
        }
        byte[] directory = Arrays.copyOf(ppse, ppse.length - 2);
        List<String[]> candidates = candidates(directory);
        for (String[] candidate : candidates) {
            KernelRoute route = KernelRoute.select(candidate[0], candidate[1]);
            if (route == null) {
                continue;
            }
            byte[] aid = HexUtil.decode(candidate[0]);
            Kernel kernel = route.kind == KernelRoute.Kind.PROVIDER ? route.provider.provide() : null;
            currentRoute = route;
            switch (route.kind) {
                case PAYPASS:
                    return callKernel("paypass.PaypassHandler", "initPaypassKernel",
                            context, amount(), cvmLimit(route), aid, nextKsn(), configuration(aid),
                            null, false, false, productionMode);
                case DISCOVER:
                    return callKernel("app.discover.DiscoverTransactionHandler", "initDiscoverKernel",
                            context, amount(), random.nextInt(), aid, directory, configuration(aid), null, false, false);
                default:
                    byte[] select = NfcConnectorProvider.transceive(apdu(0xA4, 0x04, aid));
                    if (!success(select)) {
                        continue;
                    }
                    attachCallback(kernel, listener);
                    KernelOutcome outcome = kernel.process(Arrays.copyOf(select, select.length - 2), transactionData(route, aid));
                    return outcome(outcome, aid);
            }
        }
        return 7057;
    }

    private KernelRoute currentRoute;

    /** The kernel's outcome as a result code; an online request goes to the app. */
    private int outcome(KernelOutcome outcome, byte[] aid) {
        switch (outcome.getStatus()) {
            case APPROVED:
                responseData = resultData(outcome.getCvm(), true);
                return 0;
            case ONLINE_REQUEST:
                ByteArrayOutputStream record = new ByteArrayOutputStream();
                for (Map.Entry<String, String> entry : outcome.getDataRecord().entrySet()) {
                    write(record, entry.getKey(), HexUtil.decode(entry.getValue()));
                }
                return goOnline(amount(), aid, record.toByteArray(), outcome.getCvm(), false, false);
            case DECLINED:
            case TRY_ANOTHER_INTERFACE:
                return 7004;
            default:
                return 7055;
        }
    }

    /**
     * The native kernel's online processing: builds the online request from the kernel's data
     * record in the SDK's record format (ICC data 00E0, CVM D01E, cryptogram information D01A, PAN
     * token D023, masked PAN AE5A, scheme DF25, amount 9F02, name 5F20, label 0050), passes it to
     * the app and reads the host's authorisation response code (8A): 0 approved, 7004 declined.
     */
    public int goOnline(String amount, byte[] aid, byte[] emvData, int cvm, boolean forceOnline, boolean bypassPin) {
        TransactionEvents listener = events;
        if (listener == null || emvData == null) {
            return 7055;
        }
        Map<String, byte[]> icc = new HashMap<>();
        for (BerTlv tlv : BerTlv.parse(emvData)) {
            icc.put(HexUtil.encode(tlv.getTag().getBytes()), tlv.getValue());
        }
        byte[] pan = icc.get("5A");
        if (pan == null && icc.get("57") != null) {
            String track2 = HexUtil.encode(icc.get("57"));
            pan = HexUtil.decode(padEven(track2.substring(0, track2.indexOf('D'))));
        }
        if (pan == null) {
            return 7055;
        }
        String panDigits = HexUtil.encode(pan).replace("F", "");
        byte[] token = new byte[16];
        random.nextBytes(token);
        panTokens.put(HexUtil.encode(token), panDigits);
        int cvmCode = bypassPin && cvm == KernelOutcome.CVM_ONLINE_PIN ? KernelOutcome.CVM_NO_CVM : cvm;

        ByteArrayOutputStream request = new ByteArrayOutputStream();
        record(request, 0x00E0, emvData);
        record(request, 0xD01E, new byte[]{(byte) cvmCode(cvmCode)});
        record(request, 0xD01A, icc.containsKey("9F27") ? icc.get("9F27") : new byte[1]);
        record(request, 0xD023, token);
        record(request, 0xAE5A, HexUtil.decode(padEven(mask(panDigits))));
        record(request, 0xDF25, HexUtil.decode(currentRoute == null ? "00" : currentRoute.schemeId));
        record(request, 0x9F02, HexUtil.decode(bcd(amount, 6)));
        if (icc.containsKey("5F20")) {
            record(request, 0x5F20, icc.get("5F20"));
        }
        if (icc.containsKey("50")) {
            record(request, 0x0050, icc.get("50"));
        }
        Map<String, byte[]> cardDataList = listener.mapRawOnlineRequest(request.toByteArray());
        byte[] response;
        try {
            response = listener.onTransactionRequestOnlineAuthentication(nextKsn(), cardDataList);
        } catch (RuntimeException e) {
            // the app ended the transaction itself (cancel, wrong card, PIN cancelled...)
            throw new OnlineEnded();
        }
        if (response == null) {
            return 7055;
        }
        byte[] code = hostResponseCode(response);
        boolean approved = code != null && (Arrays.equals(code, "00".getBytes(StandardCharsets.US_ASCII)) || Arrays.equals(code, new byte[]{0x00}));
        responseData = resultData(cvmCode, approved);
        return approved ? 0 : 7004;
    }

    /** The authorisation response code (8A) of the host's answer: SDK record format or BER-TLV. */
    private static byte[] hostResponseCode(byte[] response) {
        Map<String, byte[]> records = new HashMap<>();
        try {
            Utils.parseTLVStringMap(response, records);
            if (records.containsKey("008A")) {
                return records.get("008A");
            }
        } catch (RuntimeException e) {
            // not in the record format
        }
        try {
            for (BerTlv tlv : BerTlv.parse(response)) {
                if (HexUtil.encode(tlv.getTag().getBytes()).equals("8A")) {
                    return tlv.getValue();
                }
            }
        } catch (RuntimeException e) {
            // not BER-TLV either
        }
        return null;
    }

    /** Ends a transaction that the app ended during its online request. */
    private static final class OnlineEnded extends RuntimeException {
    }

    /** In the SDK's record format: D01E the CVM done, 009B the transaction status information. */
    private static byte[] resultData(int cvm, boolean approved) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        record(out, 0xD01E, new byte[]{(byte) cvmCode(cvm)});
        record(out, 0x009B, approved ? new byte[]{(byte) 0xE8, 0x00} : new byte[]{0x68, 0x00});
        return out.toByteArray();
    }

    private static void record(ByteArrayOutputStream out, int tag, byte[] value) {
        byte[] bytes = Utils.record(tag, value);
        out.write(bytes, 0, bytes.length);
    }

    /** The CVM as the online request codes it: 00 none, 01 signature, 02 online PIN, 04 on device. */
    private static int cvmCode(int cvm) {
        return cvm == KernelOutcome.CVM_ON_DEVICE ? 4 : cvm;
    }

    private static String mask(String pan) {
        if (pan.length() <= 10) {
            return pan;
        }
        StringBuilder masked = new StringBuilder(pan.substring(0, 6));
        for (int i = 6; i < pan.length() - 4; i++) {
            masked.append('F');
        }
        return masked.append(pan.substring(pan.length() - 4)).toString();
    }

    private void attachCallback(Kernel kernel, TransactionEvents listener) {
        if (kernel instanceof JCBKernel) {
            ((JCBKernel) kernel).setCallback(new JCBKernelCallback() {
                @Override
                public byte[] exchange(byte[] data) throws IOException {
                    return NfcConnectorProvider.transceive(data);
                }

                @Override
                public int updateUI(int userRequest) {
                    listener.onTransactionUIEvent(userRequest);
                    return 0;
                }
            });
        } else if (kernel instanceof PureKernel) {
            ((PureKernel) kernel).setCallback(new PureKernelCallback() {
                @Override
                public byte[] exchange(byte[] request) throws IOException {
                    return NfcConnectorProvider.transceive(request);
                }

                @Override
                public int updateUI(int uiRequest) {
                    listener.onTransactionUIEvent(uiRequest);
                    return 0;
                }
            });
        } else if (kernel instanceof MELDEDEXKernel) {
            ((MELDEDEXKernel) kernel).setCallback(new MELDEDEXKernelCallback() {
                @Override
                public int updateUI(int state) {
                    listener.onTransactionUIEvent(state);
                    return 0;
                }

                @Override
                public byte[] exchange(byte[] capdu) throws IOException {
                    return NfcConnectorProvider.transceive(capdu);
                }

                /** The PIN is entered with the online request, as for the other kernels. */
                @Override
                public int requestPINEntry(byte[] pinTryCounter, byte[] encryptedPin) {
                    return pinTryCounter.length > 0 && pinTryCounter[0] == 0 ? -1 : 0;
                }

                @Override
                public byte[] requestGoOnline(byte[] qualifyingData) {
                    return null;
                }
            });
        }
    }

    /**
     * Calls a kernel of the app by name, as the native kernel does through JNI; the nulls in args
     * become its UI callback, which forwards to onTransactionUIEvent.
     */
    private int callKernel(String className, String methodName, Object... args) {
        try {
            Class<?> kernelClass = Class.forName(className);
            Object kernel = kernelClass.getMethod("getInstance").invoke(null);
            TransactionEvents listener = events;
            for (Method method : kernelClass.getMethods()) {
                if (!method.getName().equals(methodName) || method.getParameterCount() != args.length) {
                    continue;
                }
                for (int i = 0; i < args.length; i++) {
                    if (args[i] == null) {
                        Class<?> callbackType = method.getParameterTypes()[i];
                        args[i] = Proxy.newProxyInstance(callbackType.getClassLoader(), new Class<?>[]{callbackType}, (proxy, called, calledArgs) -> {
                            if (called.getName().equals("updateUI")) {
                                listener.onTransactionUIEvent((Integer) calledArgs[0]);
                                return called.getReturnType() == int.class ? 0 : null;
                            }
                            return called.getDeclaringClass() == Object.class ? called.invoke(this, calledArgs) : null;
                        });
                    }
                }
                return (Integer) method.invoke(kernel, args);
            }
            return 7057;
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof OnlineEnded) {
                throw (OnlineEnded) e.getCause();
            }
            return 7005;
        } catch (ReflectiveOperationException e) {
            return 7057;
        }
    }

    private String amount() {
        return params.getAmount();
    }

    private int cvmLimit(KernelRoute route) {
        Long limit = params.getKernelConfig().cvmLimitFor(route.schemeMask);
        return limit == null ? Integer.MAX_VALUE : (int) Math.min(Integer.MAX_VALUE, limit);
    }

    /** Terminal and transaction data for a provider's kernel: 9F02, 9F03, 9C, 5F2A, 9F1A, 9A, 9F21, 9F37, limits. */
    private DataObjectList transactionData(KernelRoute route, byte[] aid) {
        KernelConfigurationParams config = params.getKernelConfig();
        DataObjectList data = new DataObjectList();
        data.put("9F02", bcd(amount(), 6));
        data.put("9F03", bcd(params.getAmountOther() == null || params.getAmountOther().isEmpty() ? "0" : params.getAmountOther(), 6));
        data.put("9C", config.getTransactionType().getValue());
        data.put("5F2A", bcd(orZero(config.getTransactionCurrencyCode()), 2));
        data.put("9F1A", bcd(orZero(config.getTerminalCountryCode()), 2));
        Date now = new Date();
        data.put("9A", new SimpleDateFormat("yyMMdd", Locale.US).format(now));
        data.put("9F21", new SimpleDateFormat("HHmmss", Locale.US).format(now));
        byte[] unpredictable = new byte[4];
        random.nextBytes(unpredictable);
        data.put("9F37", HexUtil.encode(unpredictable));
        data.put("9F35", "22");
        data.put("9F33", "E06008");
        data.put("95", "0000000000");
        data.put("9F06", HexUtil.encode(aid));
        Long limit = config.cvmLimitFor(route.schemeMask);
        if (limit != null) {
            data.put("DF8126", String.format("%012d", limit));
        }
        return data;
    }

    /**
     * The kernel configuration the app's kernels read: E0 terminal (9F35, 9F1E, 9F4E, 9F15),
     * E1 application (9F06, 9F33, 9F66, 9F09, DF00, DF01 and the Mastercard reader data DF8118,
     * DF811F, DF8124, DF8125, DF8126, 9F1D, DF8120-DF8122), E3 transaction (9C, 9F03, 5F2A, 5F36,
     * 9F1A, 9F21).
     */
    private byte[] configuration(byte[] aid) {
        KernelConfigurationParams config = params.getKernelConfig();
        Long limit = config.cvmLimitFor(currentRoute.schemeMask);
        String cvmLimit = String.format("%012d", limit == null ? 999999999999L : limit);
        ByteArrayOutputStream terminal = new ByteArrayOutputStream();
        write(terminal, "9F35", new byte[]{0x22});
        write(terminal, "9F1E", "00000001".getBytes(StandardCharsets.US_ASCII));
        write(terminal, "9F4E", new byte[0]);
        write(terminal, "9F15", new byte[2]);
        ByteArrayOutputStream application = new ByteArrayOutputStream();
        write(application, "9F06", aid);
        write(application, "9F33", HexUtil.decode("E06008"));
        write(application, "9F66", HexUtil.decode("36004000"));
        write(application, "9F09", HexUtil.decode("0002"));
        write(application, "DF00", HexUtil.decode("999999999999"));
        write(application, "DF01", HexUtil.decode(cvmLimit));
        write(application, "DF8118", new byte[]{0x60});
        write(application, "DF8119", new byte[]{0x08});
        write(application, "DF811F", new byte[]{0x08});
        write(application, "DF8124", HexUtil.decode("999999999999"));
        write(application, "DF8125", HexUtil.decode("999999999999"));
        write(application, "DF8126", HexUtil.decode(cvmLimit));
        write(application, "9F1D", new byte[8]);
        write(application, "DF8120", new byte[5]);
        write(application, "DF8121", new byte[5]);
        write(application, "DF8122", new byte[5]);
        ByteArrayOutputStream transaction = new ByteArrayOutputStream();
        write(transaction, "9C", HexUtil.decode(config.getTransactionType().getValue()));
        write(transaction, "9F03", HexUtil.decode(bcd(params.getAmountOther() == null || params.getAmountOther().isEmpty() ? "0" : params.getAmountOther(), 6)));
        write(transaction, "5F2A", HexUtil.decode(bcd(orZero(config.getTransactionCurrencyCode()), 2)));
        write(transaction, "5F36", HexUtil.decode(bcd(orZero(config.getTransactionCurrencyExponent()), 1)));
        write(transaction, "9F1A", HexUtil.decode(bcd(orZero(config.getTerminalCountryCode()), 2)));
        write(transaction, "9F21", HexUtil.decode(new SimpleDateFormat("HHmmss", Locale.US).format(new Date())));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, "E0", terminal.toByteArray());
        write(out, "E1", application.toByteArray());
        write(out, "E3", transaction.toByteArray());
        return out.toByteArray();
    }

    private static String orZero(String digits) {
        return digits == null || digits.isEmpty() ? "0" : digits;
    }

    private static String bcd(String digits, int bytes) {
        String only = digits.replaceAll("\\D", "");
        StringBuilder padded = new StringBuilder(only.isEmpty() ? "0" : only);
        while (padded.length() < bytes * 2) {
            padded.insert(0, '0');
        }
        return padded.substring(padded.length() - bytes * 2);
    }

    private static String padEven(String digits) {
        return digits.length() % 2 == 0 ? digits : digits + "F";
    }

    /** A KSN as DUKPT counts them: 8 bytes of device key id, 2 of transaction counter. */
    private synchronized byte[] nextKsn() {
        ksnCounter++;
        byte[] ksn = new byte[10];
        byte[] id = sha256(secretKey);
        System.arraycopy(id, 0, ksn, 0, 8);
        ksn[8] = (byte) (ksnCounter >> 8);
        ksn[9] = (byte) ksnCounter;
        return ksn;
    }

    /** ISO 9564 format 0: 0L PIN F..., xored with 0000 and the 12 PAN digits before the check digit. */
    private static byte[] pinBlock(String pin, String pan) {
        StringBuilder field = new StringBuilder("0").append(Integer.toHexString(pin.length())).append(pin);
        while (field.length() < 16) {
            field.append('F');
        }
        String panField = "0000" + pan.substring(Math.max(0, pan.length() - 13), pan.length() - 1);
        while (panField.length() < 16) {
            panField = "0" + panField;
        }
        byte[] pinPart = HexUtil.decode(field.toString());
        byte[] panPart = HexUtil.decode(panField);
        for (int i = 0; i < 8; i++) {
            pinPart[i] ^= panPart[i];
        }
        return pinPart;
    }

    /** AES-128 under the first 16 bytes of SHA-256(secret key, KSN). */
    private byte[] cipher(byte[] ksn, byte[] block) {
        byte[] material = Arrays.copyOf(secretKey, secretKey.length + ksn.length);
        System.arraycopy(ksn, 0, material, secretKey.length, ksn.length);
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(sha256(material), 16), "AES"));
            return cipher.doFinal(block);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The PPSE directory's entries as {AID, kernel identifier or null}, by priority (87). */
    private static List<String[]> candidates(byte[] directory) {
        List<String[]> entries = new ArrayList<>();
        List<Integer> priorities = new ArrayList<>();
        for (BerTlv entry : BerTlv.parse(directory)) {
            if (!HexUtil.encode(entry.getTag().getBytes()).equals("61")) {
                continue;
            }
            String aid = null;
            String kernelId = null;
            int priority = 0x0F;
            for (BerTlv tlv : BerTlv.parse(entry.getValue())) {
                String tag = HexUtil.encode(tlv.getTag().getBytes());
                if (tag.equals("4F")) {
                    aid = HexUtil.encode(tlv.getValue());
                } else if (tag.equals("9F2A") && tlv.getValue().length > 0) {
                    kernelId = HexUtil.encode(new byte[]{tlv.getValue()[0]});
                } else if (tag.equals("87") && tlv.getValue().length > 0) {
                    priority = tlv.getValue()[0] & 0x0F;
                }
            }
            if (aid == null) {
                continue;
            }
            int at = 0;
            while (at < priorities.size() && priorities.get(at) <= priority) {
                at++;
            }
            entries.add(at, new String[]{aid, kernelId});
            priorities.add(at, priority);
        }
        return entries;
    }

    private static void write(ByteArrayOutputStream out, String tag, byte[] value) {
        byte[] tagBytes = HexUtil.decode(tag);
        out.write(tagBytes, 0, tagBytes.length);
        byte[] length = BerTlv.encodeLength(value.length);
        out.write(length, 0, length.length);
        out.write(value, 0, value.length);
    }

    private static byte[] apdu(int ins, int p1, byte[] data) {
        byte[] command = new byte[data.length + 6];
        command[1] = (byte) ins;
        command[2] = (byte) p1;
        command[4] = (byte) data.length;
        System.arraycopy(data, 0, command, 5, data.length);
        return command;
    }

    private static boolean success(byte[] response) {
        return response != null && response.length > 2 && response[response.length - 2] == (byte) 0x90 && response[response.length - 1] == 0x00;
    }
}
