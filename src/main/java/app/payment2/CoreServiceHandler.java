/*
 * Dispatches core service requests (login and activation, card and QR payments, sales and
 * settlement history, coupons, diagnostics and logging) to one handler per service type and checks
 * each server reply before handing it back. executeService maps the request's CoreServiceType to
 * an index, then maps the index to a handle method. Most handlers send the request DAO through
 * processServiceRequest and reject a reply of the wrong class with createInvalidResponseError;
 * unless settings disable hash checking, many also verify the reply's MD5 hash through CoreUtil.
 * Card payment types are handed to a payment-flow singleton instead. Handlers share CoreUtil's
 * pending, reversal and TC-upload bookkeeping, plus this object's coupon-session flag and
 * failed-upload retry timer fields.
 */
package app.payment2;

import app.attestation.CoreUtil;
import app.attestation.PaymentState;
import app.attestation.RetryCounter;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

import error.ErrorType;
import error.ReaderException;

import util.MainThreadRunner;

import my.com.elnefen.SSMobileMPOSCore.service.dao.CashCouponServiceDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.CouponReleaseServiceDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.CouponUpdateServiceDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.CouponValidateServiceDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.DiagnosticDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.ErrorDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.ErrorLogDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.EventDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.EventLogDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.KeepAliveDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.OTPDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.QRRefundDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.QRScanDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.SendFormServiceDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO.GetSSOTokenModelDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO.LoginModelDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO.LogonServiceModelDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO.LogoutModelDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO.NotificationModelDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO.OrpaTokenValidateDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO.RegistrationDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO.ResetPINDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO.SendReceiptDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO.TodaySalesModelDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO.UploadSignatureDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO.VoidPaymentModelDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.ConfirmPaymentDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.QuickChipCompletionDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.TCUploadDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.UploadFailTrxDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.qr.QRInquiryDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.qr.QRStartDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory.CreditSettlementDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory.CreditSettlementInfoDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory.SalesHistoryDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory.SalesHistoryDetailDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory.SettlementDetailDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory.SettlementHistoryDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory.SettlementReceiptDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory.TransactionStatusDAO;
import my.com.elnefen.SSMobileThirdPartyEngine.shared.ThirdPartyEnum;

import app.config2.ErrorCodes;
import app.config2.UserSession;

import mpos.model.AppConfig;
import mpos.model.CoreServiceType;
import mpos.model.SSServerType;
import mpos.model.SessionManager;

/**
 * Final service task whose public handle methods each take the ServiceRequest that executeService
 * received, and either return the server's reply typed as Object or throw ReaderException.
 * Handlers that call processServiceInit or processServiceCouponInit do so before their main
 * request. An exception from that init call therefore stops the handler before the main request is
 * sent.
 */
