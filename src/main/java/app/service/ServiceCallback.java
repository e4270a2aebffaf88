package app.service;

import error.ReaderException;
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType;

/**
 * Told the outcome of one service call: the response DAO, or the error.
 */
public interface ServiceCallback {
    void onSuccess(SSMobileCoreEnumType.ServiceType serviceType, Object response);

    void onError(SSMobileCoreEnumType.ServiceType serviceType, ReaderException error);
}
