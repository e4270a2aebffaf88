package app.service;

import java.util.List;

import my.com.elnefen.SSMobileMPOSCore.service.dao.AppTerminalDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.ApplicationIDDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.InstantRebateDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.MCCSAccountDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.RewardPointTransactionDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.emv.PinVerificationDAO;

/**
 * Told by CoreServiceTask what the payment screen must show or ask for during a card payment.
 */
public interface PaymentUiListener {
    void onStart();

    void onReaderPrompt();

    void onTransactionRequest();

    void onCvmTypeSelection();

    void onReset();

    void onApplicationList(List<AppTerminalDAO> terminals);

    void onApplicationSelection(List<ApplicationIDDAO> applicationIds);

    void onMccsAccounts(List<MCCSAccountDAO> mccsAccounts);

    void onRewardPoints(RewardPointTransactionDAO rewardPoint);

    void onInstantRebate(InstantRebateDAO instantRebate);

    void onPinVerification(PinVerificationDAO pinVerification);

    void onPinRequired(PinVerificationDAO pinVerification);
}
