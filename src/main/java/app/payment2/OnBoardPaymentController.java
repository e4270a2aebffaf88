/*
 * Runs a card payment through a reader whose EMV kernel runs on board, as a lazily created
 * singleton that registers itself as the reader's device callback. begin copies the caller's
 * payment into a kernel request kept in requestDao, then, by service type, goes straight to a host
 * call, stops, dispatches, or runs a pre-check that signals the reader. Reader callbacks (card
 * read, PIN block, rebate choice, MID or tier choice, kernel result) each build a fresh request
 * and send it back through doHostCall, or through doResult for the final outcome. Inherited fields
 * such as serviceType, transactionRequestId, actionRequired and session carry state between these
 * calls, so the serviceType left by one step decides how the next callback behaves.
 */
package app.payment2;

import android.app.Activity;

import app.attestation.CoreUtil;

import app.attestation.PaymentState;

import app.application.ApplicationEntry;

import app.config2.UserSession;

import cardreader.BaseDeviceManager;

import util.MainThreadRunner;

import app.util.hex.HexUtils;

import error.ErrorType;

import error.ReaderException;

import model.EncodeRequest;

import model.ListItem;

import mpos.model.ActionRequiredType;

import mpos.model.AppConfig;

import mpos.model.CoreServiceType;

import mpos.model.SessionManager;

import payment.ReaderSupportFeatureType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType;
import my.com.elnefen.SSMobileMPOSCore.service.dao.AppTerminalDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.ApplicationIDDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.EppTierDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.InstantRebateDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.PaymentDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.emv.PaymentReaderKernelDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.emv.PinVerificationDAO;

/**
 * A payment controller that is also the reader's callback: the begin/host-call methods drive the
 * flow forward, and the overridden callbacks resume it when the reader reports card data, PIN
 * blocks, user choices or kernel results.
 */
public class OnBoardPaymentController extends EmvPaymentFlow implements BaseDeviceManager.DeviceCallback {
    /**
     * Shared instance handed out by getInstance; it is created on the first call and then reused
     * for every payment.
     */
    public static OnBoardPaymentController instance;
    /**
     * The kernel request built in begin. onCardRead, onPaymentResult and onPaymentData copy
     * amount, merchant and reference fields from it, so begin must have run before those callbacks
     * arrive.
     */
    public PaymentReaderKernelDAO requestDao;
    /**
     * Host result of the V2 host call. doHostCall reuses its transaction ID for every later
     * request, and it is the result passed to finishPayment when the kernel approves or
     * handleDecline accepts the outcome.
     */
    public PaymentReaderKernelDAO pendingResultDao;

    public OnBoardPaymentController() {
        // Registering in the constructor means the device manager sends its events to the
        // controller created last, which is normally the singleton.
        BaseDeviceManager.getInstance().setCallback(this);
    }

    public static OnBoardPaymentController getInstance() {
        if (instance == null) {
            instance = new OnBoardPaymentController();
        }
        return instance;
    }

