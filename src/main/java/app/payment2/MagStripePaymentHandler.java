/*
 * Runs a magnetic-stripe payment, refund or balance check as request/response exchanges with the
 * online core service. begin picks the mode and sends a start or continue request; each reply goes
 * to handleMagStripeResult, which finishes the flow or passes typed replies to handleResponse,
 * which may keep a pinVerification for the next step. onTierConfig, onTerminalConfig,
 * onUnknownResponse and onReaderData then add merchant, plan or PIN choices, clear pending state
 * and send a continue request. balanceCheck, refund and pinBypass persist on the shared instance,
 * so continue requests reuse the mode from the starting begin.
 */
package app.payment2;

import app.attestation.CoreUtil;
import app.attestation.RetryCounter;
import app.config2.UserSession;
import cardreader.BaseDeviceManager;
import error.ErrorType;
import error.ReaderException;
import app.util.hex.HexUtils;
import mpos.model.ActionRequiredType;
import mpos.model.CoreServiceType;

import my.com.elnefen.SSMobileMPOSCore.service.dao.AppTerminalDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.EppTierDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.PaymentDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.PaymentMagStripeDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.emv.PinVerificationDAO;

public class MagStripePaymentHandler extends EmvPaymentFlow {
    public static MagStripePaymentHandler instance;

    /**
     * Pending choices for the current step: terminal and eppTier are stored by onTierConfig while
     * PIN entry is still to come, pinVerification by handleResponse.
     */
    public EppTierDAO eppTier;
    public PinVerificationDAO pinVerification;
    public AppTerminalDAO terminal;
    /**
     * Makes continueMagStripe send CheckBalanceContinue instead of PaymentMagStripeContinue; begin
     * leaves it unchanged for continue requests.
     */
    public boolean balanceCheck;

    @Override
    public void onUnknownResponse(String type) {
        // Only a pending CVM type choice is handled. Type "0" with a known pinVerification starts
        // PIN entry, and onReaderData later replies with cvmType "0"; any other type, or "0"
        // without pinVerification, is sent back at once.
        if (actionRequired == ActionRequiredType.ActionRequiredTypeCVMTypeSelection) {
            if (type.equals("0") && pinVerification != null) {
                startPinVerification(pinVerification);
            } else {
                PaymentMagStripeDAO noChoiceResp = new PaymentMagStripeDAO();
                noChoiceResp.setTransactionRequestID(transactionRequestId);
                noChoiceResp.setCvmType(type);
                noChoiceResp.setType("CVM_TYPE_SELECTION");

                // Cleared before sending because handleResponse may store a new pinVerification
                // while continueMagStripe runs; clearing afterwards would lose it.
                actionRequired = ActionRequiredType.ActionRequiredTypeNone;
                pinVerification = null;
                terminal = null;
                eppTier = null;

                continueMagStripe(noChoiceResp);
            }
        }
    }

    @Override
    public void onTerminalConfig(AppTerminalDAO terminal) {
        onTierConfig(terminal, null);
    }

    @Override
    public void onTierConfig(AppTerminalDAO terminal, EppTierDAO eppTier) {
        // With MID and PIN both pending, the choice is only stored and goes out with the PIN in
        // onReaderData; with no pinVerification nothing is sent yet.
        if (actionRequired == ActionRequiredType.ActionRequiredTypeMIDSelectionAndCVMPinVerification) {
            this.terminal = terminal;
            this.eppTier = eppTier;
            if (pinVerification != null) {
                startPinVerification(pinVerification);
            }
        } else {
            // Any other state sends the choice now, so terminal must be non-null; the type is set
            // only for a plain MID selection.
            PaymentMagStripeDAO midResp = new PaymentMagStripeDAO();
            midResp.setSelectedMID(terminal.getMerchantID());
            midResp.setSelectedTID(terminal.getTerminalID());
            midResp.setTransactionRequestID(transactionRequestId);

            if (actionRequired == ActionRequiredType.ActionRequiredTypeMIDSelection) {
                midResp.setType("MID_SELECTION");
            }

            if (eppTier != null) {
                midResp.setSelectedEppTierPlanCode(eppTier.getPlanCode());
                midResp.setSelectedEppTierTerm(String.valueOf(eppTier.getTerm()));
            }

            actionRequired = ActionRequiredType.ActionRequiredTypeNone;
            pinVerification = null;
            this.terminal = null;
            this.eppTier = null;

            continueMagStripe(midResp);
        }
    }

