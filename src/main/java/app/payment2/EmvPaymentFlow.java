/*
 * Drives one EMV card payment as a loop between the card reader and a remote payment service.
 * handleResponse dispatches each service reply by its type. APDU commands run on the reader, and
 * their answers go back to the service as a continue-payment request whose reply re-enters
 * handleResponse, until a non-APDU step arrives. Other reply types hand control to the UI through
 * PaymentListener callbacks or end the flow. begin has to run first, because later steps read the
 * stored session. finishPayment is where the flow ends: it resets state, resumes the device,
 * updates the reversal lists and reports the outcome.
 */
package app.payment2;

import app.attestation.CoreUtil;

import app.attestation.RetryCounter;

import cardreader.BaseDeviceManager;

import error.ErrorType;

import error.ReaderException;

import app.util.hex.HexUtils;

import model.BytePacket;

import model.EncodeRequest;

import app.config2.ErrorCodes;

import app.config2.UserSession;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;

import my.com.elnefen.SSMobileMPOSCore.service.dao.AppTerminalDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.ApplicationIDDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.CorePaymentDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.EppTierDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.InstantRebateDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.MCCSAccountDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.PaymentDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.RewardPointTransactionDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.apdu.APDUCryptoDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.apdu.APDUDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.apdu.APDURequestDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.apdu.APDUResponseDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.emv.EMVTransactionDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.emv.PinVerificationDAO;
import my.com.elnefen.SSMobileMPOSCore.tms.EventLogJobService;

import payment.ReaderHandlerType;

import payment.ReaderSupportFeatureType;

import mpos.model.ActionRequiredType;

import mpos.model.AppConfig;

import mpos.model.CoreServiceType;

public class EmvPaymentFlow {
	public PaymentListener listener;
	/**
	 * Gates every continue-payment call in the respond methods; when false, the request is still
	 * built but dropped with no callback. reset clears it.
	 */
	public boolean active;
	/**
	 * Sequence number printed in performance-test log lines; it advances only when such a line is
	 * actually written, so it counts logged steps rather than all steps.
	 */
	public int apduCounter;
	/**
	 * refund, rewardPointInquiry and preAuth are copied into every continue-payment request;
	 * refund and rewardPointInquiry also pick which reversal list handleResponse adds to and
	 * finishPayment removes from.
	 */
	public boolean refund = false;
	public boolean rewardPointInquiry = false;
	public boolean preAuth = false;
	public boolean pinBypass = false;
	public boolean pinPending = false;
	/**
	 * Set by startCardRead and startPinVerification and cleared by reset; the device callbacks
	 * check it through isInProgress and return early once it is false.
	 */
	public boolean inProgress = false;

	/**
	 * When true, handleResponse ignores any reply; reset sets it and begin clears it.
	 */
	public boolean stopped = false;
	/**
	 * Names the step the flow is waiting on; handleResponse sets it per reply type, while begin
	 * and an APP_RESULT reply put it back to none.
	 */
	public ActionRequiredType actionRequired = ActionRequiredType.ActionRequiredTypeNone;
	public CoreServiceType serviceType = CoreServiceType.CoreServiceTypeUnknown;
	/**
	 * Server-issued id, stored on a TRANSACTION_REQUEST_ID reply and, for some service types, on
	 * selection and verification replies; begin clears it.
	 */
	public String transactionRequestId = null;
	/**
	 * Service request handed to begin; handleResponse and finishPayment dereference it, so begin
	 * must run before either of them.
	 */
	public CoreServiceTask.ServiceRequest session = null;
	public List<Integer> integerList = null;

	/**
	 * Wraps one reader answer for the service: the payload as hex text and SW1SW2 combined from
	 * the packet's type and flags bytes. A reply that is not an EMVTransactionDAO ends the payment
	 * with an invalid-response error, and a ReaderException ends it with that exception. A valid
	 * reply re-enters handleResponse, so each APDU round trip nests inside the previous call.
	 */
	public final void respondApdu(BytePacket response) {
		EMVTransactionDAO payment = null;
		APDUResponseDAO rs = new APDUResponseDAO();

		rs.setData(HexUtils.bytesToAscii(response.getPayload(), true));
		rs.setSw1sw2(HexUtils.combineBytes(response.getType(), response.getFlags()));

		payment = new EMVTransactionDAO();
		payment.setAPDURS(rs);
		payment.setRefund(refund);
		payment.setRewardPointBalanceInquiry(rewardPointInquiry);
		payment.setPreAuth(preAuth);

		// Once reset has cleared active, the built request is discarded and neither the service
		// nor the listener hears of it.
		if (active) {
			try {
				CoreServiceTask task = CoreServiceTask.getOnlineInstance();
				Object result = task.processServiceRequest(
						CoreServiceType.CoreServiceTypeEMVContinuePayment,
						payment, this.session);

				if (result instanceof EMVTransactionDAO) {
					this.handleResponse((EMVTransactionDAO) result);
				} else {
					this.finishPayment(null, this.newInvalidResponseError("respondAPDU"));
				}
			} catch (ReaderException exception) {
				this.finishPayment(null, exception);
			}
		}
	}