    @Override
    public void begin(CoreServiceTask.ServiceRequest request) {
        try {
            super.begin(request);
            this.serviceType = request.getServiceType();
            // Both are cleared so nothing from a previous payment carries over; without this,
            // doHostCall would stamp the old pending transaction ID onto the new payment's
            // requests.
            requestDao = null;
            pendingResultDao = null;
            PaymentDAO source = (PaymentDAO) request.getData();
            this.refund = source.isRefund();
            this.rewardPointInquiry = source.isRewardPointBalanceInquiry();
            this.preAuth = source.isPreAuth();
            this.pinBypass = source.isQuickChip();
            // pinBypass (quick chip) later makes onPaymentResult send transactionRequestId as the
            // transaction ID; pinPending holds the SDK flag and is copied into the request below.
            this.pinPending = source.isSDK();
            PaymentReaderKernelDAO request1 = new PaymentReaderKernelDAO();
            request1.setUserID(source.getUserID());
            request1.setLatitude(source.getLatitude());
            request1.setLongitude(source.getLongitude());
            request1.setAltitude(source.getAltitude());
            request1.setItemDesc(source.getItemDesc());
            request1.setCashierId(source.getCashierId());
            request1.setCountryCode(source.getCountryCode());
            request1.setCurrencyCode(source.getCurrencyCode());
            request1.setCustomField(source.getCustomField());
            request1.setAmount(source.getAmount());
            request1.setTransactionToken(source.getTransactionToken());
            request1.setAuthToken(source.getAuthToken());
            request1.setTokenSession(source.isTokenSession());
            // The device manager's device name and firmware fill the KSN and PIN KSN fields here,
            // and every request built in the callbacks below fills them the same way.
            request1.setKSN(BaseDeviceManager.getInstance().getDeviceName());
            request1.setPinKSN(BaseDeviceManager.getInstance().getFirmware());
            request1.setUnionPay(source.isUnionPay());
            request1.setRefund(source.isRefund());
            request1.setReferenceNo(source.getReferenceNo());
            // The user-input timeout comes from the UserSession sync counter, not from the source
            // payment.
            request1.setPaymentUserInputTimeout(UserSession.getInstance().getSyncCounter());
            request1.setRecurringPaymentDAO(source.getRecurringPaymentDAO());
            request1.setDatetime(source.getDatetime());
            request1.setInstallmentInfo(source.getInstallmentInfo());
            request1.setTID(source.getTID());
            request1.setMID(source.getMID());
            request1.setMarketingCode(source.getMarketingCode());
            request1.setSKU(source.getSKU());
            request1.setEppTierList(source.getEppTierList());
            request1.setGroupID(source.getGroupID());
            request1.setEppPackage(source.getEppPackage());
            request1.setPreAuth(source.isPreAuth());
            request1.setQuickChip(source.isQuickChip());
            request1.setSelectedEppTierTerm(source.getSelectedEppTierTerm());
            request1.setSpocDeviceId(source.getSpocDeviceId());
            request1.setSpocInstanceId(source.getSpocInstanceId());
            request1.setSpocSessionId(source.getSpocSessionId());
            request1.setSpocCotsVersion(source.getSpocCotsVersion());
            request1.setSpocScrpAppVersion(source.getSpocScrpAppVersion());
            request1.setSpocScrpFirmwareVersion(source.getSpocScrpFirmwareVersion());
            request1.setSpocAttestServiceVersion(source.getSpocAttestServiceVersion());
            request1.setSpocToken(source.getSpocToken());
            request1.setSpocTokenSignature(source.getSpocTokenSignature());
            request1.setCouponTransactionID(source.getCouponTransactionID());
            request1.setAmountTip(source.getAmountTip());
            request1.setAmountCashOut(source.getAmountCashOut());
            request1.setAmountPurchase(source.getAmountPurchase());
            request1.setAmountSurcharge(source.getAmountSurcharge());
            request1.setOriginalTransactionId(source.getOriginalTransactionId());
            request1.setAdminUserID(source.getAdminUserID());
            request1.setSDK(pinPending);
            request1.setRebateContinue(source.getRebateContinue());
            request1.setAmountNet(source.getAmountNet());
            request1.setAmountDiscount(source.getAmountDiscount());
            request1.setRoundingAdjustment(source.getRoundingAdjustment());
            request1.setRequirePaymentValidation(source.isRequirePaymentValidation());
            request1.setNETS(source.isNETS());
            // Stored before branching, so the reader callbacks can copy from it on every path,
            // including the PrepareEMVKernel path that returns right away.
            requestDao = request1;
            // Both contactless-triggered types skip the pre-check and go straight to the host
            // call; PrepareEMVKernel only stores the request; dispatch mode hands it to
            // DefaultSettingsProvider; any other type needs a valid online session first.
            if (serviceType == CoreServiceType.CoreServiceTypeContactlessPaymentTriggeredOnBoard
                    || serviceType == CoreServiceType.CoreServiceTypeContactlessPaymentTriggeredOnBoardV2) {
                prepareAndHostCall(request1);
            } else if (serviceType == CoreServiceType.CoreServiceTypePrepareEMVKernel) {
                return;
            } else if (AppConfig.getInstance().isDispatchMode()) {
                DefaultSettingsProvider.getInstance().dispatchService(serviceType, request1);
            } else {
                ReaderException sessionError = CoreServiceTask.getOnlineInstance().validateSession();
                if (sessionError != null) {
                    // The session error is rewrapped in the core error domain as an application
                    // error, keeping its code, message, secondary and extra info.
                    finishPayment(null, new ReaderException("SSMobileMPOSCoreErrorDomain", ErrorType.SSErrorTypeApplication, sessionError.getErrorCode(), null, sessionError.getMessage(), sessionError.getSecondaryInfo(), sessionError.getExtraInfo()));
                    return;
                }
                doPreCheck(request1);
            }
        } catch (ReaderException error) {
            // a failed start ends the payment with its error
            finishPayment(null, error);
        }
    }

    /**
     * Starts a host call from kernel data the reader already holds. The session check runs only
     * outside dispatch mode; on failure the error is rewrapped the same way as in begin and the
     * payment ends.
     */
    public final void prepareAndHostCall(PaymentReaderKernelDAO request) {
        ReaderException error = null;
        if (!AppConfig.getInstance().isDispatchMode() && (error = CoreServiceTask.getOnlineInstance().validateSession()) != null) {
            ReaderException converted = new ReaderException("SSMobileMPOSCoreErrorDomain", ErrorType.SSErrorTypeApplication, error.getErrorCode(), null, error.getMessage(), error.getSecondaryInfo(), error.getExtraInfo());
            error = converted;
        }
        if (error == null) {
            // The factory's kernel data arrives as a ListItem whose url, thumbnail, rank and tag
            // carry the online host data, PIN block, on-board CVM type and contactless CVM type.
            ListItem data = (ListItem) BaseDeviceManager.getFactory().getKernelData();
            // A fresh init timestamp and cleared reversal IDs make sure no reversal reference from
            // an earlier attempt goes out with this first host call.
            request.setInitTimestamp();
            request.setSalesReversalTrxID(null);
            request.setVoidReversalTrxID(null);
            request.setRefundReversalTrxID(null);
            request.setVoidRefundReversalTrxID(null);
            request.setSalesCompletionReversalTrxID(null);
            // With no kernel data the host call is still made, just without host data, PIN block
            // or CVM fields.
            if (data != null) {
                request.setTrxOnlineHostData(data.getUrl());
                request.setEncryptedPinBlock(data.getThumbnail());
                request.setOnBoardKernelCvmType(data.getRank());
                request.setContactlessCVMType(data.getTag());
            }
            doHostCall(request);
        } else {
            finishPayment(null, error);
        }
    }