    @Override
    public void onReaderData(byte[] data, boolean pinBypassed) {
        PaymentMagStripeDAO continueData = new PaymentMagStripeDAO();
        continueData.setTransactionRequestID(transactionRequestId);
        continueData.setBypassPin(pinBypassed);
        // A bypassed PIN sends no PIN block; otherwise the reader bytes are sent hex-encoded.
        if (pinBypassed) {
            continueData.setPinVerificationResponse(null);
        } else {
            continueData.setPinVerificationResponse(HexUtils.bytesToHex(data));
        }
        // Terminal and plan are added only in the combined MID-and-PIN case; in states other than
        // the three below no type is set.
        if (actionRequired == ActionRequiredType.ActionRequiredTypeMIDSelectionAndCVMPinVerification) {
            continueData.setType("MID_SELECTION_CVM_PIN_VERIFICATION");
            if (terminal != null) {
                continueData.setSelectedTID(terminal.getTerminalID());
                continueData.setSelectedMID(terminal.getMerchantID());
            }
            if (eppTier != null) {
                continueData.setSelectedEppTierPlanCode(eppTier.getPlanCode());
                continueData.setSelectedEppTierTerm(String.valueOf(eppTier.getTerm()));
            }
        } else if (actionRequired == ActionRequiredType.ActionRequiredTypeCVMPinVerification) {
            continueData.setType("CVM_PIN_VERIFICATION");
        } else if (actionRequired == ActionRequiredType.ActionRequiredTypeCVMTypeSelection) {
            continueData.setType("CVM_TYPE_SELECTION");
            continueData.setCvmType("0");
        }
        actionRequired = ActionRequiredType.ActionRequiredTypeNone;
        pinVerification = null;
        terminal = null;
        eppTier = null;


        continueMagStripe(continueData);
    }

    public final void continueMagStripe(PaymentMagStripeDAO continueData) {
        // This also steers handleResponse: after a continue, PaymentMagStripeContinue plus the
        // refund flag picks the reversal list.
        if (balanceCheck) {
            serviceType = CoreServiceType.CoreServiceTypeCheckBalanceContinue;
        } else {
            serviceType = CoreServiceType.CoreServiceTypePaymentMagStripeContinue;
        }

        // Continue requests carry the lower-cased user id and session token; fallback turns true
        // once RetryCounter reports its limit reached.
        continueData.setUserID(UserSession.getInstance().getUserId().toLowerCase());
        continueData.setSsoToken(UserSession.getInstance().getSessionToken());
        continueData.setKSN(BaseDeviceManager.getInstance().getDeviceId());
        continueData.setFallback(RetryCounter.getInstance().isLimitReached());
        continueData.setRefund(refund);
        continueData.setQuickChip(pinBypass);
        continueData.setRewardPointBalanceInquiry(rewardPointInquiry);

        try {
            Object data = CoreServiceTask.getOnlineInstance().processServiceRequest(serviceType, continueData, session);
            // A ReaderException from the request ends the flow through finishPayment with a null
            // result.
            if (data instanceof PaymentMagStripeDAO) {
                handleMagStripeResult((PaymentMagStripeDAO) data);
            } else {
                throw newInvalidResponseError("doContinueMagStripe");
            }
        } catch (ReaderException e) {
            finishPayment(null, e);
        }
    }

    /**
     * Uses the serviceType set in begin; only reader and mode fields are added to the caller's
     * data.
     */
    public final void startMagStripe(PaymentMagStripeDAO checkIntent) {
        // set the reader details
        checkIntent.setKSN(BaseDeviceManager.getInstance().getDeviceId());
        checkIntent.setRefund(refund);
        checkIntent.setQuickChip(pinBypass);

        checkIntent.setFallback(RetryCounter.getInstance().isLimitReached());
        try {
            Object data = CoreServiceTask.getOnlineInstance().processServiceRequest(serviceType, checkIntent, session);
            if (data instanceof PaymentMagStripeDAO) {
                handleMagStripeResult((PaymentMagStripeDAO) data);
            } else {
                throw newInvalidResponseError("doStartMagStripe");
            }
        } catch (ReaderException e) {
            finishPayment(null, e);
        }
    }