	/**
	 * Same round trip as respondApdu but for a crypto-mode answer: the whole response becomes one
	 * hex string with every space stripped.
	 */
	public final void respondApduCrypto(byte[] response) {
		EMVTransactionDAO payment = null;
		String crypto = HexUtils.bytesToAscii(response, true);

		payment = new EMVTransactionDAO();
		payment.setAPDURSCryptoString(crypto.replace(" ", ""));
		payment.setRefund(refund);
		payment.setRewardPointBalanceInquiry(rewardPointInquiry);
		payment.setPreAuth(preAuth);

		if (active) {
			try {
				CoreServiceTask task = CoreServiceTask.getOnlineInstance();
				Object result = task.processServiceRequest(
						CoreServiceType.CoreServiceTypeEMVContinuePayment,
						payment, this.session);

				if (result instanceof EMVTransactionDAO) {
					this.handleResponse((EMVTransactionDAO) result);
				} else {
					this.finishPayment(null, this.newInvalidResponseError("respondAPDUCrypto"));
				}
			} catch (ReaderException exception) {
				this.finishPayment(null, exception);
			}
		}
	}

	/**
	 * Sends every answer gathered by processApduCryptoList in a single continue-payment request;
	 * failures are handled the same way as in respondApdu.
	 */
	public final void respondApduCryptoList(List<APDUCryptoDAO> responseList) {
		EMVTransactionDAO payment = null;

		payment = new EMVTransactionDAO();
		payment.setRefund(refund);
		payment.setAPDUCryptoList(responseList);
		payment.setRewardPointBalanceInquiry(rewardPointInquiry);
		payment.setPreAuth(preAuth);

		if (active) {
			try {
				CoreServiceTask task = CoreServiceTask.getOnlineInstance();
				Object result = task.processServiceRequest(
						CoreServiceType.CoreServiceTypeEMVContinuePayment,
						payment, session);

				if (result instanceof EMVTransactionDAO) {
					handleResponse((EMVTransactionDAO) result);
				} else {
					this.finishPayment(null, this.newInvalidResponseError("respondAPDUCryptoList"));
				}
			} catch (ReaderException exception) {
				this.finishPayment(null, exception);
			}
		}
	}

	/**
	 * Sends the command list answered by processApduList, where each entry's data field already
	 * holds the reader's reply.
	 */
	public final void respondApduList(List<APDUDAO> responseList) {
		EMVTransactionDAO payment = null;

		payment = new EMVTransactionDAO();
		payment.setRefund(refund);
		payment.setAPDURSList(responseList);
		payment.setRewardPointBalanceInquiry(rewardPointInquiry);
		payment.setPreAuth(preAuth);

		if (active ) {
			try {
				CoreServiceTask task = CoreServiceTask.getOnlineInstance();
				Object result = task.processServiceRequest(
						CoreServiceType.CoreServiceTypeEMVContinuePayment,
						payment, session);

				if (result instanceof EMVTransactionDAO) {
					handleResponse((EMVTransactionDAO) result);
				} else {
					this.finishPayment(null, this.newInvalidResponseError("respondAPDUList"));
				}
			} catch (ReaderException exception) {
				finishPayment(null, exception);
			}
		}
	}

	public void onStringResponse(String response) {
	}

	/**
	 * Called by the device listener installed in startCardRead with the raw PIN bytes when
	 * signature handling is off; the base body ignores them.
	 */
	public void onRawResponse(byte[] response) {
	}

	public void onPinBlock(byte[] pinBlock) {
	}

	public void onCvmTypeSelected(String cvmType) {
	}

	public void onBooleanMessage(Boolean yesNo, String message) {

	}

	/**
	 * Reached from the device listener in startPinVerification when signature handling is off,
	 * with that listener's safe flag passed as retry; throw null raises NullPointerException, so
	 * that path fails unless a subclass overrides this.
	 */
	public void onReaderData(byte[] data, boolean retry) {
		// Always fails in this base class
		throw null;
	}

	public void onMccsAccount(MCCSAccountDAO mccsAccountDAO) {
	}

	public void onTierConfig(AppTerminalDAO app, EppTierDAO eppTier) {
		// Always fails in this base class
		throw null;
	}

	public void onTerminalConfig(AppTerminalDAO app) {
		// Always fails in this base class
		throw null;
	}

	public void onUnknownResponse(String response) {
		// Always fails in this base class
		throw null;
	}

	/**
	 * Called by handleResponse right after a TRANSACTION_REQUEST_ID reply has been stored and,
	 * where applicable, added to a reversal list; empty here.
	 */
	public void onPaymentReady() {
	}

	/**
	 * Every call from this class first checks that a listener is set, so a null listener just
	 * mutes the callbacks. finishPayment passes at most one non-null argument to onResult: the
	 * result on success paths, the error otherwise.
	 */
	public interface PaymentListener {
		void onStart();

		void onCvmTypeSelection();
		void onApplicationList(List<AppTerminalDAO> applications);
		void onApplicationSelection(List<ApplicationIDDAO> applications);

		void onMccsAccounts(List<MCCSAccountDAO> accounts);

		void onRewardPoints(RewardPointTransactionDAO rewardPoints);

		void onInstantRebate(InstantRebateDAO amount);

		void onTransactionRequest();
		void onPinVerification(PinVerificationDAO pinData);
		void onOnboardProcessing();

		void onResult(CorePaymentDAO result, ReaderException error);

		void onReset();

		void onReaderPrompt();
		void onPinRequired(PinVerificationDAO pinData);
	}

	public void setListener(PaymentListener listener) {
		this.listener = listener;
	}

	/**
	 * Static so the anonymous device listeners can read the outer instance's flag; they use it to
	 * drop callbacks that arrive after reset.
	 */
	public static boolean isInProgress(EmvPaymentFlow flow) {
		return flow.inProgress;
	}