    /**
     * Sends the pre-check request and, only if the host replies with a PaymentReaderKernelDAO,
     * passes the amount and terminal details to the reader through onEvent; any other reply or a
     * ReaderException ends the payment.
     */
    public final void doPreCheck(PaymentReaderKernelDAO request) {
        if (AppConfig.getInstance().isPerformanceTest()) {
            CoreUtil.getInstance().markStartTime();
        }
        // serviceType stays at the pre-check value afterwards, so a later untyped doHostCall from
        // onCardRead picks the plain HostCall type rather than V2.
        serviceType = CoreServiceType.CoreServiceTypePaymentReaderKernelPre;
        // The ListItem carries the reader parameters: name holds the amount, subtitle the MID,
        // brand the TID, count the input timeout and enabled the UnionPay flag.
        ListItem bitmap = new ListItem();
        bitmap.setName(request.getAmount());
        bitmap.setSubtitle(request.getMID());
        bitmap.setBrand(request.getTID());
        bitmap.setCount(request.getPaymentUserInputTimeout());
        bitmap.setEnabled(request.isUnionPay());
        try {
            Object result = CoreServiceTask.getOnlineInstance().processServiceRequest(serviceType, request, session);
            if (AppConfig.getInstance().isPerformanceTest()) {
                if (AppConfig.getLogger().isDebugEnabled()) {
                    AppConfig.getLogger().debug("[PerformanceTest] OB Processing Service Pre Check Elapsed Time (ms) : %.0f", CoreUtil.getInstance().getElapsedMillis());
                }
                CoreUtil.getInstance().markStartTime();
            }
            if (result instanceof PaymentReaderKernelDAO) {
                BaseDeviceManager.getInstance().onEvent(bitmap);
                return;
            }
            // Thrown inside the try, so the catch below turns an unexpected reply type into
            // finishPayment with that error.
            throw newInvalidResponseError("doPreOnBoardEMV");
        } catch (ReaderException error) {
            finishPayment(null, error);
        }
    }

