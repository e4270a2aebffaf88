/*
 * Sends service requests as JSON over a connection shared through EngineFacade and decodes each
 * response into an object of the request's own class, with optional encryption. onInvoke connects
 * and uses token mode; onInvokeFlagged uses non-token mode and either sends a request or fetches a
 * raw string through handleRawResponse. sendRequest encodes, sets headers and posts, then
 * processResponse maps the status, decrypts, decodes and validates. The nonce and session key
 * remembered from one request are what validateResponse checks the matching response against.
 */
package app.service;

import app.codec.TextUtil;
import app.config.ServiceSettings;
import handler.ServiceHandler;
import handler.ServiceHandlerKeyType;
import handler.ServiceHandlerType;
import app.json.JsonUtils;
import app.logging.NoOpLogger;
import com.google.gson.Gson;
import error.ErrorType;
import error.ReaderException;
import lombok.SneakyThrows;

import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.Map;

import my.com.elnefen.SSMobileServiceEngine.dao.BaseServiceDAO;
import my.com.elnefen.SSMobileServiceEngine.dao.BaseServiceErrorDAO;

/**
 * Uses inRequest, token and type inherited from ServiceHandler. With inRequest set, token is used
 * as the response in place of network I/O.
 */
public final class ServiceEngine extends ServiceHandler {
    /**
     * Built in the constructor from the same settings and random source. It holds the public key
     * exchanged through readToken and onSend and performs request encryption and response
     * decryption.
     */
    public final KeyManager cryptoHandler;
    /**
     * Set by each entry point before sending: true from onInvoke, false from onInvokeFlagged. It
     * controls gzip, which encryption call is used, whether the session key or nonce is captured,
     * and how a 408 status is treated.
     */
    public boolean tokenMode = false;
    /**
     * The session key of the last non-token DAO request. validateResponse rejects a response whose
     * key is empty or equal to this value.
     */
    public String sessionKey = null;
    /**
     * The nonce of the last request. encodeRequest writes it for any DAO, and sendRequest writes
     * it for the V2 type outside token mode; validateResponse compares the response nonce against
     * it.
     */
    public String nonce = null;

    /**
     * Holds the start time, then briefly the elapsed time, and is reset to 0 after logging. It is
     * only touched when the performance logger is not a NoOpLogger.
     */
    public long  serviceStartTime;

    /**
     * The single Gson instance used both to encode requests and to decode responses.
     */
    public final Gson gson = JsonUtils.createGson();

    public ServiceEngine(ServiceSettings settings, ServiceHandlerType type, SecureRandom random) {
        super(settings, type, random);

        cryptoHandler = new KeyManager(settings, random);
    }

    /**
     * Disconnects the connection that sendRequest and processResponse also use.
     */
    @Override public void onDisconnect() {
        ConnectionStrategy connection = EngineFacade.getConnection();
        connection.disconnect();
    }

    @Override
    public String readToken() throws ReaderException {
        return cryptoHandler.getPublicKey();
    }

    @Override
    public void onSend(String data) {
        cryptoHandler.setPublicKey(data);
    }

    @Override
    @SneakyThrows
    public Object onInvoke(String desc, Object obj) {
        // Must be set before sendRequest runs, because that method and processResponse both branch
        // on it.
        tokenMode = true;

        ConnectionStrategy connection = EngineFacade.getConnection();
        // Only this entry point connects; onInvokeFlagged does not.
        connection.connect();

        return sendRequest(desc, obj);
    }

    @Override
    @SneakyThrows
    public Object onInvokeFlagged(String desc, Object obj, boolean asToken) {
        tokenMode = false;
        // asToken true sends obj as a request. false ignores obj and fetches a raw string for
        // desc.
        return asToken ? sendRequest(desc, obj) : handleRawResponse(desc);
    }

    /**
     * False for null and for any object that is not a BaseServiceDAO.
     */
    public final boolean isServiceDao(Object result) {
        return result != null && result instanceof BaseServiceDAO;
    }

