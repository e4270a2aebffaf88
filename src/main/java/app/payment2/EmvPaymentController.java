/*
 * Drives a card payment or refund through a remote EMV service as a chain of requests that share
 * one session. begin sets the refund, reward-point inquiry and pre-auth flags and calls startEmv.
 * A successful start leads to initContinueEmv. Each later step arrives as a callback that builds a
 * request, posts it as a continue-payment call and passes the reply to handleResponse. An
 * APP_RESULT reply leads to endEmv and then finishPayment, and any ReaderException ends the
 * payment through finishPayment with the error. Each processServiceRequest call is made only while
 * active is true.
 */
package app.payment2;

import app.attestation.CoreUtil;

import cardreader.BaseDeviceManager;

import app.util.hex.HexUtils;

import error.ReaderException;

import my.com.elnefen.SSMobileMPOSCore.service.dao.AppTerminalDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.ApplicationIDDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.CorePaymentDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.EppTierDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.MCCSAccountDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.PaymentDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.RefundDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.emv.EMVTransactionDAO;

import mpos.model.AppConfig;
import mpos.model.CoreServiceType;

public class EmvPaymentController extends EmvPaymentFlow{

	public static EmvPaymentController instance;
	/**
	 * Set by startEmv for non-refund requests; its amount is sent by initContinueEmv and, when
	 * payment details are forwarded, by onTierConfig.
	 */
	public PaymentDAO payment = null;
	/**
	 * Set by startEmv for refunds; initContinueEmv sends its amount.
	 */
	public RefundDAO refund2 = null;

	public static EmvPaymentController getInstance() {
		if (instance == null){
            instance = new EmvPaymentController();
        }
        return instance;
	}

	/**
	 * Sends the card application the user picked as an APPSELECTION continue request. Only an
	 * ApplicationIDDAO reply is accepted; any other reply raises the error built by
	 * newInvalidResponseError, tagged with this step's name.
	 */
	@Override
	public void onStringResponse(String selectedAid) {

		ApplicationIDDAO appIdDAO = new ApplicationIDDAO();
		appIdDAO.setType("APPSELECTION");
		appIdDAO.setSelectedAID(selectedAid);
		// Every continue-payment request in this class carries the three flags set in begin; the
		// end-payment request in endEmv carries only refund.
		appIdDAO.setRefund(refund);
		appIdDAO.setRewardPointBalanceInquiry(rewardPointInquiry);
		appIdDAO.setPreAuth(preAuth);
		// When active is false the request is built but never sent, and the step does nothing
		// more.
		if(active) {
			try {

				// App ID API Call
				Object paymentResult2 = CoreServiceTask.getOnlineInstance().processServiceRequest(
						CoreServiceType.CoreServiceTypeEMVContinuePayment,
						appIdDAO,
						session);

				if (paymentResult2 instanceof ApplicationIDDAO) {
					ApplicationIDDAO result = (ApplicationIDDAO) paymentResult2;
					handleResponse(result);
				} else {
					throw newInvalidResponseError("respondAppSelection");
				}
			} catch(ReaderException e) {
				finishPayment(null, e);
			}

		}
	}

	/**
	 * Sends the selected cvmType; like the other continue steps, it accepts only an
	 * EMVTransactionDAO reply.
	 */
	@Override
	public void onCvmTypeSelected(String cvmType) {
		
		EMVTransactionDAO emvTransactionDAO = new EMVTransactionDAO();
		emvTransactionDAO.setCvmType(cvmType);
		emvTransactionDAO.setRefund(refund);
		emvTransactionDAO.setRewardPointBalanceInquiry(rewardPointInquiry);
		emvTransactionDAO.setPreAuth(preAuth);
		if(active){
			try {
				Object paymentResult2 = CoreServiceTask.getOnlineInstance().processServiceRequest(
						CoreServiceType.CoreServiceTypeEMVContinuePayment,
						emvTransactionDAO, session);

				// CVMType Result Call
				if (paymentResult2 instanceof EMVTransactionDAO) {
					EMVTransactionDAO result = (EMVTransactionDAO) paymentResult2;
					handleResponse(result);
				} else {
					throw newInvalidResponseError("respondCVMTypeSelection");
				}
			} catch(ReaderException e) {
				finishPayment(null, e);
			}
		}
	}