	/**
	 * Resets first so device callbacks stop, then reports error code 1001 through finishPayment,
	 * which resets again and resumes the device before notifying the listener.
	 */
	public void abort() {
		this.reset();

		ReaderException error = new ReaderException("SSMobileMPOSCoreErrorDomain",
				ErrorType.SSErrorTypeApplication, "1001",
				null,
				null,
				null,
				null);

		this.finishPayment(null, error);
	}

	/**
	 * The three flags are cleared before the device, timer and transaction-state calls, so they
	 * stay cleared even if one of those throws. A ReaderException skips the remaining calls in the
	 * block and is swallowed. Afterwards handleResponse ignores replies and device callbacks
	 * return early.
	 */
	public void reset() {
		try {
			inProgress = false;
			active = false;
			stopped = true;

			BaseDeviceManager.getInstance().reset();
			CoreUtil.getInstance().stopAllTimers();
			AppConfig.getTransactionState().clear();

		} catch (ReaderException exception) {
			// ignored
		}
	}

	/**
	 * Concatenates merchant id, stored terminal id and the current time in milliseconds, treating
	 * a null id as empty; for merchant M1, no terminal and time 1234 the result is M11234.
	 */
	public String generateSessionId() {
		String merchant = (UserSession.getInstance().getMerchantId() == null) ? "" : UserSession.getInstance().getMerchantId(),
				terminal = (UserSession.getInstance().getStoredTerminalId() == null) ? "" : UserSession.getInstance().getStoredTerminalId(),
				timeStamp = String.valueOf(Calendar.getInstance().getTimeInMillis());

		return merchant + terminal + timeStamp;
	}

	/**
	 * Used when the service replies with something other than an EMVTransactionDAO. The code is
	 * codeSessionInvalid as a string, and the message joins the class's toString and fromMethod
	 * with no separator, e.g. "class app.payment2.CoreServiceTaskrespondAPDU error thrown: Invalid
	 * response object".
	 */
	public ReaderException newInvalidResponseError(String fromMethod) {
		return new ReaderException("SSMobileMPOSCore", ErrorType.SSErrorTypeApplication, String.valueOf(ErrorCodes.codeSessionInvalid),
				null,
				String.valueOf(CoreServiceTask.class) + fromMethod + " error thrown: Invalid response object",
				null,
				null);
	}