    @SneakyThrows
    public final Object handleRawResponse(String desc) {
        // A stored error from an earlier call is rethrown unless inRequest is set.
        ReaderException err = EngineFacade.getLastError().getResult();
        String responseData;

        if (!inRequest && err != null) throw err;

        if (inRequest)
            responseData = token;
        else
            responseData = EngineFacade.getConnection().fetch(desc);

        if (!TextUtil.isNullOrEmpty(responseData)) {
            // When decryption returns null, the raw text is returned instead. The result is always
            // a String, never a decoded object.
            String decrypted = (EngineFacade.isEncryptionEnabled()) ?
                    cryptoHandler.decryptResponse(responseData) : responseData;
            return decrypted != null ? decrypted : responseData;
        }

        if (EngineFacade.getLogger().isVerboseEnabled() )
            EngineFacade.getLogger().info("Error occurred due to empty or null service response!");

        // Reached only when the response is null or empty.
        throw new ReaderException("SSMobileServiceEngine", ErrorType.SSErrorTypeApplication
                , "9996"
                , null
                , null
                , null
                , null
        );
    }

    @SneakyThrows
    public final Object sendRequest(String desc, Object obj) {
        String data = null, encryptedData = null, responseData = null;
        ReaderException err;

        // A null request is rejected with 9994 before any field or connection is touched.
        if (obj == null) {
            if (EngineFacade.getLogger().isVerboseEnabled())
                EngineFacade.getLogger().info("Error occurred due to empty service object!");

            throw new ReaderException("SSMobileServiceEngine", ErrorType.SSErrorTypeApplication
                    , "9994"
                    , null
                    , null
                    , null
                    , null
            );
        }

        // A start time is taken only when a real performance logger is configured.
        if (!(EngineFacade.getPerformanceLogger() instanceof NoOpLogger))
            this.serviceStartTime = System.currentTimeMillis();

        err = EngineFacade.getLastError().getResult();

        // Unless inRequest is set, a pending error from a previous call aborts this one before
        // anything is sent.
        if (!inRequest && err != null) throw err;

        // Outside token mode, the request's nonce (V2 type) or session key (other types) is
        // remembered, so that validateResponse can require the server to return a different one.
        if (!tokenMode && isServiceDao(obj)) {
            if (type == ServiceHandlerType.ServiceHandlerTypeOnlineSessionBasedV2)
                nonce = ((BaseServiceDAO) obj).getNonce();
            else
                sessionKey = ((BaseServiceDAO) obj).getSessionKey();
        }

        // Besides serialising, encodeRequest copies a DAO's nonce into the nonce field for every
        // handler type.
        data = this.encodeRequest(obj);

        if (EngineFacade.getLogger().isVerboseEnabled())
            EngineFacade.getLogger().info("Request JSON :: " + data);

        // The gzip header is added only in token mode.
        if (EngineFacade.isGzipEnabled() && tokenMode) {
            if (EngineFacade.getLogger().isVerboseEnabled())
                EngineFacade.getLogger().info("GZIP enabled");

            EngineFacade.getConnection().addHeader("Compression-Method"
                    , "gzip"
            );
        }

        // Custom headers are added to the shared connection on every request, in the map's
        // iteration order.
        if (EngineFacade.getCustomHeaders() != null) {
            if (EngineFacade.getLogger().isVerboseEnabled())
                EngineFacade.getLogger().info("Add CustomHttpHeader...");

            for (Map.Entry<String, String> entry : EngineFacade.getCustomHeaders().entrySet()) {
                if (EngineFacade.getLogger().isVerboseEnabled()) {
                    EngineFacade.getLogger().info(entry.getKey() + " - " + entry.getValue());
                }

                EngineFacade.getConnection().addHeader(entry.getKey(), entry.getValue());
            }
        }

        // Encrypted bodies are labelled text/plain, and plain bodies application/json.
        if (EngineFacade.isEncryptionEnabled()) {
            EngineFacade.getConnection().addHeader("Content-Type", "text/plain");

            if (tokenMode) {
                // In token mode, encrypt is called with a key type chosen by handler type;
                // non-token mode calls encryptRequest instead.
                encryptedData = (type == ServiceHandlerType.ServiceHandlerTypeOnlineSessionBasedV2)
                        ? cryptoHandler.encrypt(ServiceHandlerKeyType.ServiceHandlerKeyTypeTokenBasedInit, data)
                        : cryptoHandler.encrypt(ServiceHandlerKeyType.ServiceHandlerKeyTypeDefault, data);
            } else {
                encryptedData = cryptoHandler.encryptRequest(data);
            }

            if (EngineFacade.getLogger().isVerboseEnabled())
                EngineFacade.getLogger().info("Encrypted Request JSON :: " + encryptedData);

            // With inRequest set, the inherited token becomes the response and nothing is posted.
            // The unencrypted branch below does the same.
            if (inRequest) {
                responseData = token;
                if (EngineFacade.getLogger().isVerboseEnabled()) {
                    EngineFacade.getLogger().info("Response JSON :: ");
                    logLargeText(responseData);
                }
            } else {
                responseData = EngineFacade.getConnection().post(desc, encryptedData);
                if (EngineFacade.getLogger().isVerboseEnabled())
                    EngineFacade.getLogger().info("Encrypted Response JSON :: " + responseData);
            }
        } else {
            EngineFacade.getConnection().addHeader("Content-Type", "application/json");
            if (inRequest) {
                responseData = token;
            } else {
                responseData = EngineFacade.getConnection().post(desc, data);
            }
            if (EngineFacade.getLogger().isVerboseEnabled()) {
                EngineFacade.getLogger().info("Response JSON :: ");
                logLargeText(responseData);
            }
        }

        // The check that serviceStartTime is above 0 skips logging when no start time was taken.
        // The elapsed value is written through error() but only when info is enabled, and is then
        // reset.
        if (!(EngineFacade.getPerformanceLogger() instanceof NoOpLogger)
            && this.serviceStartTime > 0)
        {
            this.serviceStartTime = System.currentTimeMillis() - this.serviceStartTime;
            if (EngineFacade.getPerformanceLogger().isInfoEnabled()) {
                EngineFacade.getPerformanceLogger().error("PerformanceTest - Service IO : %s (ms)"
                        , String.valueOf(this.serviceStartTime)
                );
            }
            this.serviceStartTime = 0;
        }

        // the response is parsed into a fresh instance of the request's class
        try {
            // Creating the new instance by reflection needs an accessible no-argument constructor
            // on the request class. Any failure here becomes 9994.
            obj = Class.forName(obj.getClass().getName()).newInstance();
        } catch (Exception ignored) {
            throw new ReaderException("SSMobileServiceEngine", ErrorType.SSErrorTypeApplication
                    , "9994"
                    , null
                    , null
                    , null
                    , null
            );
        }

        return processResponse(responseData, obj);
    }

