package app.payment2;

import error.ReaderException;

import mpos.model.CoreServiceType;

import my.com.elnefen.SSMobileMPOSCore.service.dao.model.BraneliaInitModelDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.model.InitModelDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.CorePaymentDAO;

/**
 * The core's simulate mode (SIMULATE_MODE, AppConfig's dispatch mode): service calls are answered on the
 * device without a server, and the reader's PIN and card data are handed on to the EMV payment in progress.
 */
public class DefaultSettingsProvider extends EmvPaymentFlow {
	public static DefaultSettingsProvider instance;
	public final PinCallback pinCallback = new PinCallback(this);

	public static synchronized DefaultSettingsProvider getInstance() {
		if (instance == null) {
			instance = new DefaultSettingsProvider();
		}
		return instance;
	}

	/**
	 * A simulated call succeeds: the request comes back as its own answer, with no error, and a payment
	 * is reported to the listener as done.
	 */
	public Object dispatchService(CoreServiceType serviceType, Object request) throws ReaderException {
		if (request instanceof CorePaymentDAO && listener != null) {
			listener.onResult((CorePaymentDAO) request, null);
		}
		return request;
	}

	/**
	 * The simulated session start: an answer with no error and the request's token, from the coupon
	 * server's init when couponServer is set.
	 */
	public Object buildInitResponse(Object request, boolean refresh, boolean couponServer) {
		if (couponServer) {
			BraneliaInitModelDAO response = new BraneliaInitModelDAO();
			response.setPkXML(((BraneliaInitModelDAO) request).getPkXML());
			return response;
		}
		InitModelDAO response = new InitModelDAO();
		response.setPkXML(((InitModelDAO) request).getPkXML());
		return response;
	}

	/**
	 * The reader's data (a PIN block, or none when safe says the PIN was bypassed) goes on to the EMV
	 * payment in progress.
	 */
	public void applySignature(byte[] data, boolean safe) throws ReaderException {
		EmvPaymentController.getInstance().onReaderData(data, safe);
	}
}