	/**
	 * A null type matches no branch and ends the payment with code 9996. APDU replies keep the
	 * loop going through the respond methods. Selection and verification replies set
	 * actionRequired and hand control to the listener. QUICK_CHIP ends the payment with the reply
	 * as its result.
	 */
	public void handleResponse(PaymentDAO response) {
		// Replies that arrive after reset, abort or finishPayment are ignored.
		if (this.stopped) {
			return;
		}

		if ("APDU".equals(response.getType())) {
			// Logs the time since the last mark, then marks a new start so the next log line
			// measures this APDU's round trip.
			if (AppConfig.getSettings().isPerformanceTestEnabled() && AppConfig.getLogger().isInfoEnabled()) {
				AppConfig.getLogger().info("[PerformanceTest] Continue Payment EMV Cmd %i Elapsed Time (ms) : %.0f", apduCounter++, CoreUtil.getInstance().getElapsedMillis());
				CoreUtil.getInstance().markStartTime();// start timer for
															// APDU RS
			}

			// Crypto mode applies only when the reader type is not ReaderHandlerTypeIBS and the
			// setting is on. In that mode a non-empty crypto list takes precedence over the single
			// crypto string.
			if (BaseDeviceManager.getInstance().getPrinterInfo()
					!= ReaderHandlerType.ReaderHandlerTypeIBS
					&& AppConfig.getSettings().isCryptoApduEnabled()) {
				if ((response.getAPDUCryptoList() != null)
						&& (response.getAPDUCryptoList().size() > 0)) {
					this.processApduCryptoList(response.getAPDUCryptoList());
				} else {
					readApduResponse(response.getAPDURQCryptoString());
				}
			} else if ((response.getAPDURQList() != null)
					&& (response.getAPDURQList().size() > 0)) {
				processApduList(response.getAPDURQList());
			} else {
				APDURequestDAO rq = new APDURequestDAO();

				rq.setCLA(response.getAPDURQ().getCLA());
				rq.setINS(response.getAPDURQ().getINS());
				rq.setP1(response.getAPDURQ().getP1());
				rq.setP2(response.getAPDURQ().getP2());
				rq.setNc(response.getAPDURQ().getNc());
				rq.setNe(response.getAPDURQ().getNe());
				rq.setData(response.getAPDURQ().getData());
				rq.setCAS(response.getAPDURQ().getCAS());

				this.sendApduRequest(rq);
			}
		} else if ("APPSELECTION"
				.equals(response.getType())) {
			if (AppConfig.getSettings().isPerformanceTestEnabled() && AppConfig.getLogger().isInfoEnabled()) {
				AppConfig.getLogger().info("[PerformanceTest] Continue Payment EMV Cmd %i (AppSelection) Elapsed Time (ms) : %.0f", apduCounter++, CoreUtil.getInstance().getElapsedMillis());
			}
			if (this.listener != null) {
				this.listener
						.onApplicationSelection(response.getApplicationIDList());
			}
		} else if ("TRANSACTION_REQUEST_ID"
				.equals(response.getType())) {
			if (AppConfig.getSettings().isPerformanceTestEnabled() && AppConfig.getLogger().isInfoEnabled()) {
				AppConfig.getLogger().info("[PerformanceTest] Continue Payment EMV Cmd %i (TransReqID) Elapsed Time (ms) : %.0f", apduCounter++, CoreUtil.getInstance().getElapsedMillis());
			}
			if (this.listener != null) {
				this.listener.onTransactionRequest();
			}

			// Refunds add the id to the refund reversal list. Other payments add it to the payment
			// reversal list and also store it as the session code. Reward point inquiries record
			// neither. finishPayment removes the entry for most final status codes.
			this.transactionRequestId = response.getTransactionRequestID();

			if (refund) {
				CoreUtil.getInstance().addTransactionIntoRefundReversal(this.transactionRequestId);
			} else if (!rewardPointInquiry) {
				CoreUtil.getInstance().addTransactionIntoReversal(this.transactionRequestId);
				UserSession.getInstance().setSessionCode(this.transactionRequestId);
			}

			onPaymentReady();
		} else if ("APP_RESULT".equals(response.getType())) {
			// APP_RESULT only clears actionRequired and logs; it calls neither finishPayment nor
			// the listener.
			this.actionRequired = ActionRequiredType.ActionRequiredTypeNone;
			if (AppConfig.getSettings().isPerformanceTestEnabled()
					&& AppConfig.getLogger().isInfoEnabled()) {
				AppConfig.getLogger().info("[PerformanceTest] Continue Payment EMV Cmd %i (AppResult) Elapsed Time (ms) : %.0f",
						apduCounter++,
						CoreUtil.getInstance().getElapsedMillis());
			}
		} else if ("CVM_TYPE_SELECTION"
				.equals(response.getType())) {
			this.actionRequired = ActionRequiredType.ActionRequiredTypeCVMTypeSelection;
			// The id is kept for every service type except the five listed; a Refund session, for
			// example, keeps the id stored by the earlier TRANSACTION_REQUEST_ID reply.
			if (this.session.getServiceType()
					!= CoreServiceType.CoreServiceTypePayment
					&& this.session.getServiceType()
					!= CoreServiceType.CoreServiceTypeContactlessPaymentTriggeredOnBoard
					&& this.session.getServiceType()
					!= CoreServiceType.CoreServiceTypeContactlessPaymentTriggeredOnBoardV2
					&& this.session.getServiceType()
					!= CoreServiceType.CoreServiceTypePaymentReaderKernel
					&& this.session.getServiceType()
					!= CoreServiceType.CoreServiceTypeRefund) {
				this.transactionRequestId = response.getTransactionRequestID();
			}

			if (this.listener != null) {
				this.listener.onCvmTypeSelection();
			}
		} else if ("CVM_PIN_VERIFICATION"
				.equals(response.getType())) {
			if (AppConfig.getSettings().isPerformanceTestEnabled()
					&& AppConfig.getLogger().isInfoEnabled()) {
				AppConfig.getLogger().info("[PerformanceTest] Continue Payment EMV Cmd %i (PinVerification) Elapsed Time (ms) : %.0f",
						apduCounter++,
						CoreUtil.getInstance().getElapsedMillis());
			}
			this.actionRequired = ActionRequiredType.ActionRequiredTypeCVMPinVerification;

			if (this.session.getServiceType()
					!= CoreServiceType.CoreServiceTypePayment
					&& this.session.getServiceType()
					!= CoreServiceType.CoreServiceTypeContactlessPaymentTriggeredOnBoard
					&& this.session.getServiceType()
					!= CoreServiceType.CoreServiceTypeContactlessPaymentTriggeredOnBoardV2
					&& this.session.getServiceType()
					!= CoreServiceType.CoreServiceTypePaymentReaderKernel
					&& this.session.getServiceType()
					!= CoreServiceType.CoreServiceTypeRefund) {
				this.transactionRequestId = response.getTransactionRequestID();
			}

			this.startPinVerification(response.getPinVerification());
		} else if ("MID_SELECTION"
				.equals(response.getType())) {
			if (AppConfig.getSettings().isPerformanceTestEnabled()
					&& AppConfig.getLogger().isInfoEnabled()) {
				AppConfig.getLogger().info("[PerformanceTest] Continue Payment EMV Cmd %i (MidSelection) Elapsed Time (ms) : %.0f",
						apduCounter++,
						CoreUtil.getInstance().getElapsedMillis());
			}
			this.actionRequired = ActionRequiredType.ActionRequiredTypeMIDSelection;

			// Both branches store the id, so the net rule is that every service type except
			// Payment and Refund takes the new id; for those two, the id from the
			// TRANSACTION_REQUEST_ID step stays.
			if (this.session.getServiceType()
					== CoreServiceType.CoreServiceTypeContactlessPaymentTriggeredOnBoard
					|| this.session.getServiceType()
					== CoreServiceType.CoreServiceTypeContactlessPaymentTriggeredOnBoardV2
					|| this.session.getServiceType()
					== CoreServiceType.CoreServiceTypePaymentReaderKernel) {
				this.transactionRequestId = response.getTransactionRequestID();
			} else if (this.session.getServiceType()
					!= CoreServiceType.CoreServiceTypePayment
					&& this.session.getServiceType()
					!= CoreServiceType.CoreServiceTypeRefund) {
				this.transactionRequestId = response.getTransactionRequestID();
			}

			this.notifyApplicationList(response.getApplicationList());
		} else if ("MID_SELECTION_CVM_PIN_VERIFICATION"
				.equals(response.getType())) {
			if (AppConfig.getSettings().isPerformanceTestEnabled()
					&& AppConfig.getLogger().isInfoEnabled()) {
				AppConfig.getLogger().info("[PerformanceTest] Continue Payment EMV Cmd %i (MID & PIN) Elapsed Time (ms) : %.0f",
						apduCounter++,
						CoreUtil.getInstance().getElapsedMillis());
			}
			this.actionRequired = ActionRequiredType.ActionRequiredTypeMIDSelectionAndCVMPinVerification;

			// Same id rule as MID_SELECTION: stored for every service type except Payment and
			// Refund.
			if (this.session.getServiceType()
					== CoreServiceType.CoreServiceTypeContactlessPaymentTriggeredOnBoard
					|| this.session.getServiceType()
					== CoreServiceType.CoreServiceTypeContactlessPaymentTriggeredOnBoardV2
					|| this.session.getServiceType()
					== CoreServiceType.CoreServiceTypePaymentReaderKernel) {
				this.transactionRequestId = response.getTransactionRequestID();
			} else if (this.session.getServiceType()
					!= CoreServiceType.CoreServiceTypePayment
					&& this.session.getServiceType()
					!= CoreServiceType.CoreServiceTypeRefund) {
				this.transactionRequestId = response.getTransactionRequestID();
			}

			this.notifyApplicationList(response.getApplicationList());
		} else if ("MCCS_ACCOUNT_TYPE_SELECTION"
				.equals(response.getType())) {
			if (AppConfig.getSettings().isPerformanceTestEnabled()
					&& AppConfig.getLogger().isInfoEnabled()) {
				AppConfig.getLogger().info("[PerformanceTest] Continue Payment EMV Cmd %i (MCCS Selection) Elapsed Time (ms) : %.0f",
						apduCounter++,
						CoreUtil.getInstance().getElapsedMillis());
			}
			this.actionRequired = ActionRequiredType.ActionRequiredTypeMCCSAccountSelection;

			// Same id rule as MID_SELECTION, after which the account list is handed on by the
			// copy-or-null rule of notifyMccsAccounts.
			if (this.session.getServiceType()
					== CoreServiceType.CoreServiceTypeContactlessPaymentTriggeredOnBoard
					|| this.session.getServiceType()
					== CoreServiceType.CoreServiceTypeContactlessPaymentTriggeredOnBoardV2
					|| this.session.getServiceType()
					== CoreServiceType.CoreServiceTypePaymentReaderKernel) {
				this.transactionRequestId = response.getTransactionRequestID();
			} else if (this.session.getServiceType()
					!= CoreServiceType.CoreServiceTypePayment
					&& this.session.getServiceType()
					!= CoreServiceType.CoreServiceTypeRefund) {
				this.transactionRequestId = response.getTransactionRequestID();
			}

			this.notifyMccsAccounts(response.getMCCSAccountList());
		} else if ("REWARD_POINT_SELECTION"
				.equals(
						response.getType())) {
			if (AppConfig.getSettings().isPerformanceTestEnabled()
					&& AppConfig.getLogger().isInfoEnabled()) {
				AppConfig.getLogger().info("[PerformanceTest] Continue Payment EMV Cmd %i (Reward point Selection) Elapsed Time (ms) : %.0f",
						apduCounter++,
						CoreUtil.getInstance().getElapsedMillis());
			}
			this.actionRequired = ActionRequiredType.ActionRequiredTypeRewardPointSelection;

			// Same id rule as MID_SELECTION; a null reward point transaction leaves the listener
			// uncalled and the flow waiting.
			if (this.session.getServiceType()
					== CoreServiceType.CoreServiceTypeContactlessPaymentTriggeredOnBoard
					|| this.session.getServiceType()
					== CoreServiceType.CoreServiceTypeContactlessPaymentTriggeredOnBoardV2
					|| this.session.getServiceType()
					== CoreServiceType.CoreServiceTypePaymentReaderKernel) {
				this.transactionRequestId = response.getTransactionRequestID();
			} else if (this.session.getServiceType()
					!= CoreServiceType.CoreServiceTypePayment
					&& this.session.getServiceType()
					!= CoreServiceType.CoreServiceTypeRefund) {
				this.transactionRequestId = response.getTransactionRequestID();
			}

			this.notifyRewardPoint(response.getRewardPointTransaction());
		} else if ("GO_ONBOARD_PROCESSING"
				.equals(response.getType())) {
			if (AppConfig.getSettings().isPerformanceTestEnabled()
					&& AppConfig.getLogger().isInfoEnabled()) {
				AppConfig.getLogger().info("[PerformanceTest] Continue Payment EMV Cmd %d (Go Onboard Processing) Elapsed Time (ms) : %.0f",
						apduCounter++,
						CoreUtil.getInstance().getElapsedMillis());
			}
			// Onboard processing requires the reader's onboard kernel feature; without it the
			// payment ends with code 9996, the same code as an unknown reply.
			if (BaseDeviceManager.getInstance()
					.hasFeatures(
							EnumSet.of(ReaderSupportFeatureType.ReaderSupportFeatureTypeOnBoardKernel))) {
				if (AppConfig.getLogger().isDebugEnabled()) {
					AppConfig.getLogger().debug("Go Onboard !");
				}

				this.notifyOnboardProcessing();
			} else {
				if (AppConfig.getLogger().isDebugEnabled()) {
					AppConfig.getLogger().debug("%s but onboard feature not supported!",
							"GO_ONBOARD_PROCESSING");
				}

				ReaderException error = new ReaderException("SSMobileMPOSCoreErrorDomain", ErrorType.SSErrorTypeApplication, "9996", null, null, null, null);
				this.finishPayment(null, error);
			}
		} else if ("QUICK_CHIP".equals(response.getType())) {
			if (AppConfig.getSettings().isPerformanceTestEnabled()
					&& AppConfig.getLogger().isInfoEnabled()) {
				AppConfig.getLogger().info("[PerformanceTest] Continue Payment EMV Cmd %i (Reward point Selection) Elapsed Time (ms) : %.0f",
						apduCounter++,
						CoreUtil.getInstance().getElapsedMillis());
			}

			this.actionRequired = ActionRequiredType.ActionRequiredTypeQuickChip;

			// ContactlessPaymentTriggeredOnBoardV2 is not in the first test but passes the second,
			// so the outcome again is that the id is stored for all types except Payment and
			// Refund.
			if ((this.session.getServiceType()
					== CoreServiceType.CoreServiceTypeContactlessPaymentTriggeredOnBoard)
					|| (this.session.getServiceType()
					== CoreServiceType.CoreServiceTypePaymentReaderKernel)) {
				this.transactionRequestId = response.getTransactionRequestID();
			} else if ((this.session.getServiceType()
					!= CoreServiceType.CoreServiceTypePayment)
					&& (this.session.getServiceType()
					!= CoreServiceType.CoreServiceTypeRefund)) {
				this.transactionRequestId = response.getTransactionRequestID();
			}

			// The reply itself becomes the payment result, so finishPayment stores it on the
			// session and checks its status code.
			this.finishPayment(response, null);
		} else {
			if (AppConfig.getLogger().isDebugEnabled()) {
				AppConfig.getLogger().debug("Unknown EMV response from server");
			}
			ReaderException error = new ReaderException("SSMobileMPOSCoreErrorDomain", ErrorType.SSErrorTypeApplication, "9996", null, null, null, null);
			this.finishPayment(null, error);
		}
	}