    @SneakyThrows
    public final Object processResponse(String response, Object responseObj) {
        ReaderException responseError = null;
        Integer httpStatus = null;

        ConnectionStrategy connection = EngineFacade.getConnection();
        httpStatus = connection.getStatusCode();
        // With inRequest set, the status is forced to 200, so the stored token is handled as a
        // successful response.
        httpStatus = inRequest ? Integer.valueOf(HttpURLConnection.HTTP_OK) : httpStatus;

        if (EngineFacade.getLogger().isVerboseEnabled())
            EngineFacade.getLogger().info("Service Http Status Code : " + httpStatus);

        // Only 200 and 408 go on to decoding. A 500 becomes 1002 with the body attached twice, a
        // 302 becomes 2002, and any other status becomes 9996.
        if ( httpStatus != HttpURLConnection.HTTP_OK && httpStatus != HttpURLConnection.HTTP_CLIENT_TIMEOUT )
        {
            if (EngineFacade.getLogger().isVerboseEnabled())
                EngineFacade.getLogger().info("Error occurred due to error http status " + httpStatus);

            if (httpStatus == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                throw new ReaderException("SSMobileServiceEngine", ErrorType.SSErrorTypeApplication
                        , "1002"
                        , null
                        , response
                        , "1002"
                        , response
                );
            } else if (httpStatus == HttpURLConnection.HTTP_MOVED_TEMP) {
                throw new ReaderException("SSMobileServiceEngine", ErrorType.SSErrorTypeApplication
                        , "2002"
                        , null
                        , response
                        , null
                        , null
                );
            } else {
                throw new ReaderException("SSMobileServiceEngine", ErrorType.SSErrorTypeApplication
                        , "9996"
                        , null
                        , response
                        , null
                        , null
                );
            }
        }

        Object result = null;

        try {
            String decryptedResponse = null;
            // The status here is 200 or 408, so this branch runs only for a 408 in token mode. The
            // body is decoded without decryption or validation, and a parse failure is ignored,
            // leaving result null.
            if ((httpStatus != HttpURLConnection.HTTP_OK
                 && (tokenMode || httpStatus != HttpURLConnection.HTTP_CLIENT_TIMEOUT)))

            {
                if (EngineFacade.getLogger().isVerboseEnabled()) {
                    EngineFacade.getLogger().info("Final Response JSON :: ");
                    logLargeText(JsonUtils.prettyPrintJson(response));
                }

                if (!TextUtil.isNullOrEmpty(response)) {
                    try {
                        result = decodeResponse(response, responseObj);
                    } catch (ReaderException ignored) { }
                }
            }

            else {
                // Runs for a 200 in either mode, and for a 408 outside token mode. Decryption is
                // skipped when encryption is off or inRequest is set, and an empty decryption
                // falls back to the raw body.
                decryptedResponse = response;
                if (!EngineFacade.isEncryptionEnabled() || inRequest)
                    decryptedResponse = response;
                else if (!TextUtil.isNullOrEmpty(decryptedResponse))
                    decryptedResponse = cryptoHandler.decryptResponse(response);
                if (TextUtil.isNullOrEmpty(decryptedResponse)) decryptedResponse = response;

                if (EngineFacade.getLogger().isVerboseEnabled()) {
                    EngineFacade.getLogger().info("Final Response JSON :: ");
                    logLargeText(JsonUtils.prettyPrintJson(decryptedResponse));
                }

                // Only an empty raw body gets here, since an empty decryption was already replaced
                // by the raw body.
                if (TextUtil.isNullOrEmpty(decryptedResponse)) {
                    if (EngineFacade.getLogger().isVerboseEnabled())
                        EngineFacade.getLogger().info("Error occurred due to empty or null service response!");

                    throw new ReaderException("SSMobileServiceEngine", ErrorType.SSErrorTypeApplication
                            , "9996"
                            , null
                            , null
                            , null
                            , null
                    );
                }

                // an invalid session key or nonce (9999) is held back and only rethrown for service DAO results
                try {
                    String innerDecode = decryptedResponse;
                    result = decodeResponse(innerDecode, responseObj);
                    // The nonce-equality check in validateResponse is enabled only for the V2
                    // type, outside token mode, with session-based mode on.
                    result = validateResponse(result
                                    , type == ServiceHandlerType.ServiceHandlerTypeOnlineSessionBasedV2 &&
                                    !tokenMode &&
                                    EngineFacade.isSessionBased()
                    );
                } catch (ReaderException r) {
                    responseError = r;

                    if (!responseError.getPrimaryInfo().equalsIgnoreCase("9999") )
                        throw responseError;
                }
            }

            // A 408 always ends in an exception. A DAO error code of 2002 gives 2002, any other
            // DAO error gives 1002 carrying that code and message, and otherwise a bare 1002 is
            // thrown.
            if (httpStatus == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                if (  isServiceDao(result) ) {
                    BaseServiceErrorDAO error = ((BaseServiceDAO) result).getError();
                    if (error != null) {
                        if (error.getCode().equals("2002"))
                            throw new ReaderException( "SSMobileServiceEngine"
                                                     , ErrorType.SSErrorTypeApplication
                                                     , "2002"
                                                     , null
                                                     , null
                                                     , null
                                                     , null
                            );
                        throw new ReaderException("SSMobileServiceEngine"
                                                , ErrorType.SSErrorTypeApplication
                                                , "1002"
                                                , null
                                                , null
                                                , error.getCode()
                                                , error.getMessage()
                        );
                    }
                }

                throw new ReaderException("SSMobileServiceEngine"
                                        , ErrorType.SSErrorTypeApplication
                                        , "1002"
                                        , null
                                        , null
                                        , null
                                        , null
                );
            }

            if (isServiceDao(result) && responseError !=  null)
                throw  responseError;

        } catch (ReaderException error) {
            // A 2002 passes through unchanged; setting it again leaves the value as it was.
            if (error.getPrimaryInfo().equals("2002")) {
                error.setPrimaryInfo("2002");
                throw error;
            }

            // For a 408, any error other than 1002 with no secondary info is rewrapped. For
            // example, a 9994 from decoding becomes primary 1002 with secondary 9994.
            if (  httpStatus == HttpURLConnection.HTTP_CLIENT_TIMEOUT
               && !error.getPrimaryInfo().equalsIgnoreCase("1002")
               && TextUtil.isNullOrEmpty(error.getSecondaryInfo())
            ) {
                error.setSecondaryInfo(error.getPrimaryInfo());
                error.setPrimaryInfo("1002");
            }

            throw error;
        } catch (Exception exception) {
            // Any exception that is not a ReaderException, thrown while decrypting, decoding,
            // validating or pretty-printing, becomes 9996.
            if (EngineFacade.getLogger().isVerboseEnabled())
                EngineFacade.getLogger().debug("Caught non-SSError during postProcessPostJSONServiceImpl !");

            throw new ReaderException("SSMobileServiceEngine"
                                    , ErrorType.SSErrorTypeApplication
                                    , "9996"
                                    , null
                                    , null
                                    , null
                                    , null
            );
        }

        return result;
    }