    /**
     * Picks the host service type from the request, sends it, then acts on the reply: writing an
     * authorization response to the reader, asking the user for more input, or ending the payment.
     */
    public final void doHostCall(PaymentReaderKernelDAO request) {
        if (AppConfig.getInstance().isPerformanceTest()) {
            CoreUtil.getInstance().markStartTime();
        }

        // Any typed (continuation) request drops its sales reversal ID before sending.
        if (request.getType() != null) {
            request.setSalesReversalTrxID(null);
        }

        // Branch order matters. PIN verification needs a non-empty PIN block, and instant rebate
        // needs a non-null rebateContinue; otherwise the non-empty type falls through to Continue.
        // For example, onPinBlock with an empty block sends type CVM_PIN_VERIFICATION with a null
        // block, which gets HostCallContinue. Likewise onTierConfig's MID_SELECTION type gets
        // Continue, so the MidSelected branch is reached only by untyped requests.
        if ("CVM_PIN_VERIFICATION".equals(request.getType()) && request.getEncryptedPinBlock() != null
                && request.getEncryptedPinBlock().length() > 0) {
            serviceType = CoreServiceType.CoreServiceTypePaymentReaderKernelHostCallPINEntered;
        } else if ("BRANELIA_INSTANT_REBATE".equals(request.getType()) && request.getRebateContinue() != null) {
            serviceType = CoreServiceType.CoreServiceTypeCardInstantRebate;
        } else if (request.getType() != null && request.getType().length() > 0) {
            serviceType = CoreServiceType.CoreServiceTypePaymentReaderKernelHostCallContinue;
        } else if (request.getSelectedMID() != null && request.getSelectedTID() != null) {
            serviceType = CoreServiceType.CoreServiceTypePaymentReaderKernelHostCallMidSelected;
        } else if (serviceType == CoreServiceType.CoreServiceTypeContactlessPaymentTriggeredOnBoardV2) {
            serviceType = CoreServiceType.CoreServiceTypePaymentReaderKernelHostCallV2;
            // A new transaction ID is generated and put on the reversal list before sending, so it
            // is listed even if the call throws. Refunds go on the refund list, void payments on
            // the void list, and reward-point inquiries on no list.
            String transID = generateSessionId();
            request.setTransactionID(transID);
            transactionRequestId = transID;
            if (refund) {
                CoreUtil.getInstance().addTransactionIntoRefundReversal(transID);
            } else if (PaymentState.getInstance().getRequestId() != null && PaymentState.getInstance().getRequestId().equals(SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardVoidPayment.getModeId())) {
                CoreUtil.getInstance().addTransactionIntoVoidReversal(transID);
            } else if (!rewardPointInquiry) {
                CoreUtil.getInstance().addTransactionIntoReversal(transID);
            }
        } else {
            serviceType = CoreServiceType.CoreServiceTypePaymentReaderKernelHostCall;
        }

        // Once a V2 result is pending, its transaction ID replaces whatever ID the request
        // carried, so every follow-up call stays on the same transaction; on the first V2 call the
        // field is still null from begin.
        if (pendingResultDao != null && pendingResultDao.getTransactionID() != null) {
            request.setTransactionID(pendingResultDao.getTransactionID());
        }

        try {
            session.setData(request);
            Object result = CoreServiceTask.getOnlineInstance().processServiceRequest(serviceType, request, session);
            if (AppConfig.getInstance().isPerformanceTest()) {
                if (AppConfig.getLogger().isDebugEnabled()) {
                    AppConfig.getLogger().debug("[PerformanceTest] OB Processing Service Host Call Elapsed Time (ms) : %.0f", CoreUtil.getInstance().getElapsedMillis());
                }
                CoreUtil.getInstance().markStartTime();
            }
            if (!(result instanceof PaymentReaderKernelDAO)) {
                throw newInvalidResponseError("doHostCallOnBoardEMV");
            }
            PaymentReaderKernelDAO pdResult = (PaymentReaderKernelDAO) result;
            // Only V2 replies are kept as the pending result; replies from continuation calls do
            // not replace it.
            if (serviceType == CoreServiceType.CoreServiceTypePaymentReaderKernelHostCallV2) {
                pendingResultDao = pdResult;
            }
            // Every accepted reply updates the session code with the returned transaction request
            // ID.
            UserSession.getInstance().setSessionCode(pdResult.getTransactionRequestID());
            // A non-empty encrypted auth response means the host answered online. Non-V2 replies
            // are put on the reversal list here, and refunds also on the refund list; V2 IDs were
            // listed before sending.
            if (pdResult.getEncryptedAuthResponse() != null && pdResult.getEncryptedAuthResponse().length() > 0) {
                if (serviceType != CoreServiceType.CoreServiceTypePaymentReaderKernelHostCallV2) {
                    if (request.isRefund()) {
                        CoreUtil.getInstance().addTransactionIntoRefundReversal(pdResult.getTransactionRequestID());
                    }
                    CoreUtil.getInstance().addTransactionIntoReversal(pdResult.getTransactionRequestID());
                }
                // When the device manager reports charging and address "01", the payment either
                // completes at once with the pending result after clearing pending transactions,
                // or releases the device; otherwise the hex auth response is decoded and written
                // to the reader.
                if (BaseDeviceManager.getInstance().isCharging() && BaseDeviceManager.getInstance().getAddress().equals("01")) {
                    if (AppConfig.getInstance().isImmediateCompletion()) {
                        CoreUtil.getInstance().removeAllPendingTransactions();
                        finishPayment(pendingResultDao, null);
                    } else {
                        BaseDeviceManager.getInstance().release();
                    }
                } else {
                    BaseDeviceManager.getInstance().writeBytes(HexUtils.hexToBytes(pdResult.getEncryptedAuthResponse()));
                }
            } else if (pdResult.getType() != null && pdResult.getType().length() > 0) {
                handleHostResponse(pdResult);
            } else if (pdResult.getType() == null && pdResult.getApplicationList() != null && pdResult.getApplicationList().size() > 0) {
                transactionRequestId = pdResult.getTransactionRequestID();
                if (listener != null) {
                    listener.onApplicationList(pdResult.getApplicationList());
                }
            } else {
                finishPayment(null, new ReaderException("SSMobileServiceEngine", ErrorType.SSErrorTypeBusiness, String.valueOf(7004), null, "Transaction Declined.", null, null));
            }
        } catch (ReaderException error) {
            // For a failed V2 call, pending reversals are cleared on the main thread, but only
            // while the session is still valid, before the payment ends with the error.
            // On-board-kernel readers then stop scanning.
            if (serviceType == CoreServiceType.CoreServiceTypePaymentReaderKernelHostCallV2) {
                MainThreadRunner.runOnMainThread(() -> resetTransactionIfNoError());
            }
            finishPayment(null, error);
            if (BaseDeviceManager.getInstance().hasFeatures(EnumSet.of(ReaderSupportFeatureType.ReaderSupportFeatureTypeOnBoardKernel))) {
                BaseDeviceManager.getInstance().stopScan();
            }
        }
    }

