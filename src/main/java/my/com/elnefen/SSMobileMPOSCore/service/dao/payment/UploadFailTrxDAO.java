/*
 * Describes a failed-transaction upload: three reader fields sent in the request, an MD5 hash read
 * from the reply, and an async flag kept only on the client. The constructor calls ServiceDAO's
 * setInitData, then copies reader details only when the device manager reports paused and a
 * non-empty model. Otherwise the reader fields stay null until setReaderData is called directly.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.payment;

import cardreader.BaseDeviceManager;

import my.com.elnefen.SSMobileMPOSCore.service.dao.ServiceDAO;

import annotation.ResponseField;
import annotation.RequestField;

/**
 * @class UploadFailTrxDAO
 *
 */
public class UploadFailTrxDAO extends ServiceDAO {

	@RequestField
	private String readerModel;
	@RequestField
	private String readerManufacturer;
	@RequestField
    private String readerFirmwareVersion;
	
	@ResponseField
	private String MD5Hash;
	
	// async flag
	transient private boolean isAsyncProcess;
	
	public UploadFailTrxDAO() {
		super.setInitData();		
		if (BaseDeviceManager.getInstance().isPaused() &&
				BaseDeviceManager.getInstance().getModel() != null &&
                !BaseDeviceManager.getInstance().getModel().isEmpty()) {
			// This condition is stricter than the one in PaymentDAO: the device manager must also
			// report paused before any reader data is copied.
			setReaderData();
		}
	}
	
	public String getMD5Hash() {
		return MD5Hash;
	}
	
	/**
	 * The flag is transient, so Java serialization leaves it out. It defaults to false and is set
	 * only through setAsyncProcess.
	 */
	public boolean  isAsyncProcess() {
		return isAsyncProcess;
	}
	
	public void setAsyncProcess( boolean flag ) {
		this.isAsyncProcess = flag;
	}
	
	public void setMD5Hash(String MD5Hash) {
		this.MD5Hash = MD5Hash;
	}
	
	/**
	 * Refreshes the three reader fields from BaseDeviceManager without a model check of its own,
	 * so whatever getModel returns, including null, is stored.
	 */
	public void setReaderData() {	
		this.readerFirmwareVersion = BaseDeviceManager.getInstance().getVersion();
		this.readerManufacturer = BaseDeviceManager.getInstance().getSerialNumber();
		this.readerModel = BaseDeviceManager.getInstance().getModel();
	}
	
}
