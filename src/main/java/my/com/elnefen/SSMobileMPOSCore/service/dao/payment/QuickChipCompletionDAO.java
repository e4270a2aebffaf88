package my.com.elnefen.SSMobileMPOSCore.service.dao.payment;

/**
 * Completion of a quick-chip payment: the payment's transaction, reference and final amount, sent
 * with the fields of PaymentDAO. Its own type tells the service handler which call it is.
 */
public class QuickChipCompletionDAO extends PaymentDAO {
}