	/**
	 * Only the account ID of the chosen MCCS account is sent.
	 */
	@Override
	public void onMccsAccount(MCCSAccountDAO mccsAccountDAO) {
		
		EMVTransactionDAO emvTransactionDAO = new EMVTransactionDAO();
		emvTransactionDAO.setSelectedAccount(mccsAccountDAO.getAccountID());
		emvTransactionDAO.setRefund(refund);
		emvTransactionDAO.setRewardPointBalanceInquiry(rewardPointInquiry);
		emvTransactionDAO.setPreAuth(preAuth);
		if(active){
			try {
				Object paymentResult2 = CoreServiceTask.getOnlineInstance().processServiceRequest(
						CoreServiceType.CoreServiceTypeEMVContinuePayment,
						emvTransactionDAO,
						session
				);

				if (paymentResult2 instanceof EMVTransactionDAO) {
					EMVTransactionDAO result = (EMVTransactionDAO) paymentResult2;
					handleResponse(result);
				} else {
					throw newInvalidResponseError("respondMCCSAccountSelection");
				}
			} catch(ReaderException e) {
				finishPayment(null, e);
			}
		}
	}
	
	/**
	 * Delegates with no tier, so no plan code or term goes into the request.
	 */
	@Override
	public void onTerminalConfig(AppTerminalDAO appTerminalDAO) {
		onTierConfig(appTerminalDAO,null);
	}
	
	/**
	 * Sends the merchant and terminal IDs from appTerminalDAO and, when a tier is given, its plan
	 * code and its term as a string (term 12 becomes "12").
	 */
	@Override
	public void onTierConfig(AppTerminalDAO appTerminalDAO, EppTierDAO eppTierDAO) {
		EMVTransactionDAO emvTransactionDAO = new EMVTransactionDAO();
		emvTransactionDAO.setSelectedMID(appTerminalDAO.getMerchantID());
		emvTransactionDAO.setSelectedTID(appTerminalDAO.getTerminalID());
		if(eppTierDAO != null){
			emvTransactionDAO.setSelectedEppTierPlanCode(eppTierDAO.getPlanCode());
			emvTransactionDAO.setSelectedEppTierTerm(String.valueOf(eppTierDAO.getTerm()));
		}
		emvTransactionDAO.setRefund(refund);
		emvTransactionDAO.setRewardPointBalanceInquiry(rewardPointInquiry);
		emvTransactionDAO.setPreAuth(preAuth);
		// For forwarded details the stored payment's amount and reward-point transaction are
		// resent, but not for refunds, where startEmv stores refund2 instead.
		if(AppConfig.getSettings().isPaymentDetailsForwarded() && !refund){
			emvTransactionDAO.setAmount(payment.getAmount());
			emvTransactionDAO.setRewardPointTransaction(payment.getRewardPointTransaction());
		}
		if(active){
			try {
				Object paymentResult2 = CoreServiceTask.getOnlineInstance().processServiceRequest(
						CoreServiceType.CoreServiceTypeEMVContinuePayment,
						emvTransactionDAO,
						session);

				if (paymentResult2 instanceof EMVTransactionDAO) {
					EMVTransactionDAO result = (EMVTransactionDAO) paymentResult2;
					handleResponse(result);
				} else {
					throw newInvalidResponseError("respondMIDSelection");
				}
			} catch(ReaderException e) {
				finishPayment(null, e);
			}
		}
	}

	/**
	 * isEncrypted is passed on as the bypass-PIN flag. When it is true the PIN response is null;
	 * otherwise encryptedPinBlock is sent hex-encoded.
	 */
	@Override
	public void onReaderData(byte[] encryptedPinBlock, boolean isEncrypted) {

		EMVTransactionDAO emvTransactionDAO = new EMVTransactionDAO();
		emvTransactionDAO.setRefund(refund);
		emvTransactionDAO.setBypassPin(isEncrypted);
		emvTransactionDAO.setRewardPointBalanceInquiry(rewardPointInquiry);
		emvTransactionDAO.setPreAuth(preAuth);
		if(isEncrypted)
		{
			emvTransactionDAO.setPinVerificationResponse(null);

		} else
		{
			emvTransactionDAO.setPinVerificationResponse(HexUtils.bytesToHex(encryptedPinBlock));

		}
		if(active){
			try {
				Object paymentResult2 = CoreServiceTask.getOnlineInstance().processServiceRequest(
						CoreServiceType.CoreServiceTypeEMVContinuePayment,
						emvTransactionDAO,
						session
				);

				if (paymentResult2 instanceof EMVTransactionDAO) {
					EMVTransactionDAO result = (EMVTransactionDAO) paymentResult2;
					handleResponse(result);
				} else {
					throw newInvalidResponseError("respondPINVerification");
				}
			} catch(ReaderException e) {
				finishPayment(null, e);
			}
		}
	}