    /**
     * Serialises obj with Gson and, for a DAO, also records its nonce. Any failure becomes 9994.
     * The pretty-printed JSON is logged here, and sendRequest logs the raw JSON again.
     */
    public final String encodeRequest(  Object obj) throws ReaderException
    {
        String encodedRequest = null;

        try {
            if (isServiceDao(obj))
                nonce = ((BaseServiceDAO)obj).getNonce();

            encodedRequest = gson.toJson(obj);

            if ( EngineFacade.getLogger().isVerboseEnabled() ) {
                String requestJson = JsonUtils.prettyPrintJson(encodedRequest);
                EngineFacade.getLogger().info("Request JSON :: " + requestJson);
            }
        } catch( Exception ignored){
            if( EngineFacade.getLogger().isDebugEnabled() )
                EngineFacade.getLogger().debug("Something happened during Request JSON Encoding!");

            throw new ReaderException("SSMobileServiceEngine"
                                    , ErrorType.SSErrorTypeApplication
                                    , "9994"
                                    , null
                                    , null
                                    , null
                                    , null
            );
        }

        return encodedRequest;
    }

    // logs the text in chunks of 3000 characters
    public final void logLargeText(String text) {
        // Null or empty text logs one fixed message and returns.
        if ( text == null || text.isEmpty() ) {
            EngineFacade.getLogger().info("Response log is Empty!!");
            return;
        }

        // For example, 7000 characters log as 0-3000, 3000-6000 and 6000-7000, and the last pass
        // clears next. At exactly 6000 characters, the third pass finds start equal to the length
        // and returns.
        int limit = 3000;
        int start = 0;
        int end = limit;
        boolean next = true;

        while (next) {
            if(start >= text.length())
                return;

            if(end > text.length()) {
                end = text.length();
                next = false;
            }

            EngineFacade.getLogger().info(text.substring(start, end));
            start = end;
            end = end + limit ;
        }
    }