	/**
	 * Stores a non-null result on the session, then resets and resumes the device, updates the
	 * retry counter and reversal lists, tells the listener, and restarts the event log service
	 * that begin stopped.
	 */
	public void finishPayment(PaymentDAO result, ReaderException error) {
		if (result != null) {
			this.session.setData(result);
		}

		// On a timeout with an error whose description equals that service-engine string, the
		// method returns before reset and before any callback, leaving the flags and reversal
		// entries as they were.
		if (CoreUtil.getInstance().isTimedOut() && error != null
				&& error.getDescription().equals("SSMobileServiceEngineErrorDomain")) {
			return;
		}

		this.reset();
		BaseDeviceManager.getInstance().resume();

		if (error != null) {
			// Errors whose primary info is 9012, 7006 or 7041 are recorded as a failed attempt in
			// RetryCounter; all errors reach the listener.
			if (error.getPrimaryInfo() != null && (error.getPrimaryInfo().equals(String.valueOf(9012))
					|| error.getPrimaryInfo().equals(String.valueOf(7006))
					|| error.getPrimaryInfo().equals(String.valueOf(7041)))) {
				RetryCounter.getInstance().recordAttempt();
			}
			if (this.listener != null) {
				this.listener.onResult(null, error);
			}
		} else {
			// The status code must parse as an integer or Integer.valueOf throws
			// NumberFormatException. Codes 100, 106, 127 and 2002 leave the retry counter and
			// reversal entries untouched. Any other code, e.g. 0, resets the counter and removes
			// the pending reversal entry unless this was a reward point inquiry. A null result,
			// app result or status skips this block.
			if (result != null
					&& result.getAppResult() != null
					&& result.getAppResult().getStatus() != null
					&& Integer.valueOf(result.getAppResult().getStatus().getCode()) != 100
					&& Integer.valueOf(result.getAppResult().getStatus().getCode()) != 106
					&& Integer.valueOf(result.getAppResult().getStatus().getCode()) != 127
					&& !"2002"
					.equals(result
							.getAppResult()
							.getStatus()
							.getCode())) {
				RetryCounter.getInstance().reset();
				if (!this.rewardPointInquiry) {
					if (this.refund) {
						CoreUtil.getInstance().removeTransactionFromRefundReversal();
					} else {
						CoreUtil.getInstance().removeTransactionFromReversal();
					}
				}
			}

			if (this.listener != null) {
				this.listener.onResult(result, null);
			}
		}

		// Runs on every path past the timeout check, error or not, and pairs with the stopService
		// call in begin.
		EventLogJobService.getInstance().resetService(this.session.getContext(), 0L);
	}