	/**
	 * Sends a continue request that carries only the three mode flags; the reply goes through
	 * handleResponse like any other step.
	 */
	@Override
	public void onPaymentReady() {
		EMVTransactionDAO emvTransactionDAO = new EMVTransactionDAO();
		emvTransactionDAO.setRefund(refund);
		emvTransactionDAO.setRewardPointBalanceInquiry(rewardPointInquiry);
		emvTransactionDAO.setPreAuth(preAuth);
		if(active){
			try {
				Object paymentResult2 = CoreServiceTask.getOnlineInstance().processServiceRequest(
						CoreServiceType.CoreServiceTypeEMVContinuePayment,
						emvTransactionDAO,
						session
				);

				if (paymentResult2 instanceof EMVTransactionDAO) {
					EMVTransactionDAO result = (EMVTransactionDAO) paymentResult2;
					handleResponse(result);
				} else {
					throw newInvalidResponseError("respondTransactionReqID");
				}

			} catch(ReaderException e) {
				finishPayment(null, e);
			}
		}
	}

	/**
	 * Sends the end-payment request. If the reply is a CorePaymentDAO, finishPayment receives the
	 * APP_RESULT passed in from handleResponse, not the end-payment reply.
	 */
	public final void endEmv(EMVTransactionDAO result) {
		// With performance testing on, this timer is read after the request to log the elapsed
		// milliseconds.
		if(AppConfig.getSettings().isPerformanceTestEnabled()) CoreUtil.getInstance().markStartTime(); // Performance Test
		CorePaymentDAO corePaymentDAO = new CorePaymentDAO();
		corePaymentDAO.setRefund(refund);
		if(active){
			try {
				Object paymentResult2 = CoreServiceTask.getOnlineInstance().processServiceRequest(
						CoreServiceType.CoreServiceTypeEMVEndPayment,
						corePaymentDAO,
						session
				);
				if(AppConfig.getSettings().isPerformanceTestEnabled() && AppConfig.getLogger().isEnabled()) { // Performance Test
					AppConfig.getLogger().log("[PerformanceTest] End Payment EMV Elapsed Time (ms) : %.0f", CoreUtil.getInstance().getElapsedMillis());
				}
				if (paymentResult2 instanceof CorePaymentDAO) {
					finishPayment(result,null);
				} else {
					throw newInvalidResponseError("doEndEMV");
				}

			} catch(ReaderException e) {
				finishPayment(null, e);
			}
		}
	}

	/**
	 * Makes the first continue request after a successful start. It sends other amount 0 and
	 * transaction type 0, plus the amount from refund2 or from payment, and leaves the amount
	 * unset when that object is null.
	 */
	public final void initContinueEmv() {
		if(AppConfig.getSettings().isPerformanceTestEnabled()) {
			CoreUtil.getInstance().markStartTime(); // Performance Test
			apduCounter = 1;
		}
		EMVTransactionDAO emvTransactionDAO = new EMVTransactionDAO();
		emvTransactionDAO.setAmountOther(0);
		emvTransactionDAO.setTrxType(0);
		emvTransactionDAO.setRefund(refund);
		emvTransactionDAO.setRewardPointBalanceInquiry(rewardPointInquiry);
		emvTransactionDAO.setPreAuth(preAuth);
		// With forwarded details, preAuth from payment replaces the flag set in begin, except for refunds.
		if(AppConfig.getSettings().isPaymentDetailsForwarded() && !refund) emvTransactionDAO.setPreAuth(payment.isPreAuth());
		if(refund) {
			if(refund2 != null) emvTransactionDAO.setAmount(refund2.getAmount());
		} else {
			if(payment != null) emvTransactionDAO.setAmount(payment.getAmount());
		}
		if(active){
			try {
				Object paymentResult2 = CoreServiceTask.getOnlineInstance().processServiceRequest(
						CoreServiceType.CoreServiceTypeEMVContinuePayment,
						emvTransactionDAO,
						session
				);

				if (paymentResult2 instanceof EMVTransactionDAO) {
					EMVTransactionDAO result = (EMVTransactionDAO) paymentResult2;
					handleResponse(result);
				} else {
					throw newInvalidResponseError("doInitContinueEMV");
				}

			} catch (ReaderException e) {
				finishPayment(null, e);
			}
		}
	}