    /**
     * Sends the kernel's final result to the host and ends the payment with the host's reply or
     * the error.
     */
    public final void doResult(PaymentReaderKernelDAO request) {
        if (AppConfig.getInstance().isPerformanceTest()) {
            CoreUtil.getInstance().markStartTime();
        }
        this.serviceType = CoreServiceType.CoreServiceTypePaymentReaderKernelResult;
        // The transaction request ID comes from the session's reversal ID for the payment kind,
        // refund or sales, when that ID is non-empty. If the request's own reversal field holds
        // the same ID it is cleared, so the ID goes out only as the request ID.
        if (request.isRefund()) {
            if (SessionManager.getInstance().getRefundReversalTrxId() != null && SessionManager.getInstance().getRefundReversalTrxId().length() > 0) {
                request.setTransactionRequestID(SessionManager.getInstance().getRefundReversalTrxId());
                if (SessionManager.getInstance().getRefundReversalTrxId().equals(request.getRefundReversalTrxID())) {
                    request.setRefundReversalTrxID(null);
                }
            }
        } else if (SessionManager.getInstance().getSalesReversalTrxId() != null && SessionManager.getInstance().getSalesReversalTrxId().length() > 0) {
            request.setTransactionRequestID(SessionManager.getInstance().getSalesReversalTrxId());
            if (SessionManager.getInstance().getSalesReversalTrxId().equals(request.getSalesReversalTrxID())) {
                request.setSalesReversalTrxID(null);
            }
        }

        try {
            Object result = CoreServiceTask.getOnlineInstance().processServiceRequest(this.serviceType, request, this.session);
            if (AppConfig.getInstance().isPerformanceTest() && AppConfig.getLogger().isDebugEnabled()) {
                AppConfig.getLogger().debug("[PerformanceTest] OB Processing Service Result Received Elapsed Time (ms) : %.0f", CoreUtil.getInstance().getElapsedMillis());
            }
            if (!(result instanceof PaymentReaderKernelDAO)) {
                throw newInvalidResponseError("doResultOnBoardEMV");
            }
            PaymentReaderKernelDAO pdResult = (PaymentReaderKernelDAO) result;
            // In dispatch mode the outer ID is first taken from the app result; the app result
            // then gets the outer ID. Either way both match before finishPayment, and getAppResult
            // must be non-null here.
            if (AppConfig.getInstance().isDispatchMode()) {
                pdResult.setTransactionRequestID(pdResult.getAppResult().getTransactionRequestID());
            }
            pdResult.getAppResult().setTransactionRequestID(pdResult.getTransactionRequestID());
            finishPayment(pdResult, null);
        } catch (ReaderException error) {
            finishPayment(null, error);
        }
    }

    /**
     * Decides how a V2 kernel decline ends: an invalid session ends with the rewrapped session
     * error; a pending app result with a status while the address is "01" ends with that result
     * and no error; anything else ends as 7004 "Transaction Declined.".
     */
    private void handleDecline() {
        ReaderException sessionError = CoreServiceTask.getOnlineInstance().validateSession();
        if (sessionError != null) {
            finishPayment(null, new ReaderException("SSMobileMPOSCoreErrorDomain", ErrorType.SSErrorTypeApplication, sessionError.getErrorCode(), null, sessionError.getMessage(), sessionError.getSecondaryInfo(), sessionError.getExtraInfo()));
        } else if (pendingResultDao.getAppResult().getStatus() != null
                && BaseDeviceManager.getInstance().getAddress().equals("01")) {
            finishPayment(pendingResultDao, null);
        } else {
            finishPayment(null, new ReaderException("SSMobileServiceEngine", ErrorType.SSErrorTypeBusiness, String.valueOf(7004), null, "Transaction Declined.", null, null));
        }
    }

    /**
     * Needs a non-null listener; its only caller checks this before posting it to the UI thread.
     */
    private void notifyUiCancel() {
        this.listener.onReaderPrompt();
    }

    private void showPinEntry(PinVerificationDAO dao) {
        this.listener.onPinRequired(dao);
    }

    @Override
    public void onAppList(List<ApplicationEntry> applicationEntries) {
        List<ApplicationIDDAO> list = new ArrayList<>();
        if (applicationEntries != null && applicationEntries.size() > 0) {
            for (ApplicationEntry applicationEntry : applicationEntries) {
                ApplicationIDDAO applicationIDDAO = new ApplicationIDDAO();
                applicationIDDAO.setType(applicationEntry.getType());
                applicationIDDAO.setPreferredName(applicationEntry.getPreferredName());
                applicationIDDAO.setApplicationLabel(applicationEntry.getApplicationLabel());
                applicationIDDAO.setAidICC(applicationEntry.getAidIcc());
                applicationIDDAO.setStrDescription(applicationEntry.getDescription());
                list.add(applicationIDDAO);
            }
        }
        if (this.listener != null) {
            this.listener.onApplicationSelection(list);
        }
    }

    @Override
    public void onPaymentStart() {
        CoreUtil.getInstance().stopAllTimers();
        CoreUtil.getInstance().startPaymentUserTimer();
        if (this.listener != null) {
            ((Activity) session.getContext()).runOnUiThread(this::notifyUiCancel);
        }
    }

    @Override
    public void onPaymentReady() {}