    public final void handleMagStripeResult(PaymentMagStripeDAO data) {
        // An untyped reply to a first payment or refund request, outside reward point inquiries,
        // is final: its transaction id joins the reversal or refund reversal list, and for
        // payments becomes the session code.
        if (data.getType() != null && data.getType().length() > 0) {
            handleResponse(data);
        } else if ((serviceType == CoreServiceType.CoreServiceTypePaymentMagStripe
                || serviceType == CoreServiceType.CoreServiceTypeRefundMagStripe) &&
                !rewardPointInquiry) {
            if (refund) {
                CoreUtil.getInstance().addTransactionIntoRefundReversal(data.getTransactionRequestID());
            } else {
                CoreUtil.getInstance().addTransactionIntoReversal(data.getTransactionRequestID());
                UserSession.getInstance().setSessionCode(data.getTransactionRequestID());
            }
            finishPayment(data, null);
        }
    }

    @Override
    public void handleResponse(PaymentDAO data) {
        super.handleResponse(data);
        // Since && binds before ||, this reads PaymentMagStripe or (PaymentMagStripeContinue and
        // not refund); the refund test mirrors it. Reward point inquiries join no reversal list.
        if ("APP_RESULT".equals(data.getType())) {
            if (serviceType == CoreServiceType.CoreServiceTypePaymentMagStripe
                    || serviceType == CoreServiceType.CoreServiceTypePaymentMagStripeContinue && !refund) {
                if (!rewardPointInquiry) {
                    CoreUtil.getInstance().addTransactionIntoReversal(data.getTransactionRequestID());
                    UserSession.getInstance().setSessionCode(data.getTransactionRequestID());
                }
            } else if (serviceType == CoreServiceType.CoreServiceTypeRefundMagStripe
                    || serviceType == CoreServiceType.CoreServiceTypePaymentMagStripeContinue && refund) {
                if (!rewardPointInquiry) {
                    CoreUtil.getInstance().addTransactionIntoRefundReversal(data.getTransactionRequestID());
                }
            }
            finishPayment(data, null);
        } else if ("MID_SELECTION_CVM_PIN_VERIFICATION".equals(data.getType())) {
            // Here a null replaces any earlier value, whereas CVM_TYPE_SELECTION keeps the old one
            // when the reply has none.
            pinVerification = data.getPinVerification();
        } else if ("CVM_TYPE_SELECTION".equals(data.getType())) {
            if (data.getPinVerification() != null) {
                pinVerification = data.getPinVerification();
            }
        }
    }

    @Override
    public void begin(CoreServiceTask.ServiceRequest request) {
        super.begin(request);
        serviceType = request.getServiceType();

        PaymentMagStripeDAO magStripeData = (PaymentMagStripeDAO) request.getData();
        rewardPointInquiry = magStripeData.isRewardPointBalanceInquiry();

        ReaderException validationException = null;
        // Continue types match no case, so the mode flags keep their earlier values. E.g. a
        // RefundMagStripe begin sets refund true; a later PaymentMagStripeContinue is sent with
        // refund true and joins the refund reversal list.
        switch (serviceType) {
            case CoreServiceTypePaymentMagStripe:
            case CoreServiceTypeRefundMagStripe:
                balanceCheck = false;
                refund = serviceType == CoreServiceType.CoreServiceTypeRefundMagStripe;
                pinBypass = magStripeData.isQuickChip();

                if (!rewardPointInquiry) {
                    // A failed session check is rewrapped as an application error keeping its
                    // primary info and message, and ends the flow without a request.
                    ReaderException sessionException = CoreServiceTask.getOnlineInstance().validateSession();
                    if (sessionException != null) {
                        validationException = new ReaderException("SSMobileMPOSCoreErrorDomain", ErrorType.SSErrorTypeApplication, sessionException.getPrimaryInfo(), null, sessionException.getMessage(), null, null);
                    }
                }
                break;
            case CoreServiceTypeCheckBalance:
                balanceCheck = true;
                refund = false;
                pinBypass = magStripeData.isQuickChip();
                break;
        }
        if (validationException == null) {
            if (serviceType == CoreServiceType.CoreServiceTypePaymentMagStripeContinue || serviceType == CoreServiceType.CoreServiceTypeCheckBalanceContinue) {
                continueMagStripe(magStripeData);
            } else {
                startMagStripe(magStripeData);
            }
        } else {
            finishPayment(null, validationException);
        }
    }

    /**
     * Created on the first call; later calls return the same instance and its flow state.
     */
    public static MagStripePaymentHandler getInstance() {
        if (instance == null) {
            instance = new MagStripePaymentHandler();
        }
        return instance;
    }
}