	/**
	 * Tags the request with the device name as its KSN. It then keeps the request as refund2 or
	 * payment according to refund, and for payments hands the MID to the device factory. The
	 * request must be a RefundDAO when refund is true and a PaymentDAO otherwise, or the cast
	 * throws ClassCastException.
	 */
	public final void startEmv(CorePaymentDAO corePaymentDAO) {
		if(AppConfig.getSettings().isPerformanceTestEnabled()) CoreUtil.getInstance().markStartTime(); // Performance Test
		corePaymentDAO.setKSN(BaseDeviceManager.getInstance().getDeviceName());
		corePaymentDAO.setRefund(refund);
		if(refund) refund2 = (RefundDAO) corePaymentDAO;
		else {
			payment = (PaymentDAO) corePaymentDAO;
			BaseDeviceManager.getFactory().setMerchantId(payment.getMID());
		}
		if(active){
			try {

				// Start EMV API Call
				Object paymentResult2 = CoreServiceTask.getOnlineInstance().processServiceRequest(
						CoreServiceType.CoreServiceTypeEMVStartPayment,
						corePaymentDAO,
						session
				);
				if(AppConfig.getSettings().isPerformanceTestEnabled() && AppConfig.getLogger().isEnabled()) { // Performance Test
					AppConfig.getLogger().log("[PerformanceTest] Start Payment EMV Elapsed Time (ms) : %.0f", CoreUtil.getInstance().getElapsedMillis());
				}

				// Only after a valid start reply are CoreUtil's pending transactions cleared and
				// the continue phase begun.
				if (paymentResult2 instanceof CorePaymentDAO) {
					CoreUtil.getInstance().removeAllPendingTransactions();
					initContinueEmv();
				} else {
					throw newInvalidResponseError("doStartEMV");
				}
			} catch (ReaderException e) {
				finishPayment(null, e);
			}
		}
	}

	/**
	 * Every reply first goes to the superclass. An APP_RESULT reply then ends the session, and
	 * unless details are forwarded, the local transactionRequestId is written into its app result
	 * first. Such replies must be EMVTransactionDAO instances for the cast to succeed.
	 */
	@Override
	public void handleResponse(PaymentDAO result) {
		super.handleResponse(result);
		if("APP_RESULT".equals(result.getType())) {
			if(!AppConfig.getSettings().isPaymentDetailsForwarded()) result.getAppResult().setTransactionRequestID(transactionRequestId);
			endEmv((EMVTransactionDAO)result);
		}
	}

	/**
	 * Reads the mode flags from a payment request, or fixes them for a refund request (refund
	 * true, the other two false); any other service type keeps the earlier flags. The session is
	 * validated except for reward-point inquiries. active must be set before startEmv, since every
	 * request checks it.
	 */
	@Override
	public void begin(CoreServiceTask.ServiceRequest request) {
		super.begin(request);
		serviceType = request.getServiceType();
		if(serviceType == CoreServiceType.CoreServiceTypePayment) {
			refund = ((PaymentDAO)request.getData()).isRefund();
			rewardPointInquiry = ((PaymentDAO)request.getData()).isRewardPointBalanceInquiry();
			preAuth = ((PaymentDAO)request.getData()).isPreAuth();
		} else if(serviceType == CoreServiceType.CoreServiceTypeRefund){
			refund = true;
			rewardPointInquiry = false;
			preAuth = false;
		}
		if(!rewardPointInquiry) CoreServiceTask.getOnlineInstance().validateSession();
		active = true;
		startEmv((CorePaymentDAO) request.getData());
	}

}