    @Override
    public void onPaymentText(String errorCode) {
        if (!stopped) {
            int code;
            String dispText;
            if (errorCode != null && errorCode.length() > 0) {
                try {
                    code = Integer.valueOf(errorCode);
                } catch (NumberFormatException e) {
                    code = 7999;
                }
                // codes outside the known set are reported as 7999 carrying the original code as text
                if (code != 9001 && code != 7006 && code != 7008 && code != 7020 && code != 7024
                        && code != 7005 && code != 7004 && code != 7021 && code != 7028
                        && code != 7041) {
                    code = 7999;
                    dispText = errorCode;
                } else {
                    dispText = null;
                }
            } else {
                code = 0;
                dispText = null;
            }
            finishPayment(null, new ReaderException(
                    "SSMobileMPOSCoreErrorDomain",
                    ErrorType.SSErrorTypeBusiness,
                    String.valueOf(code),
                    null,
                    dispText,
                    null,
                    null));
        }
    }

    @Override
    public void onPinBlock(byte[] pinBlock) {
        PaymentReaderKernelDAO requestDao = new PaymentReaderKernelDAO();
        // getUserId must be non-null here, and in the other callbacks that build requests, because
        // it is lower-cased directly.
        requestDao.setUserID(UserSession.getInstance().getUserId().toLowerCase());
        requestDao.setKSN(BaseDeviceManager.getInstance().getDeviceName());
        requestDao.setPinKSN(BaseDeviceManager.getInstance().getFirmware());
        requestDao.setTransactionRequestID(transactionRequestId);
        transactionRequestId = null;
        requestDao.setContactlessCVMType("2");
        requestDao.setOnBoardKernelCvmType(Integer.valueOf("2"));
        // An empty or null PIN block is sent as null, which makes doHostCall pick Continue instead
        // of PINEntered.
        if (pinBlock != null && pinBlock.length > 0) {
            requestDao.setEncryptedPinBlock(HexUtils.bytesToHex(pinBlock));
        } else {
            requestDao.setEncryptedPinBlock(null);
        }
        if (actionRequired == ActionRequiredType.ActionRequiredTypeCVMPinVerification) {
            requestDao.setType("CVM_PIN_VERIFICATION");
        }
        actionRequired = ActionRequiredType.ActionRequiredTypeNone;
        doHostCall(requestDao);
    }

    @Override
    public void onBooleanMessage(Boolean rebateContinue, String amountNet) {
        // Acts only when the last host call was HostCall or HostCallV2; after any other type, such
        // as Continue, the choice is ignored. The request goes out with the instant-rebate type,
        // so doHostCall picks CardInstantRebate when rebateContinue is non-null and Continue when
        // it is null.
        if (serviceType == CoreServiceType.CoreServiceTypePaymentReaderKernelHostCall || serviceType == CoreServiceType.CoreServiceTypePaymentReaderKernelHostCallV2) {
            PaymentReaderKernelDAO requestDao = new PaymentReaderKernelDAO();
            requestDao.setUserID(UserSession.getInstance().getUserId().toLowerCase());
            requestDao.setKSN(BaseDeviceManager.getInstance().getDeviceName());
            requestDao.setPinKSN(BaseDeviceManager.getInstance().getFirmware());
            requestDao.setReaderSerialNo(BaseDeviceManager.getInstance().getSystemVersion());
            requestDao.setTransactionRequestID(transactionRequestId);
            requestDao.setSsoToken(UserSession.getInstance().getAcceptanceRef());
            requestDao.setRebateContinue(rebateContinue);
            requestDao.setAmountNet(amountNet);
            requestDao.setType("BRANELIA_INSTANT_REBATE");
            transactionRequestId = null;
            // The inherited integerList is attached as the card type list only when it has been
            // set.
            if (integerList != null) {
                requestDao.setCardTypeList(integerList);
            }
            actionRequired = ActionRequiredType.ActionRequiredTypeNone;
            doHostCall(requestDao);
        }
    }

    @Override
    public void onPaymentData(Object o) {
        PinVerificationDAO pinVerificationDAO;
        EncodeRequest request = (EncodeRequest) o;
        if (request != null) {
            pinVerificationDAO = new PinVerificationDAO();
            pinVerificationDAO.setPan(request.getErrorCorrection());
            pinVerificationDAO.setCardHolderName(request.getFormat());
            pinVerificationDAO.setApplicationLabel(request.getText());
            if (request.getTitle() != null) {
                pinVerificationDAO.setAmountAuthorized(request.getTitle());
            } else {
                pinVerificationDAO.setAmountAuthorized(this.requestDao.getAmount());
            }
        } else {
            pinVerificationDAO = null;
        }
        if (this.listener != null) {
            this.listener.onPinVerification(pinVerificationDAO);
        }
    }

    @Override
    public void onStringResponse(String str) {
        BaseDeviceManager.getInstance().setName(str);
    }

    @Override
    public void onUnknownResponse(String str) {
        BaseDeviceManager.getInstance().setAddress(str);
    }