	/**
	 * Prepares this object for a new payment by storing the session and clearing actionRequired,
	 * transactionRequestId and stopped; it sets neither active nor inProgress. It also pauses the
	 * event log service until finishPayment.
	 */
	public void begin(CoreServiceTask.ServiceRequest session) {
		this.session = session;

		this.actionRequired = ActionRequiredType.ActionRequiredTypeNone;
		this.transactionRequestId = null;
		this.stopped = false;

		EventLogJobService.getInstance().stopService(session.getContext());
	}

	/**
	 * Notifies the listener before marking the flow in progress and installing the device
	 * listener; that listener ignores callbacks once reset has cleared inProgress.
	 */
	public void startCardRead() {
		if (this.listener != null) {
			this.listener.onStart();
		}

		this.inProgress = true;

		BaseDeviceManager.getInstance().setListener(new BaseDeviceManager.DataListener() {
			@Override
			public void onError(int error) {
				// The reader's error number becomes the ReaderException code as a string, e.g. 42
				// becomes "42", and ends the payment.
				if (!isInProgress(EmvPaymentFlow.this))
					return;

				ReaderException reader = new ReaderException(
						"SSMobileMPOSCoreErrorDomain",
						ErrorType.SSErrorTypeApplication,
						String.valueOf(error),
						null,
						null,
						null,
						null);

				finishPayment(null, reader);
			}

			@Override
			public void onPinData(byte[] data, boolean safe) {
				if (!EmvPaymentFlow.isInProgress(EmvPaymentFlow.this))
					return;

				// The payment timer is resumed before the data is handled, whichever branch
				// follows.
				CoreUtil.getInstance().resumePaymentTimer();

				// With signature handling on, the bytes go to applySignature and only a failure
				// there ends the payment; otherwise they reach the onRawResponse hook.
				if (AppConfig.getSettings().isSignatureHandlingEnabled()) {
					try {
						DefaultSettingsProvider.getInstance().applySignature(data, safe);
					} catch (ReaderException ex) {
						finishPayment(null, ex);
					}
				} else {
					onRawResponse(data);
				}
			}
		});
	}