    /**
     * Only the runtime class of obj is used, and its field values are ignored. A null obj or any
     * Gson failure becomes 9994.
     */
    public final Object decodeResponse(String response, Object obj) throws ReaderException {
        Object responseObject;
        try {
            if (obj == null)
                throw new RuntimeException("Error occurred due to serviceObject is NULL!");

            responseObject = gson.fromJson(response, obj.getClass());

        } catch(Exception ignored){
            if( EngineFacade.getLogger().isDebugEnabled() ) {
                EngineFacade.getLogger().debug("Something happened during Response JSON Parsing!");
            }

            throw new ReaderException("SSMobileServiceEngine", ErrorType.SSErrorTypeApplication, "9994", null, null, null, null);
        }

        return responseObject;
    }

    /**
     * Non-DAO results are returned unchanged. A DAO error code of 5020 in any letter case is
     * thrown with that code and the server message.
     */
    public final Object validateResponse(Object responseOjb, boolean isSessionKey)
            throws ReaderException
    {
        if (!(isServiceDao(responseOjb))) return responseOjb;

        BaseServiceDAO daoObject = ((BaseServiceDAO) responseOjb);
        BaseServiceErrorDAO error = daoObject.getError();
        if (error != null && error.getCode() != null
            && error.getCode().equalsIgnoreCase("5020"))
        {
            throw new ReaderException("SSMobileServiceEngine"
                                    , ErrorType.SSErrorTypeApplication
                                    , error.getCode()
                                    , null
                                    , error.getMessage()
                                    , null
                                    , null
            );
        } else {
            // For the V2 type, an empty response nonce fails. With isSessionKey set, so does a
            // nonce equal to the stored one ignoring case: stored ab and returned AB gives 9999.
            // Before throwing, the DAO's nonce is set to null.
            if (type == ServiceHandlerType.ServiceHandlerTypeOnlineSessionBasedV2) {
                // This local copy shadows the field of the same name.
                String nonce = this.nonce;
                String respNonce = daoObject.getNonce();

                if (TextUtil.isNullOrEmpty(respNonce)
                    || (
                        isSessionKey
                        && respNonce.equalsIgnoreCase(nonce)
                    )
                )
                {
                    if(EngineFacade.getLogger().isDebugEnabled())
                        EngineFacade.getLogger().debug("Server does not return valid nonce");

                    daoObject.setNonce(null);

                    throw new ReaderException("SSMobileServiceEngine"
                                            , ErrorType.SSErrorTypeApplication
                                            , "9999"
                                            , null, null, null, null
                    );
                }
            } else if (!tokenMode && EngineFacade.isSessionBased()) {
                // Other types check the session key only outside token mode and when
                // session-based. An empty key fails, and so does one equal to the stored key
                // unless inRequest is set; the DAO's key is then set to null and 9999 is thrown.
                String sessionKey = daoObject.getSessionKey();
                if (TextUtil.isNullOrEmpty(sessionKey)
                    || (
                        sessionKey.equalsIgnoreCase(this.sessionKey)
                        && !inRequest
                    )
                )
                {
                    if (EngineFacade.getLogger().isVerboseEnabled()) {
                        EngineFacade.getLogger().info("Server does not return valid Session Key");
                    }

                    daoObject.setSessionKey(null);

                    throw new ReaderException("SSMobileServiceEngine"
                                            , ErrorType.SSErrorTypeApplication
                                            , "9999"
                                            , null
                                            , null
                                            , null
                                            , null
                    );
                }
            }

            return responseOjb;
        }
    }
}