    @Override
    public void onTierConfig(AppTerminalDAO appTerminalDAO, EppTierDAO eppTierDAO) {
        if (serviceType == CoreServiceType.CoreServiceTypePaymentReaderKernelHostCall || serviceType == CoreServiceType.CoreServiceTypePaymentReaderKernelHostCallV2) {
            PaymentReaderKernelDAO requestDao = new PaymentReaderKernelDAO();
            requestDao.setUserID(UserSession.getInstance().getUserId().toLowerCase());
            requestDao.setKSN(BaseDeviceManager.getInstance().getDeviceName());
            requestDao.setPinKSN(BaseDeviceManager.getInstance().getFirmware());
            requestDao.setTransactionRequestID(transactionRequestId);
            requestDao.setSsoToken(UserSession.getInstance().getAcceptanceRef());

            transactionRequestId = null;
            if (actionRequired == ActionRequiredType.ActionRequiredTypeMIDSelection) {
                requestDao.setType("MID_SELECTION");
            }
            if (appTerminalDAO != null) {
                requestDao.setSelectedMID(appTerminalDAO.getMerchantID());
                requestDao.setSelectedTID(appTerminalDAO.getTerminalID());
            }
            if (eppTierDAO != null) {
                requestDao.setSelectedEppTierPlanCode(eppTierDAO.getPlanCode());
                // The tier term is sent as text, such as 12 becoming "12".
                requestDao.setSelectedEppTierTerm(String.valueOf(eppTierDAO.getTerm()));
            }

            actionRequired = ActionRequiredType.ActionRequiredTypeNone;
            doHostCall(requestDao);
        }
    }

    @Override
    public void onTerminalConfig(AppTerminalDAO appTerminalDAO) {
        // A terminal choice alone is sent as a tier choice with no tier.
        onTierConfig(appTerminalDAO, null);
    }

    @Override
    public void onReaderData(byte[] data, boolean isVerified) { }

    /**
     * Handles host replies that need user input. PIN verification stores the request ID and
     * pending action and calls startCardRead, and onPinBlock later reads both. Instant rebate
     * sends the amounts to the listener, and onBooleanMessage carries the answer back. Other types
     * go to the base flow.
     */
    public final void handleHostResponse(PaymentReaderKernelDAO response) {
        if ("CVM_PIN_VERIFICATION".equals(response.getType())) {
            if (AppConfig.getInstance().isPerformanceTest() && AppConfig.getLogger().isDebugEnabled()) {
                // apduCounter is incremented only when this debug log line runs.
                AppConfig.getLogger().debug("[PerformanceTest] Continue Payment EMV Cmd %i (PinVerification) Elapsed Time (ms) : %.0f", apduCounter++, CoreUtil.getInstance().getElapsedMillis());
            }
            transactionRequestId = response.getTransactionRequestID();
            actionRequired = ActionRequiredType.ActionRequiredTypeCVMPinVerification;
            startCardRead();
        } else if ("BRANELIA_INSTANT_REBATE".equals(response.getType())) {
            InstantRebateDAO dao = new InstantRebateDAO();
            dao.setAmount(response.getAmount());
            dao.setAmountNet(response.getAmountNet());
            dao.setAmountDiscount(response.getAmountDiscount());
            dao.setRoundingAdjustment(response.getRoundingAdjustment());
            transactionRequestId = response.getTransactionRequestID();
            if (listener != null) {
                listener.onInstantRebate(dao);
            }
        } else {
            super.handleResponse(response);
        }
    }