	/**
	 * Passes a copy of a non-empty list, or null when the list is null or empty, so the listener
	 * never receives an empty list from here.
	 */
	public final void notifyMccsAccounts(List<MCCSAccountDAO> accounts) {
		ArrayList<MCCSAccountDAO> list = null;

		if ((accounts != null) && (accounts.size() > 0)) {
			list = new ArrayList<MCCSAccountDAO>(accounts);
		}

		if (this.listener != null) {
			this.listener.onMccsAccounts(list);
		}
	}

	/**
	 * pinData must be non-null; the listener is told before pinData is read. The method marks the
	 * flow in progress, copies the PIN prompt fields and the session's sync counter into an
	 * EncodeRequest, and sends it with the bypass flag.
	 */
	public void startPinVerification(PinVerificationDAO pinData) {

		if (this.listener != null) {
			this.listener.onPinVerification(pinData);
		}

		this.inProgress = true;

		EncodeRequest encode = new EncodeRequest();
		encode.setWidth(pinData.getPinVerificationType());
		encode.setHeight(pinData.getPinVerificationTimeout());
		encode.setQuality(pinData.getPinVerificationTryCounter());
		encode.setInverted(pinData.isPinVerificationHadError());
		encode.setCharset(pinData.getPinVerificationData());
		encode.setHeight(UserSession.getInstance().getSyncCounter());
		encode.setTitle(pinData.getAmountAuthorized());
		encode.setFormat(pinData.getCardHolderName());
		encode.setText(pinData.getApplicationLabel());
		encode.setErrorCorrection(pinData.getPan());

		// This callback mirrors the one in startCardRead, except that without signature handling
		// the bytes go to onReaderData, which throws in this class.
		BaseDeviceManager.getInstance().sendCommand(encode,
				pinData.isBypassPinEnabled(),
				new BaseDeviceManager.DataListener() {
					@Override
					public void onError(int error) {
						if (!isInProgress(EmvPaymentFlow.this))
							return;

						ReaderException reader = new ReaderException(
								"SSMobileMPOSCoreErrorDomain",
								ErrorType.SSErrorTypeApplication,
								String.valueOf(error),
								null,
								null,
								null,
								null);

						finishPayment(null, reader);
					}

					@Override
					public void onPinData(byte[] data, boolean safe) {
						if (!EmvPaymentFlow.isInProgress(EmvPaymentFlow.this))
							return;

						CoreUtil.getInstance().resumePaymentTimer();

						if (AppConfig.getSettings().isSignatureHandlingEnabled()) {
							try {
								DefaultSettingsProvider.getInstance().applySignature(data, safe);
							} catch (ReaderException ex) {
								finishPayment(null, ex);
							}
						} else {
							onReaderData(data, safe);
						}
					}
				});
	}

	public final void notifyOnboardProcessing() {
		if (this.listener != null) {
			this.listener.onOnboardProcessing();
		}
	}

	/**
	 * Same copy-or-null rule as notifyMccsAccounts.
	 */
	public final void notifyApplicationList(List<AppTerminalDAO> applications) {
		ArrayList<AppTerminalDAO> list = null;

		if ((applications != null) && (applications.size() > 0)) {
			list = new ArrayList<AppTerminalDAO>(applications);
		}

		if (this.listener != null) {
			this.listener.onApplicationList(list);
		}
	}

	/**
	 * A null reward point transaction is not passed on, so the listener gets no call in that case.
	 */
	public final void notifyRewardPoint(RewardPointTransactionDAO rewardPointTransaction) {
		if (rewardPointTransaction != null) {
			if (this.listener != null) {
				this.listener.onRewardPoints(rewardPointTransaction);
			}
		}
	}

	/**
	 * Runs one APDU on the reader and waits for the packet. A packet whose type and flags bytes
	 * are both 0x00 counts as no answer: the flow resets and ends with code 9997. Any other packet
	 * is forwarded to the service by respondApdu.
	 */
	public final void sendApduRequest(APDURequestDAO request) {
		BytePacket response = BaseDeviceManager.getInstance().buildEmvData(
				request.getCLA(),
				request.getINS(),
				request.getP1(),
				request.getP2(),
				request.getNc(),
				request.getNe(),
				HexUtils.hexToBytes(request.getData()),
				request.getCAS());

		if ((response.getType() == 0x00) && (response.getFlags() == 0x00)) {
			this.reset();

			ReaderException reader = new ReaderException(
					"SSMobileMPOSCoreErrorDomain",
					ErrorType.SSErrorTypeApplication,
					"9997",
					null,
					null,
					null,
					null);

			this.finishPayment(null, reader);
		} else {
			this.respondApdu(response);
		}
	}