public final class CoreServiceHandler
        extends CoreServiceTask {
    /**
     * Read by createSessionException after a clean failed-transaction upload: when true, that
     * method calls cancelUploadFailedRetry, which sets this back to false whether or not the timer
     * fields were set.
     */
    public boolean timerActive = false;
    /**
     * Retry timer for the failed-transaction upload. java.util.Timer starts its worker thread when
     * it is constructed, so each handler instance has one from creation. cancelUploadFailedRetry
     * cancels it and sets this field to null. A cancelled Timer cannot accept new tasks, so any
     * later scheduling needs a fresh Timer assigned here first.
     */
    public Timer timer = new Timer();
    /**
     * Task paired with timer. cancelUploadFailedRetry stops the timer only when both this and
     * timer are non-null, and it nulls both afterwards.
     */
    public TimerTask timerTask = null;
    // set once the coupon server session is set up, so later coupon calls skip its init
    public boolean couponFlowStarted = false;

    /**
     * Body of the event-log upload that handleEventLog schedules through MainThreadRunner. It
     * sends the prepared EventLogDAO, then empties the session event list. Every ReaderException
     * is swallowed here: it is logged, and the events captured in eventsRef go back into the
     * session through applyEventLogLimit. This method never returns the reply, so the original
     * caller of handleEventLog never sees the server's answer or its errors.
     */
    private void runEventLog(ServiceRequest serviceRequest, EventLogDAO eventLogDAO, AtomicReference<ArrayList<EventDAO>> eventsRef) {
        try {
            Object response = processServiceRequest(serviceRequest.getServiceType(), eventLogDAO, serviceRequest);
            // This runs before the type check, so the session list is emptied even when the reply
            // has the wrong class. In that case the exception from createInvalidResponseError is
            // thrown inside this try, caught below, and the snapshot is put back.
            UserSession.getInstance().setEvents(new ArrayList<>());
            if (response instanceof EventLogDAO) return;
            throw createInvalidResponseError("doEventLog");
        } catch (ReaderException readerException) {
            AppConfig.getLogger().error("doEventLog error");
            // Restores the snapshot taken in handleEventLog before the upload was scheduled, or
            // drops it when it holds more than twenty events. Example: 25 captured events leave
            // the session with an empty list, while 12 are restored as they were.
            applyEventLogLimit(eventsRef.get());
            return;
        }
    }

    /**
     * Entry point for one service request. The first switch turns the service type into a handler
     * index, and several related types share one index. The second switch calls that handler and
     * returns its result. Types with no case keep index -1 and end in an invalid-payload
     * ReaderException. Any Throwable, checked or not, leaves through sneakyThrow unwrapped, so
     * callers can receive a ReaderException even though this signature declares none.
     */
    @Override
    public Object executeService(ServiceRequest serviceRequest) {
        try {
            // Stored first so that createSessionException and processTCUploadAsync, which send
            // their own requests through the online instance, can pass the request being served as
            // context.
            currentRequest = serviceRequest;
            try {
                Object result;
                // Stays -1 for any service type not listed below. The second switch has no case
                // for -1, so control falls through to the error after it.
                int handlerIndex = -1;
                switch (serviceRequest.getServiceType()) {
                    case CoreServiceTypeLogin: {
                        handlerIndex = 0;
                        break;
                    }
                    case CoreServiceTypeLoginChangePin: {
                        handlerIndex = 1;
                        break;
                    }
                    case CoreServiceTypeLoginConfirmActivation: {
                        handlerIndex = 2;
                        break;
                    }
                    case CoreServiceTypeLoginConfirmTnC: {
                        handlerIndex = 3;
                        break;
                    }
                    case CoreServiceTypeLoginConfirmSwitchPhone: {
                        handlerIndex = 4;
                        break;
                    }
                    case CoreServiceTypeGetSSOToken: {
                        handlerIndex = 5;
                        break;
                    }
                    case CoreServiceTypeGetPinlessSSOToken: {
                        handlerIndex = 6;
                        break;
                    }
                    case CoreServiceTypeLoginLevel2: {
                        handlerIndex = 7;
                        break;
                    }
                    case CoreServiceTypeLoginAdmin: {
                        handlerIndex = 8;
                        break;
                    }
                    case CoreServiceTypeVerifyActivationV2: {
                        handlerIndex = 9;
                        break;
                    }
                    case CoreServiceTypeLoginVerifyActivation: {
                        handlerIndex = 10;
                        break;
                    }
                    case CoreServiceTypeRequestActivationCode: {
                        handlerIndex = 11;
                        break;
                    }
                    case CoreServiceTypeRegistration: {
                        handlerIndex = 12;
                        break;
                    }
                    case CoreServiceTypeResetPIN: {
                        handlerIndex = 13;
                        break;
                    }
                    case CoreServiceTypeSSOTokenLogin: {
                        handlerIndex = 14;
                        break;
                    }
                    case CoreServiceTypeLoginToken: {
                        handlerIndex = 15;
                        break;
                    }
                    case CoreServiceTypeLogout: {
                        handlerIndex = 16;
                        break;
                    }
                    case CoreServiceTypeOrpaTokenValidate: {
                        handlerIndex = 17;
                        break;
                    }
                    // Grouped labels share one handler. The shown handlers pass
                    // serviceRequest.getServiceType() on to processServiceRequest, so the server
                    // call still uses the specific type, for example refund rather than payment.
                    case CoreServiceTypePayment: 
                    case CoreServiceTypeRefund: {
                        handlerIndex = 18;
                        break;
                    }
                    case CoreServiceTypePaymentMagStripe: 
                    case CoreServiceTypeRefundMagStripe: {
                        handlerIndex = 19;
                        break;
                    }
                    case CoreServiceTypePaymentReaderKernel: 
                    case CoreServiceTypeContactlessPaymentTriggeredOnBoard: 
                    case CoreServiceTypeContactlessPaymentTriggeredOnBoardV2: 
                    case CoreServiceTypePrepareEMVKernel: {
                        handlerIndex = 20;
                        break;
                    }
                    case CoreServiceTypeGetNotificationList: {
                        handlerIndex = 21;
                        break;
                    }
                    case CoreServiceTypeSalesHistory: 
                    case CoreServiceTypeOtherQRSalesHistory: {
                        handlerIndex = 22;
                        break;
                    }
                    case CoreServiceTypeSalesHistoryDetail: {
                        handlerIndex = 23;
                        break;
                    }
                    case CoreServiceTypeFullSettlementInfo: {
                        handlerIndex = 24;
                        break;
                    }
                    case CoreServiceTypeSettlementHistory: {
                        handlerIndex = 25;
                        break;
                    }
                    case CoreServiceTypeSettlementHistoryDetail: {
                        handlerIndex = 26;
                        break;
                    }
                    case CoreServiceTypeSendReceipt: {
                        handlerIndex = 27;
                        break;
                    }
                    case CoreServiceTypeGetTransactionStatusByID: {
                        handlerIndex = 28;
                        break;
                    }
                    case CoreServiceTypeGetTransactionStatus: {
                        handlerIndex = 29;
                        break;
                    }
                    case CoreServiceTypeQuickChipCompletion: {
                        handlerIndex = 30;
                        break;
                    }
                    case CoreServiceTypeConfirmPayment: {
                        handlerIndex = 31;
                        break;
                    }
                    case CoreServiceTypeFinalisePayment: {
                        handlerIndex = 32;
                        break;
                    }
                    case CoreServiceTypeCancelPayment: {
                        handlerIndex = 33;
                        break;
                    }
                    case CoreServiceTypeFailPaymentCheckInBackground: {
                        handlerIndex = 34;
                        break;
                    }
                    case CoreServiceTypeUploadSignature: {
                        handlerIndex = 35;
                        break;
                    }
                    case CoreServiceTypeTodaySale: {
                        handlerIndex = 36;
                        break;
                    }
                    case CoreServiceTypePaymentQRStart: 
                    case CoreServiceTypeCustomerScanInstantRebate: {
                        handlerIndex = 37;
                        break;
                    }
                    case CoreServiceTypePaymentQRInquiry: 
                    case CoreServiceTypePaymentQRPreInquiry: {
                        handlerIndex = 38;
                        break;
                    }
                    case CoreServiceTypeConfirmVoidPayment: {
                        handlerIndex = 39;
                        break;
                    }
                    case CoreServiceTypeGetCreditSettlementInfo: {
                        handlerIndex = 40;
                        break;
                    }
                    case CoreServiceTypeCreditSettlement: {
                        handlerIndex = 41;
                        break;
                    }
                    case CoreServiceTypePaymentQRRefund: {
                        handlerIndex = 42;
                        break;
                    }
                    case CoreServiceTypePaymentQRScan: 
                    case CoreServiceTypeMerchantScanInstantRebate: {
                        handlerIndex = 43;
                        break;
                    }
                    case CoreServiceTypeGetImage: 
                    case CoreServiceTypeGetResource: {
                        handlerIndex = 44;
                        break;
                    }
                    case CoreServiceTypeReprintSettlementReceipt: 
                    case CoreServiceTypePrintQRSettlementInfoReceipt: {
                        handlerIndex = 45;
                        break;
                    }
                    case CoreServiceTypeCouponLogon: {
                        handlerIndex = 46;
                        break;
                    }
                    case CoreServiceTypeCouponValidate: {
                        handlerIndex = 47;
                        break;
                    }
                    case CoreServiceTypeCouponRelease: {
                        handlerIndex = 48;
                        break;
                    }
                    case CoreServiceTypeCouponUpdate: {
                        handlerIndex = 49;
                        break;
                    }
                    case CoreServiceTypeCashCoupon: {
                        handlerIndex = 50;
                        break;
                    }
                    case CoreServiceTypeSendForm: {
                        handlerIndex = 51;
                        break;
                    }
                    case CoreServiceTypeKeepAlive: {
                        handlerIndex = 52;
                        break;
                    }
                    case CoreServiceTypeDiagnostic: {
                        handlerIndex = 53;
                        break;
                    }
                    case CoreServiceTypeErrorLog: {
                        handlerIndex = 54;
                        break;
                    }
                    case CoreServiceTypeRequestOTP: {
                        handlerIndex = 55;
                        break;
                    }
                    case CoreServiceTypeValidateOTP: {
                        handlerIndex = 56;
                        break;
                    }
                    case CoreServiceTypeEventLog: {
                        handlerIndex = 57;
                        break;
                    }
                }
                switch (handlerIndex) {
                    case 0: {
                        result = handleLogin(serviceRequest);
                        return result;
                    }
                    case 1: {
                        result = handleLoginChangePIN(serviceRequest);
                        return result;
                    }
                    case 2: {
                        result = handleLoginConfirmActivation(serviceRequest);
                        return result;
                    }
                    case 3: {
                        result = handleLoginConfirmTnC(serviceRequest);
                        return result;
                    }
                    case 4: {
                        result = handleLoginConfirmSwitchPhone(serviceRequest);
                        return result;
                    }
                    case 5: {
                        result = handleGetSSOToken(serviceRequest);
                        return result;
                    }
                    case 6: {
                        result = handleGetPinlessSSOToken(serviceRequest);
                        return result;
                    }
                    case 7: {
                        result = handleLoginLevel2(serviceRequest);
                        return result;
                    }
                    case 8: {
                        result = handleLoginAdmin(serviceRequest);
                        return result;
                    }
                    case 9: {
                        result = handleVerifyActivationV2(serviceRequest);
                        return result;
                    }
                    case 10: {
                        result = handleLoginVerifyActivation(serviceRequest);
                        return result;
                    }
                    case 11: {
                        result = handleRequestActivationCode(serviceRequest);
                        return result;
                    }
                    case 12: {
                        result = handleRegistration(serviceRequest);
                        return result;
                    }
                    case 13: {
                        result = handleResetPIN(serviceRequest);
                        return result;
                    }
                    case 14: {
                        result = handleSSOTokenLogin(serviceRequest);
                        return result;
                    }
                    case 15: {
                        result = handleLoginWithToken(serviceRequest);
                        return result;
                    }
                    case 16: {
                        result = handleLogout(serviceRequest);
                        return result;
                    }
                    case 17: {
                        result = handleOrpaTokenValidate(serviceRequest);
                        return result;
                    }
                    case 18: {
                        // Card flows are not run to completion here. The flow singleton becomes
                        // sessionListener, begin starts it with the request, and this method
                        // returns null at once. If getInstance returns null, sessionListener is
                        // set to null and nothing starts.
                        EmvPaymentFlow paymentFlow = EmvPaymentController.getInstance();
                        sessionListener = paymentFlow;
                        if (paymentFlow == null) return null;
                        paymentFlow.begin(serviceRequest);
                        return null;
                    }
                    case 19: {
                        // Same pattern as the chip payment case, but with the magnetic-stripe
                        // flow, shared by payment and refund.
                        EmvPaymentFlow paymentFlow = MagStripePaymentHandler.getInstance();
                        sessionListener = paymentFlow;
                        if (paymentFlow == null) return null;
                        paymentFlow.begin(serviceRequest);
                        return null;
                    }
                    case 20: {
                        serviceRequest.getServiceType();
                        CoreServiceType coreServiceType = CoreServiceType.CoreServiceTypeUnknown;
                        // Same pattern with the on-board flow. It serves reader-kernel payments,
                        // both on-board contactless variants and kernel preparation.
                        EmvPaymentFlow paymentFlow = OnBoardPaymentController.getInstance();
                        sessionListener = paymentFlow;
                        if (paymentFlow == null) return null;
                        paymentFlow.begin(serviceRequest);
                        return null;
                    }
                    case 21: {
                        result = handleGetNotificationList(serviceRequest);
                        return result;
                    }
                    case 22: {
                        result = handleSalesHistory(serviceRequest);
                        return result;
                    }
                    case 23: {
                        result = handleSalesHistoryDetail(serviceRequest);
                        return result;
                    }
                    case 24: {
                        result = handleFullSettlementInfo(serviceRequest);
                        return result;
                    }
                    case 25: {
                        result = handleSettlementHistory(serviceRequest);
                        return result;
                    }
                    case 26: {
                        result = handleSettlementHistoryDetail(serviceRequest);
                        return result;
                    }
                    case 27: {
                        result = handleSendReceipt(serviceRequest);
                        return result;
                    }
                    case 28: {
                        result = handleGetTransactionStatusByID(serviceRequest);
                        return result;
                    }
                    case 29: {
                        result = handleGetTransactionStatus(serviceRequest);
                        return result;
                    }
                    case 30: {
                        result = handleQuickChipCompletion(serviceRequest);
                        return result;
                    }
                    case 31: {
                        result = handleConfirmPayment(serviceRequest);
                        return result;
                    }
                    case 32: {
                        result = handleFinalisePayment(serviceRequest);
                        return result;
                    }
                    case 33: {
                        result = handleCancelPayment(serviceRequest);
                        return result;
                    }
                    case 34: {
                        result = handleFailPaymentCheck(serviceRequest);
                        return result;
                    }
                    case 35: {
                        result = handleUploadSignature(serviceRequest);
                        return result;
                    }
                    case 36: {
                        result = handleTodaySales(serviceRequest);
                        return result;
                    }
                    case 37: {
                        result = handleQRStart(serviceRequest);
                        return result;
                    }
                    case 38: {
                        result = handleQRInquiry(serviceRequest);
                        return result;
                    }
                    case 39: {
                        result = handleConfirmVoidPayment(serviceRequest);
                        return result;
                    }
                    case 40: {
                        result = handleGetCreditSettlementInfo(serviceRequest);
                        return result;
                    }
                    case 41: {
                        result = handleCreditSettlement(serviceRequest);
                        return result;
                    }
                    case 42: {
                        result = handleQRRefund(serviceRequest);
                        return result;
                    }
                    case 43: {
                        result = handleQRScan(serviceRequest);
                        return result;
                    }
                    case 44: {
                        // A retry count of two means the resource request is tried up to three
                        // times, and only the third failure is passed on to the caller.
                        result = handleGetResourceWithRetry(serviceRequest, 2);
                        return result;
                    }
                    case 45: {
                        result = handleSettlementReceipt(serviceRequest);
                        return result;
                    }
                    case 46: {
                        result = handleLogon(serviceRequest);
                        return result;
                    }
                    case 47: {
                        result = handleCouponValidate(serviceRequest);
                        return result;
                    }
                    case 48: {
                        result = handleCouponRelease(serviceRequest);
                        return result;
                    }
                    case 49: {
                        result = handleCouponUpdate(serviceRequest);
                        return result;
                    }
                    case 50: {
                        result = handleCashCoupon(serviceRequest);
                        return result;
                    }
                    case 51: {
                        result = handleSendForm(serviceRequest);
                        return result;
                    }
                    case 52: {
                        result = handleKeepAlive(serviceRequest);
                        return result;
                    }
                    case 53: {
                        result = handleDiagnostic(serviceRequest);
                        return result;
                    }
                    case 54: {
                        result = handleErrorLog(serviceRequest);
                        return result;
                    }
                    case 55: {
                        result = handleRequestOTP(serviceRequest);
                        return result;
                    }
                    case 56: {
                        result = handleValidateOTP(serviceRequest);
                        return result;
                    }
                    case 57: {
                        result = handleEventLog(serviceRequest);
                        return result;
                    }
                }
                // Reached only when no case returned, which happens only for index -1. The caller
                // then gets an application-type error carrying the invalid-payload code.
                AppConfig.getLogger().error("prepareService ==== ServiceType not implemented!");
                throw new ReaderException("SSMobileMPOSCore", ErrorType.SSErrorTypeApplication, String.valueOf(ErrorCodes.codeInvalidPayload), null, null, null, null);
            } catch (ReaderException readerException) {
                throw readerException;
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Sends the logout request without any init step. The reply must be a LogoutModelDAO, and its
     * hash is checked unless hash checking is disabled. The reply object from the server is
     * returned unchanged.
     */
    public final Object handleLogout(ServiceRequest serviceRequest) throws ReaderException {
        LogoutModelDAO logoutModelDAO = (LogoutModelDAO) serviceRequest.getData();
        try {
            ReaderException readerException;
            Object response = processServiceRequest(serviceRequest.getServiceType(), logoutModelDAO, serviceRequest);
            if (!(response instanceof LogoutModelDAO)) {
                throw createInvalidResponseError("doLogout");
            }
            // verifyResponseHash returns an error rather than throwing it. A non-null result is
            // thrown here, so a reply whose hash does not match never reaches the caller. The same
            // pattern recurs in the hash-checked handlers below.
            if (!AppConfig.getSettings().isHashCheckDisabled()) {
                readerException = CoreUtil.getInstance().verifyResponseHash(response, ((LogoutModelDAO) response).getMD5Hash());
                if (readerException != null) throw readerException;
                return response;
            }
            readerException = null;
            if (readerException != null) throw readerException;
            return response;
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * Runs the inherited processServiceInit on the request data, then sends the token-validate
     * request. It returns the reply only when it is an OrpaTokenValidateDAO. No hash check is
     * done.
     */
    public final Object handleOrpaTokenValidate(ServiceRequest serviceRequest) throws ReaderException {
        OrpaTokenValidateDAO orpaTokenValidateDAO = (OrpaTokenValidateDAO) serviceRequest.getData();
        try {
            Object result;
            processServiceInit(serviceRequest.getData(), serviceRequest);
            Object response = processServiceRequest(serviceRequest.getServiceType(), orpaTokenValidateDAO, serviceRequest);
            if (response instanceof OrpaTokenValidateDAO) {
                result = response;
                return result;
            }
            throw createInvalidResponseError("doOrpaTokenValidate");
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * Serves both QR inquiry and QR pre-inquiry. It sends the request as is and accepts only a
     * QRInquiryDAO reply. Pending-transaction state is left untouched.
     */
    public final Object handleQRInquiry(ServiceRequest serviceRequest) throws ReaderException {
        QRInquiryDAO qrInquiryDAO = (QRInquiryDAO) serviceRequest.getData();
        try {
            Object result;
            Object response = processServiceRequest(serviceRequest.getServiceType(), qrInquiryDAO, serviceRequest);
            if (response instanceof QRInquiryDAO) {
                result = response;
                return result;
            }
            throw createInvalidResponseError("doQRInquiry");
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * QR refund with reversal bookkeeping. The refund transaction id is recorded for refund
     * reversal before the request, and on a correctly typed reply all pending transactions are
     * removed.
     */
    public final Object handleQRRefund(ServiceRequest serviceRequest) throws ReaderException {
        QRRefundDAO qrRefundDAO = (QRRefundDAO) serviceRequest.getData();
        try {
            // The request's refund-reversal id is cleared only when validateSession returns an
            // error and that id is non-empty and equal to the refund transaction id. Example: both
            // ids "R1" with a session error gives a null reversal id. The request proceeds in
            // either case.
            if (validateSession() != null && qrRefundDAO.getRefundReversalTrxID() != null && qrRefundDAO.getRefundReversalTrxID().length() > 0 && qrRefundDAO.getRefundReversalTrxID().equals(qrRefundDAO.getRefundTrxID())) {
                qrRefundDAO.setRefundReversalTrxID(null);
            }
            // Recorded before the server call, so the transaction is already listed for refund
            // reversal if the call throws.
            CoreUtil.getInstance().addTransactionIntoRefundReversal(qrRefundDAO.getRefundTrxID());
            Object response = processServiceRequest(serviceRequest.getServiceType(), qrRefundDAO, serviceRequest);
            if (!(response instanceof QRRefundDAO)) {
                throw createInvalidResponseError("doQRRefund");
            }
            // Reached only with a response of the right type. On a failed or mistyped response
            // this method does not clear the pending transactions.
            CoreUtil.getInstance().removeAllPendingTransactions();
            return response;
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * Serves both QR scan and merchant-scan instant rebate, with the same reversal steps as
     * handleQRRefund. The reversal id is cleared under the same session-error condition, and the
     * refund id is recorded before the request. Pending transactions are removed only after a
     * QRScanDAO reply.
     */
    public final Object handleQRScan(ServiceRequest serviceRequest) throws ReaderException {
        QRScanDAO qrScanDAO = (QRScanDAO) serviceRequest.getData();
        try {
            Object result;
            if (validateSession() != null && qrScanDAO.getRefundReversalTrxID() != null && qrScanDAO.getRefundReversalTrxID().length() > 0 && qrScanDAO.getRefundReversalTrxID().equals(qrScanDAO.getRefundTrxID())) {
                qrScanDAO.setRefundReversalTrxID(null);
            }
            CoreUtil.getInstance().addTransactionIntoRefundReversal(qrScanDAO.getRefundTrxID());
            Object response = processServiceRequest(serviceRequest.getServiceType(), qrScanDAO, serviceRequest);
            if (response instanceof QRScanDAO) {
                CoreUtil.getInstance().removeAllPendingTransactions();
                result = response;
                return result;
            }
            throw createInvalidResponseError("doQRScan");
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * Serves QR start and customer-scan instant rebate. It is a plain send followed by a check
     * that the reply is a QRStartDAO.
     */
    public final Object handleQRStart(ServiceRequest serviceRequest) throws ReaderException {
        QRStartDAO qrStartDAO = (QRStartDAO) serviceRequest.getData();
        try {
            Object result;
            Object response = processServiceRequest(serviceRequest.getServiceType(), qrStartDAO, serviceRequest);
            if (response instanceof QRStartDAO) {
                result = response;
                return result;
            }
            throw createInvalidResponseError("doQRStart");
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * Before the completion request, the transaction id goes into the refund-reversal list for
     * refunds and the sales-reversal list otherwise. This recording sits outside the try, so it
     * happens even if the request then fails. A correctly typed reply is returned without removing
     * pending transactions.
     */
    public final Object handleQuickChipCompletion(ServiceRequest serviceRequest) throws ReaderException {
        QuickChipCompletionDAO quickChipCompletionDAO = (QuickChipCompletionDAO) serviceRequest.getData();
        if (quickChipCompletionDAO.isRefund()) {
            CoreUtil.getInstance().addTransactionIntoRefundReversal(quickChipCompletionDAO.getTransactionID());
        } else {
            CoreUtil.getInstance().addTransactionIntoReversal(quickChipCompletionDAO.getTransactionID());
        }
        try {
            Object response = processServiceRequest(serviceRequest.getServiceType(), quickChipCompletionDAO, serviceRequest);
            if (!(response instanceof QuickChipCompletionDAO)) {
                throw createInvalidResponseError("doQuickChipCompletion");
            }
            return response;
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * Uploads failed transactions for the current user, whatever the method name suggests. A clean
     * reply clears pending transactions and cancels an active retry timer, and then null is
     * returned. A reply of the right class with a bad hash is returned as the error rather than
     * thrown. A wrongly typed reply or a failed request is thrown, unchecked, through sneakyThrow.
     */
    @Override
    public ReaderException createSessionException(boolean asyncProcess) {
        try {
            ReaderException readerException;
            UploadFailTrxDAO uploadFailTrxDAO = new UploadFailTrxDAO();
            // The user id is lower-cased before sending. A null user id from UserSession makes
            // this line throw NullPointerException, which leaves through the outer catch.
            uploadFailTrxDAO.setUserID(UserSession.getInstance().getUserId().toLowerCase());
            uploadFailTrxDAO.setSsoToken(UserSession.getInstance().getAcceptanceRef());
            uploadFailTrxDAO.setAsyncProcess(asyncProcess);
            try {
                // The upload goes through the online instance, not this handler, with
                // currentRequest as context.
                Object response = CoreServiceTask.getOnlineInstance().processServiceRequest(CoreServiceType.CoreServiceTypeUploadFailedTransaction, uploadFailTrxDAO, this.currentRequest);
                if (response instanceof UploadFailTrxDAO) {
                    if (!AppConfig.getSettings().isHashCheckDisabled()) {
                        readerException = CoreUtil.getInstance().verifyResponseHash(response, ((UploadFailTrxDAO) response).getMD5Hash());
                    } else {
                        readerException = null;
                    }
                    // Clean reply: pending transactions are dropped, and a retry is cancelled only
                    // when timerActive is set. The value returned here is null.
                    if (readerException == null) {
                        CoreUtil.getInstance().removeAllPendingTransactions();
                        if (!this.timerActive) return readerException;
                        this.cancelUploadFailedRetry();
                        return readerException;
                    }
                    // A hash mismatch is handed back to the caller rather than thrown. The debug
                    // line is written only when debug logging is enabled.
                    if (!AppConfig.getLogger().isDebugEnabled()) return readerException;
                    AppConfig.getLogger().debug("Error occurred during upload failed transaction service");
                    return readerException;
                }
                throw this.createInvalidResponseError("processUploadFailedTransaction");
            } catch (ReaderException uploadError) {
                throw uploadError;
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Registration runs processServiceInit first, then sends the RegistrationDAO. The reply must
     * be a RegistrationDAO, and it is not hash-checked.
     */
    public final Object handleRegistration(ServiceRequest serviceRequest) throws ReaderException {
        RegistrationDAO registrationDAO = (RegistrationDAO) serviceRequest.getData();
        try {
            Object result;
            processServiceInit(serviceRequest.getData(), serviceRequest);
            Object response = processServiceRequest(serviceRequest.getServiceType(), registrationDAO, serviceRequest);
            if (response instanceof RegistrationDAO) {
                result = response;
                return result;
            }
            throw createInvalidResponseError("doRegistration");
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * Activation-code request without init or hash check. Only the reply's class is verified.
     */
    public final Object handleRequestActivationCode(ServiceRequest serviceRequest) throws ReaderException {
        LoginModelDAO loginModelDAO = (LoginModelDAO) serviceRequest.getData();
        try {
            Object response = processServiceRequest(serviceRequest.getServiceType(), loginModelDAO, serviceRequest);
            if (!(response instanceof LoginModelDAO)) {
                throw createInvalidResponseError("doRequestActivationCode");
            }
            return response;
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * OTP request: a plain send followed by a check that the reply is an OTPDAO. handleValidateOTP
     * follows the same shape.
     */
    public final Object handleRequestOTP(ServiceRequest serviceRequest) throws ReaderException {
        OTPDAO otpDAO = (OTPDAO) serviceRequest.getData();
        try {
            Object response = processServiceRequest(serviceRequest.getServiceType(), otpDAO, serviceRequest);
            if (!(response instanceof OTPDAO)) {
                throw createInvalidResponseError("doRequestOTP");
            }
            return response;
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * PIN reset runs processServiceInit before the request. The reply must be a ResetPINDAO, and
     * no hash check follows.
     */
    public final Object handleResetPIN(ServiceRequest serviceRequest) throws ReaderException {
        ResetPINDAO resetPINDAO = (ResetPINDAO) serviceRequest.getData();
        try {
            Object result;
            processServiceInit(serviceRequest.getData(), serviceRequest);
            Object response = processServiceRequest(serviceRequest.getServiceType(), resetPINDAO, serviceRequest);
            if (response instanceof ResetPINDAO) {
                result = response;
                return result;
            }
            throw createInvalidResponseError("doResetPIN");
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * SSO-token login: init, request, type check and hash check in that order. The reply is
     * returned only when every step passes.
     */
    public final Object handleSSOTokenLogin(ServiceRequest serviceRequest) throws ReaderException {
        LoginModelDAO loginModelDAO = (LoginModelDAO) serviceRequest.getData();
        loginModelDAO.setUserID(loginModelDAO.getUserID());
        loginModelDAO.setSsoToken(loginModelDAO.getSsoToken());
        try {
            Object result;
            ReaderException readerException;
            processServiceInit(serviceRequest.getData(), serviceRequest);
            Object response = processServiceRequest(serviceRequest.getServiceType(), loginModelDAO, serviceRequest);
            if (!(response instanceof LoginModelDAO)) {
                throw this.createInvalidResponseError("doSSOTokenLogin");
            }
            if (!AppConfig.getSettings().isHashCheckDisabled()) {
                readerException = CoreUtil.getInstance().verifyResponseHash(response, ((LoginModelDAO) response).getMD5Hash());
            } else {
                readerException = null;
            }
            if (readerException != null) throw readerException;
            result = response;
            return result;
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * Form upload on the coupon server. Its flag handling matches the coupon handlers:
     * processServiceCouponInit runs only while couponFlowStarted is false, and a correctly typed
     * reply sets the flag.
     */
    public final Object handleSendForm(ServiceRequest serviceRequest) throws ReaderException {
        SendFormServiceDAO sendFormServiceDAO = (SendFormServiceDAO) serviceRequest.getData();
        try {
            Object result;
            // With the flag already set, the coupon init is skipped and the request is sent
            // directly.
            if (this.couponFlowStarted) {
                Object response = processServiceRequest(serviceRequest.getServiceType(), sendFormServiceDAO, serviceRequest);
                if (response instanceof SendFormServiceDAO) {
                    this.couponFlowStarted = true;
                    result = response;
                    return result;
                }
                throw createInvalidResponseError("doSendForm");
            }
            // First coupon-server call since the flag was cleared. If this init or the request
            // fails, the flag stays false, so the next call runs the init again.
            processServiceCouponInit(serviceRequest.getData(), serviceRequest);
            Object response = processServiceRequest(serviceRequest.getServiceType(), sendFormServiceDAO, serviceRequest);
            if (response instanceof SendFormServiceDAO) {
                this.couponFlowStarted = true;
                result = response;
                return result;
            }
            throw createInvalidResponseError("doSendForm");
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * Receipt sending is hash-checked. Pending transactions are removed only after the hash
     * passes, so a mismatch leaves them in place.
     */
    public final Object handleSendReceipt(ServiceRequest serviceRequest) throws ReaderException {
        SendReceiptDAO sendReceiptDAO = (SendReceiptDAO) serviceRequest.getData();
        try {
            Object result;
            ReaderException readerException;
            Object response = processServiceRequest(serviceRequest.getServiceType(), sendReceiptDAO, serviceRequest);
            if (!(response instanceof SendReceiptDAO)) {
                throw createInvalidResponseError("doSendReceipt");
            }
            if (!AppConfig.getSettings().isHashCheckDisabled()) {
                readerException = CoreUtil.getInstance().verifyResponseHash(response, ((SendReceiptDAO) response).getMD5Hash());
            } else {
                readerException = null;
            }
            if (readerException != null) throw readerException;
            CoreUtil.getInstance().removeAllPendingTransactions();
            result = response;
            return result;
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * Today's sales query: a plain send plus a check that the reply is a TodaySalesModelDAO.
     */
    public final Object handleTodaySales(ServiceRequest serviceRequest) throws ReaderException {
        TodaySalesModelDAO todaySalesModelDAO = (TodaySalesModelDAO) serviceRequest.getData();
        try {
            Object result;
            Object response = processServiceRequest(serviceRequest.getServiceType(), todaySalesModelDAO, serviceRequest);
            if (response instanceof TodaySalesModelDAO) {
                result = response;
                return result;
            }
            throw createInvalidResponseError("doTodaySales");
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * Pending transactions are removed before the session check. A session error is thrown only
     * after that removal has happened. No server request is sent, and the caller gets back its own
     * request data.
     */
    public final Object handleCancelPayment(ServiceRequest serviceRequest) throws ReaderException {
        CoreUtil.getInstance().removeAllPendingTransactions();
        ReaderException readerException = this.validateSession();
        if (readerException != null) throw readerException;
        return serviceRequest.getData();
    }

    /**
     * Signature upload: a plain send plus a check that the reply is an UploadSignatureDAO.
     */
    public final Object handleUploadSignature(ServiceRequest serviceRequest) throws ReaderException {
        UploadSignatureDAO uploadSignatureDAO = (UploadSignatureDAO) serviceRequest.getData();
        try {
            Object result;
            Object response = processServiceRequest(serviceRequest.getServiceType(), uploadSignatureDAO, serviceRequest);
            if (response instanceof UploadSignatureDAO) {
                result = response;
                return result;
            }
            throw createInvalidResponseError("doUploadSignature");
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * Cash-coupon request with the shared coupon-session handling: coupon init only while
     * couponFlowStarted is false, and the flag is set after a CashCouponServiceDAO reply.
     */
    public final Object handleCashCoupon(ServiceRequest serviceRequest) throws ReaderException {
        CashCouponServiceDAO cashCouponServiceDAO = (CashCouponServiceDAO) serviceRequest.getData();
        try {
            Object result;
            if (this.couponFlowStarted) {
                Object response = processServiceRequest(serviceRequest.getServiceType(), cashCouponServiceDAO, serviceRequest);
                if (response instanceof CashCouponServiceDAO) {
                    this.couponFlowStarted = true;
                    result = response;
                    return result;
                }
                throw createInvalidResponseError("doCashCoupon");
            }
            processServiceCouponInit(serviceRequest.getData(), serviceRequest);
            Object response = processServiceRequest(serviceRequest.getServiceType(), cashCouponServiceDAO, serviceRequest);
            if (response instanceof CashCouponServiceDAO) {
                this.couponFlowStarted = true;
                result = response;
                return result;
            }
            throw createInvalidResponseError("doCashCoupon");
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * OTP validation: a plain send plus a check that the reply is an OTPDAO.
     */
    public final Object handleValidateOTP(ServiceRequest serviceRequest) throws ReaderException {
        OTPDAO otpDAO = (OTPDAO) serviceRequest.getData();
        try {
            Object response = processServiceRequest(serviceRequest.getServiceType(), otpDAO, serviceRequest);
            if (!(response instanceof OTPDAO)) {
                throw createInvalidResponseError("doValidateOTP");
            }
            return response;
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * Confirms a chip payment or refund. Before sending, it resets the retry counter and drops a
     * reversal id that equals the transaction request id. After a correctly typed, hash-clean
     * reply, it records the reply's reversal id, removes pending transactions and sets
     * PaymentState to retry. On any failure these post-reply steps are skipped.
     */
    public final Object handleConfirmPayment(ServiceRequest serviceRequest) throws ReaderException {
        ConfirmPaymentDAO confirmPaymentDAO = (ConfirmPaymentDAO) serviceRequest.getData();
        // Reset outside the try, so it happens even when the confirmation request later fails.
        RetryCounter.getInstance().reset();
        boolean refund = confirmPaymentDAO.isRefund();
        if (refund) {
            // Only the reversal id matching the payment kind is examined. Example: for a refund
            // with refund-reversal id "T7" equal to request id "T7", that id is set to null before
            // sending, and the sales-reversal id is not looked at.
            if (confirmPaymentDAO.getRefundReversalTrxID() != null && confirmPaymentDAO.getRefundReversalTrxID().length() > 0 && confirmPaymentDAO.getRefundReversalTrxID().equals(confirmPaymentDAO.getTransactionRequestID())) {
                confirmPaymentDAO.setRefundReversalTrxID(null);
            }
        } else if (confirmPaymentDAO.getSalesReversalTrxID() != null && confirmPaymentDAO.getSalesReversalTrxID().length() > 0 && confirmPaymentDAO.getSalesReversalTrxID().equals(confirmPaymentDAO.getTransactionRequestID())) {
            confirmPaymentDAO.setSalesReversalTrxID(null);
        }
        try {
            ReaderException readerException;
            Object response = processServiceRequest(serviceRequest.getServiceType(), confirmPaymentDAO, serviceRequest);
            if (!(response instanceof ConfirmPaymentDAO)) {
                throw createInvalidResponseError("doConfirmPayment");
            }
            if (!AppConfig.getSettings().isHashCheckDisabled()) {
                readerException = CoreUtil.getInstance().verifyResponseHash(response, ((ConfirmPaymentDAO) response).getMD5Hash());
            } else {
                readerException = null;
            }
            if (readerException != null) throw readerException;
            // The reversal id comes from the server's reply, not from the request, and goes into
            // the refund or sales reversal list according to the refund flag read before sending.
            if (refund) {
                CoreUtil.getInstance().addTransactionIntoRefundReversal(((ConfirmPaymentDAO) response).getRefundReversalTrxID());
            } else {
                CoreUtil.getInstance().addTransactionIntoReversal(((ConfirmPaymentDAO) response).getSalesReversalTrxID());
            }
            CoreUtil.getInstance().removeAllPendingTransactions();
            // Set only after the recording and removal steps succeed.
            PaymentState.getInstance().setShouldRetry(true);
            return response;
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * Version-two activation check: init, request and a LoginModelDAO type check, with no hash
     * check.
     */
    public final Object handleVerifyActivationV2(ServiceRequest serviceRequest) throws ReaderException {
        LoginModelDAO loginModelDAO = (LoginModelDAO) serviceRequest.getData();
        try {
            Object result;
            processServiceInit(serviceRequest.getData(), serviceRequest);
            Object response = processServiceRequest(serviceRequest.getServiceType(), loginModelDAO, serviceRequest);
            if (response instanceof LoginModelDAO) {
                result = response;
                return result;
            }
            throw createInvalidResponseError("doVerifyActivationV2");
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * Confirms a void or void-refund. A session error ends the call before any request, after
     * clearing matching reversal ids on the request. Otherwise the transaction id is recorded for
     * the matching void reversal, the request is sent, and pending transactions are removed after
     * a hash-clean reply. The catch covers errors thrown inside this try too, so invalid-response
     * and hash errors also go through the code check below.
     */
    public final Object handleConfirmVoidPayment(ServiceRequest serviceRequest) throws ReaderException {
        VoidPaymentModelDAO voidPaymentModelDAO = (VoidPaymentModelDAO) serviceRequest.getData();
        try {
            // The reversal ids are cleared only on this error path. Example: void-reversal id "V3"
            // equal to transaction id "V3" becomes null, and then the session error is thrown.
            ReaderException serviceError = this.validateSession();
            if (serviceError != null) {
                if (voidPaymentModelDAO.getVoidReversalTrxID() != null && voidPaymentModelDAO.getVoidReversalTrxID().length() > 0 && voidPaymentModelDAO.getVoidReversalTrxID().equals(voidPaymentModelDAO.getTransactionID())) {
                    voidPaymentModelDAO.setVoidReversalTrxID(null);
                }
                if (voidPaymentModelDAO.getVoidRefundReversalTrxID() != null && voidPaymentModelDAO.getVoidRefundReversalTrxID().length() > 0 && voidPaymentModelDAO.getVoidRefundReversalTrxID().equals(voidPaymentModelDAO.getTransactionID())) {
                    voidPaymentModelDAO.setVoidRefundReversalTrxID(null);
                }
                throw serviceError;
            }
            // Recorded before the request, so the void reversal entry exists even if the server
            // call fails.
            if (voidPaymentModelDAO.getIsRefund()) {
                CoreUtil.getInstance().addTransactionIntoVoidRefundReversal(voidPaymentModelDAO.getTransactionID());
            } else {
                CoreUtil.getInstance().addTransactionIntoVoidReversal(voidPaymentModelDAO.getTransactionID());
            }
            Object response = processServiceRequest(serviceRequest.getServiceType(), voidPaymentModelDAO, serviceRequest);
            if (!(response instanceof VoidPaymentModelDAO)) {
                throw createInvalidResponseError("doConfirmVoid");
            }
            if (!AppConfig.getSettings().isHashCheckDisabled()) {
                serviceError = CoreUtil.getInstance().verifyResponseHash(response, ((VoidPaymentModelDAO) response).getMD5Hash());
            } else {
                serviceError = null;
            }
            if (serviceError != null) throw serviceError;
            CoreUtil.getInstance().removeAllPendingTransactions();
            return response;
        } catch (ReaderException readerException) {
            // for these server error codes the pending void state is reset as well
            if (readerException.getPrimaryInfo().equals(String.valueOf(14017)) || readerException.getPrimaryInfo().equals(String.valueOf(8108))) {
                CoreUtil.getInstance().removeAllPendingTransactions();
            }
            throw readerException;
        }
    }

    /**
     * Builds, but does not throw, the invalid-payload application error used by every handler
     * here. The detail text concatenates the CoreServiceTask Class object, whose string form
     * begins with "class " and the fully qualified name, directly with the service name. Example:
     * "doLogout" gives that class text followed by "doLogout error thrown: Invalid response
     * object".
     */
    public final ReaderException createInvalidResponseError(String serviceName) {
        return new ReaderException("SSMobileMPOSCore", ErrorType.SSErrorTypeApplication, String.valueOf(ErrorCodes.codeInvalidPayload), null, CoreServiceTask.class + serviceName + " error thrown: Invalid response object", null, null);
    }

    /**
     * Coupon release with the shared flag handling: coupon init only while couponFlowStarted is
     * false, and the flag is set after a CouponReleaseServiceDAO reply.
     */
    public final Object handleCouponRelease(ServiceRequest serviceRequest) throws ReaderException {
        CouponReleaseServiceDAO couponReleaseServiceDAO = (CouponReleaseServiceDAO) serviceRequest.getData();
        try {
            Object result;
            if (this.couponFlowStarted) {
                Object response = processServiceRequest(serviceRequest.getServiceType(), couponReleaseServiceDAO, serviceRequest);
                if (response instanceof CouponReleaseServiceDAO) {
                    this.couponFlowStarted = true;
                    result = response;
                    return result;
                }
                throw createInvalidResponseError("doCouponRelease");
            }
            processServiceCouponInit(serviceRequest.getData(), serviceRequest);
            Object response = processServiceRequest(serviceRequest.getServiceType(), couponReleaseServiceDAO, serviceRequest);
            if (response instanceof CouponReleaseServiceDAO) {
                this.couponFlowStarted = true;
                result = response;
                return result;
            }
            throw createInvalidResponseError("doCouponRelease");
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * Coupon update with the same coupon-session steps, accepting only a CouponUpdateServiceDAO
     * reply.
     */
    public final Object handleCouponUpdate(ServiceRequest serviceRequest) throws ReaderException {
        CouponUpdateServiceDAO couponUpdateServiceDAO = (CouponUpdateServiceDAO) serviceRequest.getData();
        try {
            Object result;
            if (this.couponFlowStarted) {
                Object response = processServiceRequest(serviceRequest.getServiceType(), couponUpdateServiceDAO, serviceRequest);
                if (response instanceof CouponUpdateServiceDAO) {
                    this.couponFlowStarted = true;
                    result = response;
                    return result;
                }
                throw createInvalidResponseError("doCouponUpdate");
            }
            processServiceCouponInit(serviceRequest.getData(), serviceRequest);
            Object response = processServiceRequest(serviceRequest.getServiceType(), couponUpdateServiceDAO, serviceRequest);
            if (response instanceof CouponUpdateServiceDAO) {
                this.couponFlowStarted = true;
                result = response;
                return result;
            }
            throw createInvalidResponseError("doCouponUpdate");
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * Puts a captured event list back into the session unless it is too large. Any ReaderException
     * raised inside is logged, not passed on.
     */
    public final void applyEventLogLimit(ArrayList<EventDAO> events) {
        try {
            // keeps the catch below legal; ReaderException may be thrown without being declared
            if (false) {
                throw (ReaderException) null;
            }
            // More than twenty events discards the whole list, not just the excess. Exactly twenty
            // is kept. A null list logs size 0 and is stored as null.
            if (events != null && events.size() > 20) {
                AppConfig.getLogger().debug("event log size exceed limit : " + events.size());
                UserSession.getInstance().setEvents(new ArrayList<>());
            } else {
                AppConfig.getLogger().debug("event log size below limit : " + (events != null ? events.size() : 0));
                UserSession.getInstance().setEvents(events);
            }
        } catch (ReaderException readerException) {
            AppConfig.getLogger().error(readerException.getLocalizedMessage());
        }
    }

    /**
     * Coupon validation with the shared coupon-session handling, accepting only a
     * CouponValidateServiceDAO reply.
     */
    public final Object handleCouponValidate(ServiceRequest serviceRequest) throws ReaderException {
        CouponValidateServiceDAO couponValidateServiceDAO = (CouponValidateServiceDAO) serviceRequest.getData();
        try {
            Object result;
            if (this.couponFlowStarted) {
                Object response = processServiceRequest(serviceRequest.getServiceType(), couponValidateServiceDAO, serviceRequest);
                if (response instanceof CouponValidateServiceDAO) {
                    this.couponFlowStarted = true;
                    result = response;
                    return result;
                }
                throw createInvalidResponseError("doCouponValidate");
            }
            processServiceCouponInit(serviceRequest.getData(), serviceRequest);
            Object response = processServiceRequest(serviceRequest.getServiceType(), couponValidateServiceDAO, serviceRequest);
            if (response instanceof CouponValidateServiceDAO) {
                this.couponFlowStarted = true;
                result = response;
                return result;
            }
            throw createInvalidResponseError("doCouponValidate");
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * Sends the stored TC transaction id to the server through the online instance. Every return
     * statement yields null, and every ReaderException, whether from the request, from a wrong
     * reply class or from the hash, is logged and dropped. Exceptions of other types still
     * propagate. Despite the name, the request runs on the caller's thread.
     */
    public final ReaderException processTCUploadAsync() {
        String tcTrxId = SessionManager.getInstance().getTcTrxId();
        // A null or empty stored id means there is nothing to upload, so no request is built.
        if (tcTrxId == null) return null;
        if (tcTrxId.length() <= 0) return null;
        TCUploadDAO tcUploadDAO = new TCUploadDAO();
        tcUploadDAO.setUserID(SessionManager.getInstance().getUserId().toLowerCase());
        tcUploadDAO.setSsoToken(UserSession.getInstance().getAcceptanceRef());
        tcUploadDAO.setTransactionRequestID(tcTrxId);
        try {
            ReaderException readerException;
            Object response = CoreServiceTask.getOnlineInstance().processServiceRequest(CoreServiceType.CoreServiceTypeTCUpload, tcUploadDAO, this.currentRequest);
            if (!(response instanceof TCUploadDAO)) {
                throw this.createInvalidResponseError("processTCUploadAsync");
            }
            // Runs after the type check but before the hash check, so the TC entry is removed even
            // when the hash then fails.
            CoreUtil.getInstance().removeTransactionFromTCUpload();
            if (!AppConfig.getSettings().isHashCheckDisabled()) {
                readerException = CoreUtil.getInstance().verifyResponseHash(response, ((TCUploadDAO) response).getMD5Hash());
            } else {
                readerException = null;
            }
            // A clean hash also clears all pending transactions. A bad hash skips that step and
            // only logs.
            if (readerException == null) {
                CoreUtil.getInstance().removeAllPendingTransactions();
                return readerException;
            }
            // The error is discarded either way. Debug logging only decides whether it is
            // recorded.
            if (!AppConfig.getLogger().isDebugEnabled()) return null;
            AppConfig.getLogger().debug("Error occurred during upload transaction service");
            AppConfig.getLogger().debug("Error! but don't do anything, TC is send and forget, resetting error...");
            return null;
        } catch (ReaderException readerException) {
            AppConfig.getLogger().debug("Error captured! but don't do anything, TC is send and forget");
            return null;
        }
    }

    /**
     * Credit settlement checks the session through the online instance before sending, then does
     * type and hash checks. Pending transactions are removed only after the hash passes.
     */
    public final Object handleCreditSettlement(ServiceRequest serviceRequest) throws ReaderException {
        CreditSettlementDAO creditSettlementDAO = (CreditSettlementDAO) serviceRequest.getData();
        try {
            ReaderException serviceError = CoreServiceTask.getOnlineInstance().validateSession();
            if (serviceError != null) {
                throw serviceError;
            }
            Object response = this.processServiceRequest(serviceRequest.getServiceType(), creditSettlementDAO, serviceRequest);
            if (!(response instanceof CreditSettlementDAO)) {
                throw this.createInvalidResponseError("doCreditSettlement");
            }
            if (!AppConfig.getSettings().isHashCheckDisabled()) {
                serviceError = CoreUtil.getInstance().verifyResponseHash(response, ((CreditSettlementDAO) response).getMD5Hash());
            } else {
                serviceError = null;
            }
            if (serviceError == null) {
                CoreUtil.getInstance().removeAllPendingTransactions();
                return response;
            }
            throw serviceError;
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * Stops the retry timer and resets the flag. Because the timer field is left null afterwards,
     * a later retry needs a new Timer. When either timer or timerTask is null, only timerActive is
     * cleared.
     */
    public final void cancelUploadFailedRetry() {
        if (this.timer != null && this.timerTask != null) {
            this.timer.cancel();
            this.timer.purge();
            this.timer = null;
            this.timerTask = null;
        }
        this.timerActive = false;
    }

    /**
     * Diagnostic upload: a plain send plus a check that the reply is a DiagnosticDAO.
     */
    public final Object handleDiagnostic(ServiceRequest serviceRequest) throws ReaderException {
        DiagnosticDAO diagnosticDAO = (DiagnosticDAO) serviceRequest.getData();
        try {
            Object result;
            Object response = processServiceRequest(serviceRequest.getServiceType(), diagnosticDAO, serviceRequest);
            if (response instanceof DiagnosticDAO) {
                result = response;
                return result;
            }
            throw createInvalidResponseError("doDiagnostic");
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * Saves the user id and SSO token as one string joined by a pipe. Example: user "u1" and token
     * "t9" are stored as "u1|t9". A null part is concatenated as the text "null".
     */
    public final void storeSSOToken(GetSSOTokenModelDAO getSSOTokenModelDAO) {
        String ssoEntry = getSSOTokenModelDAO.getUserID() + "|" + getSSOTokenModelDAO.getSsoToken();
        UserSession.getInstance().saveSsoEntry(ssoEntry);
        AppConfig.getLogger().debug("SSO Token stored");
    }

    /**
     * Uploads the session's error log and clears it. If anything fails, the errors are put back,
     * so a failed upload does not lose them.
     */
    public final Object handleErrorLog(ServiceRequest serviceRequest) throws ReaderException {
        ErrorLogDAO errorLogDAO = (ErrorLogDAO) serviceRequest.getData();
        ArrayList<ErrorDAO> errors = (ArrayList<ErrorDAO>) UserSession.getInstance().getErrors();
        try {
            Object response = this.processServiceRequest(serviceRequest.getServiceType(), errorLogDAO, serviceRequest);
            // Re-read after the call, so the list restored on a wrong reply class is the current
            // one. When the request itself throws, the snapshot taken before the call is restored
            // instead.
            errors = (ArrayList<ErrorDAO>) UserSession.getInstance().getErrors();
            UserSession.getInstance().setErrors(new ArrayList<>());
            if (response instanceof ErrorLogDAO) {
                return response;
            }
            throw this.createInvalidResponseError("doErrorLog");
        } catch (ReaderException readerException) {
            // Runs for both request failures and the invalid-response error thrown above.
            UserSession.getInstance().setErrors(errors);
            throw readerException;
        }
    }

    /**
     * Fills shop name and walk-in merchant and terminal ids from the session, snapshots the
     * current events, and schedules the upload through MainThreadRunner. It returns the request
     * DAO at once. The caller gets its own object back, not a server reply, and never sees the
     * upload's errors.
     */
    public final Object handleEventLog(ServiceRequest serviceRequest) {
        EventLogDAO eventLogDAO = (EventLogDAO) serviceRequest.getData();
        eventLogDAO.setShopName(UserSession.getInstance().getShopName());
        eventLogDAO.setWalkInMid(UserSession.getInstance().getMerchantId());
        eventLogDAO.setWalkInTid(UserSession.getInstance().getStoredTerminalId());
        // The snapshot is taken before scheduling, and runEventLog uses it to restore events after
        // a failure.
        AtomicReference<ArrayList<EventDAO>> eventsRef = new AtomicReference<ArrayList<EventDAO>>();
        eventsRef.set((ArrayList<EventDAO>) UserSession.getInstance().getEvents());
        MainThreadRunner.execute(() -> this.runEventLog(serviceRequest, eventLogDAO, eventsRef));
        return eventLogDAO;
    }

    /**
     * Only checks the session. No request is sent, and the request data is returned unchanged when
     * the session is valid.
     */
    public final Object handleFailPaymentCheck(ServiceRequest serviceRequest) throws ReaderException {
        ReaderException readerException = this.validateSession();
        if (readerException != null) throw readerException;
        return serviceRequest.getData();
    }

    /**
     * Records the transaction for TC upload and then runs the upload directly.
     * processTCUploadAsync returns null on every path, so this method returns the request data
     * unless that upload raises a non-ReaderException.
     */
    public final Object handleFinalisePayment(ServiceRequest serviceRequest) throws ReaderException {
        CoreUtil.getInstance().addTransactionIntoTCUpload();
        ReaderException readerException = this.processTCUploadAsync();
        if (readerException != null) throw readerException;
        return serviceRequest.getData();
    }

    /**
     * Credit-settlement info query. A correctly typed reply also clears all pending transactions.
     */
    public final Object handleGetCreditSettlementInfo(ServiceRequest serviceRequest) throws ReaderException {
        CreditSettlementInfoDAO creditSettlementInfoDAO = (CreditSettlementInfoDAO) serviceRequest.getData();
        try {
            Object result;
            Object response = processServiceRequest(serviceRequest.getServiceType(), creditSettlementInfoDAO, serviceRequest);
            if (response instanceof CreditSettlementInfoDAO) {
                CoreUtil.getInstance().removeAllPendingTransactions();
                result = response;
                return result;
            }
            throw createInvalidResponseError("doGetCreditSettlementInfo");
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * Full settlement info query. It uses the SettlementReceiptDAO both as request and as expected
     * reply class.
     */
    public final Object handleFullSettlementInfo(ServiceRequest serviceRequest) throws ReaderException {
        SettlementReceiptDAO settlementReceiptDAO = (SettlementReceiptDAO) serviceRequest.getData();
        try {
            Object result;
            Object response = processServiceRequest(serviceRequest.getServiceType(), settlementReceiptDAO, serviceRequest);
            if (response instanceof SettlementReceiptDAO) {
                result = response;
                return result;
            }
            throw createInvalidResponseError("doGetFullSettlementInfo");
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * Serves both settlement-receipt reprint and QR settlement info receipt, accepting a
     * SettlementReceiptDAO reply.
     */
    public final Object handleSettlementReceipt(ServiceRequest serviceRequest) throws ReaderException {
        SettlementReceiptDAO settlementReceiptDAO = (SettlementReceiptDAO) serviceRequest.getData();
        try {
            Object result;
            Object response = processServiceRequest(serviceRequest.getServiceType(), settlementReceiptDAO, serviceRequest);
            if (response instanceof SettlementReceiptDAO) {
                result = response;
                return result;
            }
            throw createInvalidResponseError("doGetLastSettlementReceipt");
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * Notification list: a plain send plus a check that the reply is a NotificationModelDAO.
     */
    public final Object handleGetNotificationList(ServiceRequest serviceRequest) throws ReaderException {
        NotificationModelDAO notificationModelDAO = (NotificationModelDAO) serviceRequest.getData();
        try {
            Object response = processServiceRequest(serviceRequest.getServiceType(), notificationModelDAO, serviceRequest);
            if (!(response instanceof NotificationModelDAO)) {
                throw createInvalidResponseError("doGetNotificationList");
            }
            return response;
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * Fetches an SSO token without a PIN. processServiceInit always runs here. The reply is type-
     * and hash-checked, and the token is stored with storeSSOToken. For third-party SSO
     * integration, the reply's developer and user ids are replaced with the values from the
     * request.
     */
    public final Object handleGetPinlessSSOToken(ServiceRequest serviceRequest) throws ReaderException {
        ReaderException hashError;
        GetSSOTokenModelDAO getSSOTokenModelDAO = (GetSSOTokenModelDAO) serviceRequest.getData();
        try {
            boolean sdk = getSSOTokenModelDAO.isSDK();
            String developerId = null;
            String userId = null;
            boolean ssoIntegration = false;
            // SSO integration depends only on the third-party request's type here. Unlike
            // handleGetSSOToken, no developer id is required.
            if (PaymentState.getInstance().getThirdPartyRequest() != null && PaymentState.getInstance().getThirdPartyRequest().getIntegrationType() == ThirdPartyEnum.IntegrationType.IntegrationTypeSSO) {
                ssoIntegration = true;
            }
            // Ids are captured for SDK requests too, but they are written back only in the
            // SSO-integration case below.
            if (ssoIntegration || sdk) {
                developerId = getSSOTokenModelDAO.getDeveloperID();
                userId = getSSOTokenModelDAO.getUserID();
            }
            this.processServiceInit(serviceRequest.getData(), serviceRequest);
            Object response = this.processServiceRequest(serviceRequest.getServiceType(), getSSOTokenModelDAO, serviceRequest);
            if (!(response instanceof GetSSOTokenModelDAO)) {
                throw this.createInvalidResponseError("doGetPinlessSSOToken");
            }
            if (!AppConfig.getSettings().isHashCheckDisabled()) {
                hashError = CoreUtil.getInstance().verifyResponseHash(response, ((GetSSOTokenModelDAO) response).getMD5Hash());
            } else {
                hashError = null;
            }
            if (hashError != null) {
                throw hashError;
            }
            // Overrides whatever ids the server returned, so the stored entry carries the caller's
            // developer and user ids.
            if (ssoIntegration) {
                ((GetSSOTokenModelDAO) response).setDeveloperID(developerId);
                ((GetSSOTokenModelDAO) response).setUserID(userId);
            }
            this.storeSSOToken((GetSSOTokenModelDAO) response);
            return response;
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * Sends a resource or image request, retrying recursively on ReaderException. Each failure
     * with retriesLeft above zero calls again with one fewer. Example: starting at 2, the calls
     * run with 2, 1 and 0, and the third failure is thrown. A reply is returned without any type
     * check.
     */
    public final Object handleGetResourceWithRetry(ServiceRequest serviceRequest, int retriesLeft) throws ReaderException {
        try {
            // keeps the catch below legal; the service call may throw ReaderException without declaring it
            if (false) {
                throw (ReaderException) null;
            }
            return this.processServiceRequest(serviceRequest.getServiceType(), serviceRequest.getData(), serviceRequest);
        } catch (ReaderException readerException) {
            // Zero or a negative count gives up, so a negative start makes one attempt only.
            if (retriesLeft <= 0) {
                throw readerException;
            }
            return this.handleGetResourceWithRetry(serviceRequest, retriesLeft - 1);
        }
    }

    /**
     * Fetches an SSO token. It runs processServiceInit only for SDK or SSO-integration requests,
     * then does type and hash checks before storing the token. SSO integration here also requires
     * a non-empty developer id on the request. In that case the reply's developer and user ids are
     * replaced with the request's values before storing.
     */
    public final Object handleGetSSOToken(ServiceRequest serviceRequest) throws ReaderException {
        ReaderException hashError;
        GetSSOTokenModelDAO getSSOTokenModelDAO = (GetSSOTokenModelDAO) serviceRequest.getData();
        try {
            boolean sdk = getSSOTokenModelDAO.isSDK();
            String developerId = null;
            String userId = null;
            boolean ssoIntegration = false;
            // Example: an empty developer id with an SSO third-party request leaves ssoIntegration
            // false. Init then runs only if the request is an SDK one.
            if (getSSOTokenModelDAO.getDeveloperID() != null && getSSOTokenModelDAO.getDeveloperID().length() > 0 && PaymentState.getInstance().getThirdPartyRequest() != null && PaymentState.getInstance().getThirdPartyRequest().getIntegrationType() == ThirdPartyEnum.IntegrationType.IntegrationTypeSSO) {
                ssoIntegration = true;
            }
            if (ssoIntegration || sdk) {
                developerId = getSSOTokenModelDAO.getDeveloperID();
                userId = getSSOTokenModelDAO.getUserID();
                this.processServiceInit(serviceRequest.getData(), serviceRequest);
            }
            Object response = this.processServiceRequest(serviceRequest.getServiceType(), getSSOTokenModelDAO, serviceRequest);
            if (!(response instanceof GetSSOTokenModelDAO)) {
                throw this.createInvalidResponseError("doGetSSOToken");
            }
            if (!AppConfig.getSettings().isHashCheckDisabled()) {
                hashError = CoreUtil.getInstance().verifyResponseHash(response, ((GetSSOTokenModelDAO) response).getMD5Hash());
            } else {
                hashError = null;
            }
            if (hashError != null) {
                throw hashError;
            }
            if (ssoIntegration) {
                ((GetSSOTokenModelDAO) response).setDeveloperID(developerId);
                ((GetSSOTokenModelDAO) response).setUserID(userId);
            }
            this.storeSSOToken((GetSSOTokenModelDAO) response);
            return response;
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * Serves sales history and other-QR sales history. A correctly typed reply also clears all
     * pending transactions.
     */
    public final Object handleSalesHistory(ServiceRequest serviceRequest) throws ReaderException {
        SalesHistoryDAO salesHistoryDAO = (SalesHistoryDAO) serviceRequest.getData();
        try {
            Object result;
            Object response = processServiceRequest(serviceRequest.getServiceType(), salesHistoryDAO, serviceRequest);
            if (response instanceof SalesHistoryDAO) {
                CoreUtil.getInstance().removeAllPendingTransactions();
                result = response;
                return result;
            }
            throw this.createInvalidResponseError("doGetSalesHistory");
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * Sales history detail. A correctly typed reply also clears all pending transactions.
     */
    public final Object handleSalesHistoryDetail(ServiceRequest serviceRequest) throws ReaderException {
        SalesHistoryDetailDAO salesHistoryDetailDAO = (SalesHistoryDetailDAO) serviceRequest.getData();
        try {
            Object result;
            Object response = processServiceRequest(serviceRequest.getServiceType(), salesHistoryDetailDAO, serviceRequest);
            if (response instanceof SalesHistoryDetailDAO) {
                CoreUtil.getInstance().removeAllPendingTransactions();
                result = response;
                return result;
            }
            throw createInvalidResponseError("doGetSalesHistoryDetail");
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * Settlement history query with only a reply type check.
     */
    public final Object handleSettlementHistory(ServiceRequest serviceRequest) throws ReaderException {
        SettlementHistoryDAO settlementHistoryDAO = (SettlementHistoryDAO) serviceRequest.getData();
        try {
            Object result;
            Object response = processServiceRequest(serviceRequest.getServiceType(), settlementHistoryDAO, serviceRequest);
            if (response instanceof SettlementHistoryDAO) {
                result = response;
                return result;
            }
            throw createInvalidResponseError("doGetSettlementHistory");
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * Settlement history detail, accepting a SettlementDetailDAO reply.
     */
    public final Object handleSettlementHistoryDetail(ServiceRequest serviceRequest) throws ReaderException {
        SettlementDetailDAO settlementDetailDAO = (SettlementDetailDAO) serviceRequest.getData();
        try {
            Object result;
            Object response = processServiceRequest(serviceRequest.getServiceType(), settlementDetailDAO, serviceRequest);
            if (response instanceof SettlementDetailDAO) {
                result = response;
                return result;
            }
            throw createInvalidResponseError("doGetSettlementHistory");
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * Transaction status lookup after a session check. Before the request, it calls both
     * void-reversal recorders, and after a correctly typed reply it removes all pending
     * transactions.
     */
    public final Object handleGetTransactionStatus(ServiceRequest serviceRequest) throws ReaderException {
        TransactionStatusDAO transactionStatusDAO = (TransactionStatusDAO) serviceRequest.getData();
        try {
            ReaderException readerException = this.validateSession();
            if (readerException != null) {
                throw readerException;
            }
            // These calls happen before the request, so they take effect even when the status
            // request fails.
            CoreUtil.getInstance().addTransactionIntoVoidRefundReversal("");
            CoreUtil.getInstance().addTransactionIntoVoidReversal("");
            Object response = processServiceRequest(serviceRequest.getServiceType(), transactionStatusDAO, serviceRequest);
            if (!(response instanceof TransactionStatusDAO)) {
                throw createInvalidResponseError("doGetTransactionStatus");
            }
            CoreUtil.getInstance().removeAllPendingTransactions();
            return response;
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * Status lookup by id. It shares the session check and pending removal with
     * handleGetTransactionStatus but makes no reversal calls.
     */
    public final Object handleGetTransactionStatusByID(ServiceRequest serviceRequest) throws ReaderException {
        TransactionStatusDAO transactionStatusDAO = (TransactionStatusDAO) serviceRequest.getData();
        try {
            ReaderException readerException = this.validateSession();
            if (readerException != null) throw readerException;
            Object response = processServiceRequest(serviceRequest.getServiceType(), transactionStatusDAO, serviceRequest);
            if (!(response instanceof TransactionStatusDAO)) {
                throw createInvalidResponseError("doGetTransactionStatusByID");
            }
            CoreUtil.getInstance().removeAllPendingTransactions();
            return response;
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * Keep-alive request, accepting only a KeepAliveDAO reply. Its error text names the service
     * "doHeartbeat".
     */
    public final Object handleKeepAlive(ServiceRequest serviceRequest) throws ReaderException {
        KeepAliveDAO keepAliveDAO = (KeepAliveDAO) serviceRequest.getData();
        try {
            Object result;
            Object response = processServiceRequest(serviceRequest.getServiceType(), keepAliveDAO, serviceRequest);
            if (response instanceof KeepAliveDAO) {
                result = response;
                return result;
            }
            throw createInvalidResponseError("doHeartbeat");
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * Main login: init, request, LoginModelDAO type check and hash check. The reply is returned as
     * received.
     */
    public final Object handleLogin(ServiceRequest serviceRequest) throws ReaderException {
        LoginModelDAO loginModelDAO = (LoginModelDAO) serviceRequest.getData();
        try {
            ReaderException readerException;
            this.processServiceInit(serviceRequest.getData(), serviceRequest);
            Object response = this.processServiceRequest(serviceRequest.getServiceType(), loginModelDAO, serviceRequest);
            if (!(response instanceof LoginModelDAO)) {
                throw this.createInvalidResponseError("doLogin");
            }
            if (!AppConfig.getSettings().isHashCheckDisabled()) {
                readerException = CoreUtil.getInstance().verifyResponseHash(response, ((LoginModelDAO) response).getMD5Hash());
            } else {
                readerException = null;
            }
            if (readerException != null) throw readerException;
            return response;
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * Admin login with no init step. After type and hash checks, it stores the reply's level-2
     * token in SessionManager and clears pending transactions.
     */
    public final Object handleLoginAdmin(ServiceRequest serviceRequest) throws ReaderException {
        LoginModelDAO loginModelDAO = (LoginModelDAO) serviceRequest.getData();
        try {
            ReaderException readerException;
            Object response = processServiceRequest(serviceRequest.getServiceType(), loginModelDAO, serviceRequest);
            if (!(response instanceof LoginModelDAO)) {
                throw createInvalidResponseError("doLoginAdmin");
            }
            if (!AppConfig.getSettings().isHashCheckDisabled()) {
                readerException = CoreUtil.getInstance().verifyResponseHash(response, ((LoginModelDAO) response).getMD5Hash());
            } else {
                readerException = null;
            }
            if (readerException != null) throw readerException;
            // Only a reply that passed both checks can replace the stored level-2 token.
            SessionManager.getInstance().setTokenL2(((LoginModelDAO) response).getTokenL2());
            CoreUtil.getInstance().removeAllPendingTransactions();
            return response;
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * PIN change during login, with type and hash checks and no init or session side effects.
     */
    public final Object handleLoginChangePIN(ServiceRequest serviceRequest) throws ReaderException {
        LoginModelDAO loginModelDAO = (LoginModelDAO) serviceRequest.getData();
        try {
            ReaderException readerException;
            Object response = processServiceRequest(serviceRequest.getServiceType(), loginModelDAO, serviceRequest);
            if (!(response instanceof LoginModelDAO)) {
                throw createInvalidResponseError("doLoginChangePIN");
            }
            if (!AppConfig.getSettings().isHashCheckDisabled()) {
                readerException = CoreUtil.getInstance().verifyResponseHash(response, ((LoginModelDAO) response).getMD5Hash());
            } else {
                readerException = null;
            }
            if (readerException != null) throw readerException;
            return response;
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * Sends one of two activation-confirmation types, chosen from the request rather than from the
     * service type executeService dispatched on. It then does type and hash checks.
     */
    public final Object handleLoginConfirmActivation(ServiceRequest serviceRequest) throws ReaderException {
        LoginModelDAO loginModelDAO = (LoginModelDAO) serviceRequest.getData();
        // A normal activation uses the confirm-activation type. Any other request uses the
        // switch-phone confirm-activation type.
        CoreServiceType coreServiceType = loginModelDAO.isNormalActivation() ? CoreServiceType.CoreServiceTypeLoginConfirmActivation : CoreServiceType.CoreServiceTypeLoginSwitchPhoneConfirmActivation;
        try {
            ReaderException readerException;
            Object response = this.processServiceRequest(coreServiceType, loginModelDAO, serviceRequest);
            if (!(response instanceof LoginModelDAO)) {
                throw createInvalidResponseError("doLoginConfirmActivation");
            }
            if (!AppConfig.getSettings().isHashCheckDisabled()) {
                readerException = CoreUtil.getInstance().verifyResponseHash(response, ((LoginModelDAO) response).getMD5Hash());
            } else {
                readerException = null;
            }
            if (readerException != null) throw readerException;
            return response;
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * Switch-phone confirmation always sends the fixed switch-phone type, with type and hash
     * checks.
     */
    public final Object handleLoginConfirmSwitchPhone(ServiceRequest serviceRequest) throws ReaderException {
        LoginModelDAO loginModelDAO = (LoginModelDAO) serviceRequest.getData();
        CoreServiceType coreServiceType = CoreServiceType.CoreServiceTypeLoginConfirmSwitchPhone;
        try {
            ReaderException readerException;
            Object response = processServiceRequest(coreServiceType, loginModelDAO, serviceRequest);
            if (!(response instanceof LoginModelDAO)) {
                throw createInvalidResponseError("doLoginConfirmSwitchPhone");
            }
            if (!AppConfig.getSettings().isHashCheckDisabled()) {
                readerException = CoreUtil.getInstance().verifyResponseHash(response, ((LoginModelDAO) response).getMD5Hash());
            } else {
                readerException = null;
            }
            if (readerException != null) throw readerException;
            return response;
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * Terms-and-conditions confirmation sends the fixed TnC type. It checks the reply type but not
     * the hash.
     */
    public final Object handleLoginConfirmTnC(ServiceRequest serviceRequest) throws ReaderException {
        LoginModelDAO loginModelDAO = (LoginModelDAO) serviceRequest.getData();
        CoreServiceType coreServiceType = CoreServiceType.CoreServiceTypeLoginConfirmTnC;
        try {
            Object response = processServiceRequest(coreServiceType, loginModelDAO, serviceRequest);
            if (!(response instanceof LoginModelDAO)) {
                throw createInvalidResponseError("doLoginConfirmTnC");
            }
            return response;
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * Level-2 login copies the stored acceptance id into the request before sending. After type
     * and hash checks, it stores the returned level-2 token and clears pending transactions.
     */
    public final Object handleLoginLevel2(ServiceRequest serviceRequest) throws ReaderException {
        LoginModelDAO loginModelDAO = (LoginModelDAO) serviceRequest.getData();
        try {
            ReaderException readerException;
            loginModelDAO.setAcceptanceId(SessionManager.getInstance().getAcceptanceId());
            Object response = processServiceRequest(serviceRequest.getServiceType(), loginModelDAO, serviceRequest);
            if (!(response instanceof LoginModelDAO)) {
                throw this.createInvalidResponseError("doLoginLevel2");
            }
            if (!AppConfig.getSettings().isHashCheckDisabled()) {
                readerException = CoreUtil.getInstance().verifyResponseHash(response, ((LoginModelDAO) response).getMD5Hash());
            } else {
                readerException = null;
            }
            if (readerException != null) throw readerException;
            SessionManager.getInstance().setTokenL2(((LoginModelDAO) response).getTokenL2());
            CoreUtil.getInstance().removeAllPendingTransactions();
            return response;
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * Activation verification with type and hash checks and no init step.
     */
    public final Object handleLoginVerifyActivation(ServiceRequest serviceRequest) throws ReaderException {
        LoginModelDAO loginModelDAO = (LoginModelDAO) serviceRequest.getData();
        try {
            ReaderException readerException;
            Object response = processServiceRequest(serviceRequest.getServiceType(), loginModelDAO, serviceRequest);
            if (!(response instanceof LoginModelDAO)) {
                throw createInvalidResponseError("doLoginVerifyActivation");
            }
            if (!AppConfig.getSettings().isHashCheckDisabled()) {
                readerException = CoreUtil.getInstance().verifyResponseHash(response, ((LoginModelDAO) response).getMD5Hash());
            } else {
                readerException = null;
            }
            if (readerException != null) throw readerException;
            return response;
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * Token login: init, request, type check and hash check, with the reply returned unchanged.
     */
    public final Object handleLoginWithToken(ServiceRequest serviceRequest) throws ReaderException {
        LoginModelDAO loginModelDAO = (LoginModelDAO) serviceRequest.getData();
        try {
            Object result;
            ReaderException readerException;
            processServiceInit(serviceRequest.getData(), serviceRequest);
            Object response = processServiceRequest(serviceRequest.getServiceType(), loginModelDAO, serviceRequest);
            if (!(response instanceof LoginModelDAO)) {
                throw this.createInvalidResponseError("doLoginWithToken");
            }
            if (!AppConfig.getSettings().isHashCheckDisabled()) {
                readerException = CoreUtil.getInstance().verifyResponseHash(response, ((LoginModelDAO) response).getMD5Hash());
            } else {
                readerException = null;
            }
            if (readerException != null) throw readerException;
            result = response;
            return result;
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    /**
     * Starts a coupon-server session. It clears the flag, replaces the coupon server's stored
     * session key, always runs processServiceCouponInit, and sends the logon. The flag is set
     * again only after a LogonServiceModelDAO reply, so a failed logon makes the next coupon call
     * run the init again.
     */
    public final Object handleLogon(ServiceRequest serviceRequest) throws ReaderException {
        this.couponFlowStarted = false;
        LogonServiceModelDAO logonServiceModelDAO = (LogonServiceModelDAO) serviceRequest.getData();
        try {
            Object result;
            // Done before the init so the coupon init and logon run with the key this line sets
            // rather than one left from an earlier session.
            SessionManager.getInstance().setSessionKey("", SSServerType.SSServerTypeCoupon.name());
            processServiceCouponInit(serviceRequest.getData(), serviceRequest);
            Object response = processServiceRequest(serviceRequest.getServiceType(), logonServiceModelDAO, serviceRequest);
            if (response instanceof LogonServiceModelDAO) {
                this.couponFlowStarted = true;
                result = response;
                return result;
            }
            throw this.createInvalidResponseError("doLogon");
        } catch (ReaderException readerException) {
            throw readerException;
        }
    }

    // rethrows a checked exception from a method that does not declare it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so it never fails at run time. At each call site T is
        // inferred as RuntimeException, which is why callers need no throws clause. The method
        // never returns normally; its return type only lets callers write throw sneakyThrow(...)
        // so the compiler treats that path as ending.
        throw (T) thrown;
    }
}