    @Override
    public void onPaymentResult(final Object o) {
        if (AppConfig.getInstance().isPerformanceTest() && AppConfig.getLogger().isDebugEnabled()) {
            AppConfig.getLogger().debug("[PerformanceTest] OB Kernel Process Host Response Elapsed Time (ms) : %.0f", CoreUtil.getInstance().getElapsedMillis());
        }
        final ListItem listItem = (ListItem) o;
        final PaymentReaderKernelDAO requestDao = new PaymentReaderKernelDAO();
        if (listItem != null) {
            requestDao.setUserID(UserSession.getInstance().getUserId().toLowerCase());
            requestDao.setTrxOnlineApproved(listItem.isVisible());
            requestDao.setTsi(listItem.getLink());
            requestDao.setContactlessCVMType(listItem.getTag());
            requestDao.setAmount(this.requestDao.getAmount());
            requestDao.setRefund(this.requestDao.isRefund());
            requestDao.setPreAuth(this.preAuth);
            requestDao.setReferenceNo(this.requestDao.getReferenceNo());
            requestDao.setOriginalTransactionId(this.requestDao.getOriginalTransactionId());
            if (pinBypass) {
                requestDao.setTransactionID(transactionRequestId);
            }
        }
        // If the last call was V2 and the session is still V2, approval finishes with the pending
        // V2 result after clearing pending transactions, and a decline goes to handleDecline.
        // Otherwise a V2 session is switched to the non-V2 type and given the pending transaction
        // ID, and the result is sent through doResult on the main thread.
        if (serviceType == CoreServiceType.CoreServiceTypePaymentReaderKernelHostCallV2 && session.getServiceType() == CoreServiceType.CoreServiceTypeContactlessPaymentTriggeredOnBoardV2) {
            if (requestDao.isTrxOnlineApproved()) {
                CoreUtil.getInstance().removeAllPendingTransactions();
                finishPayment(pendingResultDao, null);
            } else {
                MainThreadRunner.runOnMainThread(() -> {
                    handleDecline();
                });
            }
        } else {
            if (session.getServiceType() == CoreServiceType.CoreServiceTypeContactlessPaymentTriggeredOnBoardV2) {
                session.setServiceType(CoreServiceType.CoreServiceTypeContactlessPaymentTriggeredOnBoard);
                requestDao.setTransactionID(pendingResultDao.getTransactionID());
            }
            MainThreadRunner.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    doResult(requestDao);
                }
            });
        }
    }

    @Override
    public void onSignature(Object requestObject, byte[] cachedPinData) {
        if (requestObject instanceof EncodeRequest) {
            EncodeRequest request = (EncodeRequest) requestObject;
            final PinVerificationDAO dao = new PinVerificationDAO();
            dao.setPan(request.getErrorCorrection());
            dao.setCardHolderName(request.getFormat());
            dao.setApplicationLabel(request.getText());
            dao.setAmountAuthorized(request.getTitle());
            dao.setPanToken(request.getData());
            dao.setWrongPIN(request.isCached());
            if (this.listener != null) {
                ((Activity) session.getContext()).runOnUiThread(() -> showPinEntry(dao));
            }
        }
    }

    @Override
    public void onPaymentEnd() {
        if (this.listener != null) {
            MainThreadRunner.postDelayed(new Runnable() {
                @Override
                public void run() {
                    OnBoardPaymentController.this.listener.onReset();
                }
            }, 1000L);
        }
    }

    @Override
    public void onCardRead(Object event) {
        if (AppConfig.getInstance().isPerformanceTest() && AppConfig.getLogger().isDebugEnabled()) {
            AppConfig.getLogger().debug("[PerformanceTest] OB Kernel Process Card Elapsed Time (ms) : %.0f", CoreUtil.getInstance().getElapsedMillis());
        }
        final ListItem listItem = (ListItem) event;
        final PaymentReaderKernelDAO requestDao = new PaymentReaderKernelDAO();
        if (listItem != null) {
            requestDao.setUserID(UserSession.getInstance().getUserId().toLowerCase());
            requestDao.setKSN(BaseDeviceManager.getInstance().getDeviceName());
            requestDao.setPinKSN(BaseDeviceManager.getInstance().getFirmware());
            requestDao.setTrxOnlineHostData(listItem.getUrl());
            requestDao.setEncryptedPinBlock(listItem.getThumbnail());
            requestDao.setOnBoardKernelCvmType(listItem.getRank());
            requestDao.setContactlessCVMType(listItem.getTag());
            requestDao.setAmount(this.requestDao.getAmount());
            requestDao.setLatitude(this.requestDao.getLatitude());
            requestDao.setLongitude(this.requestDao.getLongitude());
            requestDao.setAltitude(this.requestDao.getAltitude());
            requestDao.setUnionPay(this.requestDao.isUnionPay());
            requestDao.setReferenceNo(this.requestDao.getReferenceNo());
            requestDao.setItemDesc(this.requestDao.getItemDesc());
            requestDao.setCashierId(this.requestDao.getCashierId());
            requestDao.setCountryCode(this.requestDao.getCountryCode());
            requestDao.setCurrencyCode(this.requestDao.getCurrencyCode());
            requestDao.setInstallmentInfo(this.requestDao.getInstallmentInfo());
            requestDao.setTID(this.requestDao.getTID());
            requestDao.setMID(this.requestDao.getMID());
            requestDao.setMarketingCode(this.requestDao.getMarketingCode());
            requestDao.setSKU(this.requestDao.getSKU());
            requestDao.setEppTierList(this.requestDao.getEppTierList());
            requestDao.setGroupID(this.requestDao.getGroupID());
            requestDao.setEppPackage(this.requestDao.getEppPackage());
            requestDao.setPreAuth(this.requestDao.isPreAuth());
            requestDao.setSpocDeviceId(this.requestDao.getSpocDeviceId());
            requestDao.setSpocInstanceId(this.requestDao.getSpocInstanceId());
            requestDao.setSpocSessionId(this.requestDao.getSpocSessionId());
            requestDao.setSpocCotsVersion(this.requestDao.getSpocCotsVersion());
            requestDao.setSpocScrpAppVersion(this.requestDao.getSpocScrpAppVersion());
            requestDao.setSpocScrpFirmwareVersion(this.requestDao.getSpocScrpFirmwareVersion());
            requestDao.setSpocAttestServiceVersion(this.requestDao.getSpocAttestServiceVersion());
            requestDao.setSpocToken(this.requestDao.getSpocToken());
            requestDao.setSpocTokenSignature(this.requestDao.getSpocTokenSignature());
            requestDao.setRecurringPaymentDAO(this.requestDao.getRecurringPaymentDAO());
            requestDao.setDatetime(this.requestDao.getDatetime());
        }
        MainThreadRunner.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The request has no type, so doHostCall picks by MID selection and the current
                // serviceType, normally the plain HostCall after a pre-check.
                OnBoardPaymentController.this.doHostCall(requestDao);
            }
        });
    }

    /**
     * Clears all pending transactions, but only when the online session validates; with an invalid
     * session they are kept.
     */
    public static void resetTransactionIfNoError() {
        if (CoreServiceTask.getOnlineInstance().validateSession() == null) {
            CoreUtil.getInstance().removeAllPendingTransactions();
        }
    }
}