	public final void readApduResponse(String command) {
		// Turns device auto-connect off before the blocking read of the crypto command's answer.
		BaseDeviceManager.getInstance().setAutoConnect(false);
		byte[] data = BaseDeviceManager.getInstance().readData(command);

		if (AppConfig.getSettings().isPerformanceTestEnabled()
				&& AppConfig.getLogger().isInfoEnabled()) {
			AppConfig.getLogger().info("[PerformanceTest] Reader Rsp APDU Elapsed Time (ms) : %.0f", CoreUtil.getInstance().getElapsedMillis());
		}

		// A missing or empty answer ends the payment with code 3032 if the reader still reports
		// connected, otherwise 9997.
		if ((data == null) || (data.length <= 0)) {
			this.reset();

			int error = 9997;
			if (BaseDeviceManager.getInstance().isConnectedState()) {
				error = 3032;
			}

			ReaderException reader = new ReaderException(
					"SSMobileMPOSCoreErrorDomain",
					ErrorType.SSErrorTypeApplication,
					String.valueOf(error),
					null,
					null,
					null,
					null);

			this.finishPayment(null, reader);
		} else {
			this.respondApduCrypto(data);
		}
	}

	/**
	 * Runs each crypto command in order and writes its answer back into the same request object,
	 * so the list sent on carries requests and answers together. The first empty answer stops the
	 * loop; the partial list is dropped and the payment ends with 3032 or 9997 depending on
	 * connection state. An empty input list ends the same way without touching the reader.
	 */
	public final void processApduCryptoList(List<APDUCryptoDAO> requestList) {
		BaseDeviceManager.getInstance().setAutoConnect(false);
		if ((requestList == null) || (requestList.size() <= 0)) {
			this.reset();

			int error = 9997;
			if (BaseDeviceManager.getInstance().isConnectedState()) {
				error = 3032;
			}

			ReaderException reader = new ReaderException(
					"SSMobileMPOSCoreErrorDomain",
					ErrorType.SSErrorTypeApplication,
					String.valueOf(error),
					null,
					null,
					null,
					null);

			this.finishPayment(null, reader);
		} else {
			boolean error = false;

			List<APDUCryptoDAO> responseList = new ArrayList<APDUCryptoDAO>();

			// countAID increments only when a timing line is logged, numbering the logged AIDs
			// from 1.
			int countAID = 1;
			long startTime = 0;
			for (APDUCryptoDAO apduReq : requestList) {
				if(AppConfig.getSettings().isPerformanceTestEnabled()) {
					startTime = System.currentTimeMillis();
				}
				byte[] response = BaseDeviceManager.getInstance()
						.readData(apduReq.getAPDURQCryptoString());

				if (AppConfig.getSettings().isPerformanceTestEnabled()
						&& AppConfig.getLogger().isInfoEnabled()) {
					AppConfig.getLogger().info("[PerformanceTest] Reader Rsp (AID %d) Elapsed Time (ms) : %.0f",
							countAID++,
							System.currentTimeMillis() - startTime);
				}

				if ((response == null) || (response.length <= 0)) {
					error = true;
					break;
				}

				apduReq.setAPDURSCryptoString(HexUtils.bytesToAscii(response, false));

				responseList.add(apduReq);
			}

			if (!error) {
				if (AppConfig.getSettings().isPerformanceTestEnabled()
						&& AppConfig.getLogger().isInfoEnabled()) {
					AppConfig.getLogger().info("[PerformanceTest] Reader Rsp APDU Elapsed Time (ms) : %.0f",
							CoreUtil.getInstance().getElapsedMillis());
				}

				this.respondApduCryptoList(responseList);
			} else {
				this.reset();

				int err = 9997;
				if (BaseDeviceManager.getInstance().isConnectedState()) {
					err = 3032;
				}

				ReaderException reader = new ReaderException(
						"SSMobileMPOSCoreErrorDomain",
						ErrorType.SSErrorTypeApplication,
						String.valueOf(err),
						null,
						null,
						null,
						null);

				this.finishPayment(null, reader);
			}
		}
	}

	/**
	 * Batch form of sendApduRequest: each command's data field is overwritten with the reader's
	 * hex answer. The first packet with type and flags both 0x00 stops the loop and ends the
	 * payment with 9997 whatever the connection state, as does an empty input list.
	 */
	public final void processApduList(List<APDUDAO> requestList) {
		if ((requestList == null) || (requestList.size() <= 0)) {
			this.reset();

			ReaderException reader = new ReaderException(
					"SSMobileMPOSCoreErrorDomain",
					ErrorType.SSErrorTypeApplication,
					"9997",
					null,
					null,
					null,
					null);

			this.finishPayment(null, reader);
		} else {
			boolean error = false;

			List<APDUDAO> responseList = new ArrayList<APDUDAO>();

			for (APDUDAO apduReq : requestList) {
				BytePacket response = BaseDeviceManager.getInstance().buildEmvData(
						apduReq.getCLA(),
						apduReq.getINS(),
						apduReq.getP1(),
						apduReq.getP2(),
						apduReq.getNc(),
						apduReq.getNe(),
						HexUtils.hexToBytes(apduReq.getData()),
						apduReq.getCAS());

				if ((response.getType() == 0x00) && (response.getFlags() == 0x00)) {
					error = true;
					break;
				}

				apduReq.setData(HexUtils.bytesToAscii(response.getPayload(), true));

				responseList.add(apduReq);
			}

			if (!error) {
				this.respondApduList(responseList);
			} else {
				this.reset();

				ReaderException reader = new ReaderException(
						"SSMobileMPOSCoreErrorDomain",
						ErrorType.SSErrorTypeApplication,
						"9997",
						null,
						null,
						null,
						null);

				this.finishPayment(null, reader);
			}
		}
	}
}
