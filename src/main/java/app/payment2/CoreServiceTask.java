/*
 * Runs core mobile-POS services one at a time on a worker thread fed by a task queue, and sends
 * each result or error back to the caller's ServiceCallback. startServiceInBackground checks the
 * device and the connectivity, builds a ServiceRequest and queues it with
 * prepareServiceInBackground. The worker then calls the subclass's executeService, which is
 * expected to call processServiceInit, processServiceRefreshInit, processServiceCouponInit or
 * processServiceRequest to talk to the servers. The class also listens to the payment flow and
 * forwards its UI prompts and final result to the listener of currentRequest on the main thread.
 * The flags isBackgroundRunning, isServiceDone, isStopped and errorPending, together with
 * currentRequest, are shared between the calling thread, the worker and the main thread.
 */
package app.payment2;

import android.content.Context;

import app.attestation.CoreUtil;
import app.attestation.PaymentState;

import com.google.gson.Gson;

import cardreader.BaseDeviceManager;

import util.ConnectivityChecker;
import util.MainThreadRunner;

import app.codec.TextUtil;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import error.ReaderException;
import error.ErrorType;

import app.json.JsonUtils;

import my.com.elnefen.SSMobileMPOSCore.service.dao.AppTerminalDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.CoreServiceDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.EventDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.ServiceDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.model.InitModelDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.model.BraneliaInitModelDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO.SendReceiptDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.ApplicationIDDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.CorePaymentDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.InstantRebateDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.MCCSAccountDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.PaymentDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.RewardPointTransactionDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.emv.PaymentReaderKernelDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.emv.PinVerificationDAO;
import my.com.elnefen.SSMobileServiceEngine.dao.BaseServiceDAO;
import my.com.elnefen.SSMobileServiceEngine.dao.BaseServiceErrorDAO;

import payment.ConfigurationMode;
import app.config2.UserSession;
import mpos.model.CoreServiceType;
import mpos.model.SSServerType;
import mpos.model.ServiceFactory;
import mpos.model.SessionManager;
import app.service.PaymentUiListener;
import app.service.ServiceCallback;

/*
Generalized Core Services API and Base Interface
 */
public abstract class CoreServiceTask implements EmvPaymentFlow.PaymentListener {

    public final String logTag = "CoreServiceTask :: ";
    public boolean isBackgroundRunning = false;
    /**
     * When true, returnResponseToListener delivers nothing but still clears the running flags;
     * startServiceInBackground sets it back to false for each new request.
     */
    public boolean isStopped;
    /**
     * Set true by the worker's finally block, by returnResponseToListener and by notifyError;
     * stopBackgroundService spins until it turns true.
     */
    public boolean isServiceDone = false;
    /**
     * Set only after an init or refresh init succeeds; while false, processServiceRequest runs a
     * refresh init before any request that is not local-only.
     */
    public boolean isInitDone = false;
    /**
     * Session key written onto the outgoing request. Each init clears it, and saveSessionKey
     * compares the server's reply against it to tell a new key from an echoed one.
     */
    public String sessionKey = null;
    /**
     * One-retry guard for processServiceRefreshInit: true only while the recursive retry after a
     * first 20037 answer is running, and reset in its finally block.
     */
    private boolean refreshInitRetried = false;
    /**
     * One-retry guard for processServiceRequest, with the same lifecycle as refreshInitRetried but
     * for the 20037 answer to an ordinary request.
     */
    private boolean requestRetried = false;

    /*
    The taskQueue and queueThread run the services one at a time on a single worker thread.
     */
    public  ExecutorService executor = Executors.newSingleThreadExecutor();
    public  Gson gson = JsonUtils.createAlternateGson();
    /**
     * Must be non-null before buildRequestHeaders, buildEventDAO or any payment-flow callback
     * runs, since each of them dereferences it without a check.
     */
    public  ServiceRequest currentRequest = null;
    /**
     * When true, the payment UI callbacks post nothing, and onResult turns whatever it receives
     * into an unknown-type error, then clears the flag.
     */
    public  boolean errorPending = false;
    /**
     * onResult resets this to 0 on the main thread before it reports the payment outcome.
     */
    public int callbackCount = 0;
    public  EmvPaymentFlow sessionListener;

    public String lastStatus = null;
    /**
     * Records the server type of the most recent processServiceRequest call and selects which base
     * URL that call uses.
     */
    public SSServerType serverType = SSServerType.SSServerTypeDefault;

    public  TaskWorker   queueThread;
    public  TaskQueue    taskQueue;

    /**
     * Init the initial configuration for the task and set the listener of the payment flow session
     * to be called on starting the service
     */
    public CoreServiceTask() {
        // The EMV controller singleton is kept as the session listener, and this instance
        // registers itself as the listener of each payment controller that exists.
        sessionListener = EmvPaymentController.getInstance();
        if (EmvPaymentController.getInstance() != null)
            EmvPaymentController.getInstance().setListener (this);
        if (MagStripePaymentHandler.getInstance() != null)
            MagStripePaymentHandler.getInstance().setListener(this);
        if (OnBoardPaymentController.getInstance() != null)
            OnBoardPaymentController.getInstance().setListener(this);
        // Unlike the controllers above, the settings provider is not null-checked, so it must
        // already exist when any task is constructed.
        DefaultSettingsProvider.getInstance().setListener(this);
        // taskQueue has no initializer, so this check always passes in the constructor; each
        // instance therefore gets its own queue and its own started worker thread.
        if (taskQueue == null) {
            taskQueue   = new TaskQueue();
            queueThread = new TaskWorker(taskQueue);
            queueThread.start();
        }
    }

    /**
     * All instances of the core service tasks (Online Task and Offline Task being the 2 current variants)
     * These instances are managed in a hash map
     */
    public static HashMap<TaskType, CoreServiceTask> instances = new HashMap<>();

    /**
     * Shortcut for the online variant, the only type that getInstance actually constructs.
     */
    public static CoreServiceTask getOnlineInstance () {
        return  getInstance(TaskType.CoreServiceTaskTypeOnline);
    }

    /**
     * Double-checked lookup: the map is read without a lock first, then read again under the class
     * lock before anything is created. Only CoreServiceTaskTypeOnline builds an object (a
     * CoreServiceHandler); any other type stores and returns null, so a later call for that type
     * goes through the lock again and still returns null.
     */
    public static CoreServiceTask getInstance (TaskType taskType) {
        CoreServiceTask instance = instances.get(taskType);
        if (instance == null)
            synchronized (CoreServiceTask.class) {
                instance = instances.get(taskType);
                if (instance == null) {

                    switch(taskType) {
                        case CoreServiceTaskTypeOnline:
                            instance = new CoreServiceHandler();
                        break;
                        default:
                        break;
                    }

                    instances.put(taskType, instance);
                }
            }
        return instance;
    }

    /**
     * Abstract method to be implemented in each concrete service class
     * @param request A ServiceRequest object to be executed
     * @return Object representing state of service
     */
    public abstract Object executeService (ServiceRequest request);

    /**
     * Checks whether any reversal transaction id is still stored in the session
     * @return the exception from createSessionException if a reversal transaction id is set, otherwise null
     */
    public ReaderException validateSession() {
        // The five reversal transaction ids are checked in order (sales, void, refund, void
        // refund, sales completion), and the first one that is non-null and non-empty ends the
        // check. For example, a sales id of "" and a void id of "X" make checkResult false at the
        // void step, so createSessionException(false) is returned. If all five are null or empty,
        // the result is null.
        try {
            String salesSessionID = SessionManager.getInstance().getSalesReversalTrxId();
            String voidSessionID = SessionManager.getInstance().getVoidReversalTrxId();
            String refundSessionID = SessionManager.getInstance().getRefundReversalTrxId();
            String voidRefundSessionID = SessionManager.getInstance().getVoidRefundReversalTrxId();
            String salesCompletionSessionID = SessionManager.getInstance().getSalesCompletionReversalTrxId();

            boolean checkResult = true;
            checkResult = (salesSessionID != null && salesSessionID.length() > 0) ? false : true;
            if (checkResult) {
                checkResult = (voidSessionID != null && voidSessionID.length() > 0) ? false : true;
                if (checkResult) {
                    checkResult = (refundSessionID != null && refundSessionID.length() > 0) ? false : true;
                    if (checkResult) {
                        checkResult = (voidRefundSessionID != null && voidRefundSessionID.length() > 0) ? false : true;
                        if (checkResult){
                            checkResult = (salesCompletionSessionID != null && salesCompletionSessionID.length() > 0) ? false : true;
                        }
                    }
                }
            }

            return (checkResult == true) ? null : createSessionException(false);
        }
        catch (ReaderException re) {
            return re;
        }
    }

    /**
     * The flag tells the subclass which kind of exception to build; validateSession always passes
     * false, meaning pending reversals rather than an invalid session.
     */
    public abstract ReaderException createSessionException(boolean exceptionForInvalidSession) throws ReaderException;

    /**
     * Encapsulates a request containing a CoreService object and the data to execute the service
     */
    public class ServiceRequest {
        public Context context;
        public Object data;
        public CoreServiceType serviceType;
        public ReaderException error;
        public ServiceCallback listener;

        public ServiceRequest (CoreServiceType serviceType, Context c, Object inputData, ReaderException error, ServiceCallback listener) {
            this.serviceType = serviceType;
            this.context  = c;
            this.data     = inputData;
            this.error    = error;
            this.listener = listener;
        }

        /**
         * Static accessor used by the worker and by returnResponseToListener; it reads the field
         * directly and fails on a null request.
         */
        public static Object dataOf(ServiceRequest request) {
            return request.data;
        }

        public static CoreServiceType typeOf(ServiceRequest request) {
            return request.serviceType;
        }

        /**
         * The eight card-payment and kernel-preparation types return false, so the worker never
         * dispatches their result. Their outcome reaches the listener through this class's
         * payment-flow callbacks such as onResult. Every other type gets a dispatchResponse call
         * when its job ends.
         */
        public boolean requiresCallback() {
            if (serviceType == CoreServiceType.CoreServiceTypePayment ||
                    serviceType == CoreServiceType.CoreServiceTypeRefund  ||
                    serviceType == CoreServiceType.CoreServiceTypePaymentMagStripe ||
                    serviceType == CoreServiceType.CoreServiceTypeRefundMagStripe  ||
                    serviceType == CoreServiceType.CoreServiceTypePaymentReaderKernel ||
                    serviceType == CoreServiceType.CoreServiceTypeContactlessPaymentTriggeredOnBoard ||
                    serviceType == CoreServiceType.CoreServiceTypeContactlessPaymentTriggeredOnBoardV2 ||
                    serviceType == CoreServiceType.CoreServiceTypePrepareEMVKernel)
                return false;
            return true;
        }

        public Context getContext() {
            return context;
        }
        public ReaderException getError() {
            return error;
        }
        public Object getData() {
            return data;
        }
        public ServiceCallback getListener() {
            return listener;
        }
        public CoreServiceType getServiceType() {
            return serviceType;
        }
        public void setError(ReaderException error) {
            this.error = error;
        }
        public void setData(Object data) {
            this.data = data;
        }
        public void setServiceType(CoreServiceType serviceType) {
            this.serviceType = serviceType;
        }
    }

    /**
     * Checks the device and the connectivity, then queues the request on the worker thread
     * @param c Context of the calling service
     * @param serviceType Identifies the service to be called
     * @param data Input of the service
     * @param isBackgroundService If false, a running background service is waited for first
     * @param listener A listener called after the service executes. This listener can be a callback
     *                 reference as well
     */
    public final void startServiceInBackground (Context c, CoreServiceType serviceType,
                                          Object data, boolean isBackgroundService, ServiceCallback listener) {

        // The checks run in this order: rooted device, then connectivity, then waiting for a
        // running background job. A failure in either of the first two is reported at once through
        // notifyError on the calling thread, and nothing is queued.
        ServiceFactory.getLogger().info(logTag + "======= startServiceInBackground =======");
        Context context = c;
        // checkRootedDevice is called only when the settings flag is on, and any exception it
        // throws is mapped to application error code 9990.
        if(ServiceFactory.getSettings().isRooted()) {
            // check device root
            try {
                ConnectivityChecker.checkRootedDevice(context);
            } catch (Exception ex) {
                ServiceFactory.getLogger().error("Error occured due to ROOTED device!");
                notifyError(serviceType,listener,new ReaderException("SSMobileMPOSCore", ErrorType.SSErrorTypeApplication, "9990", null, null, null, null));
                return;
            }
        }
        // Mock mode skips the connectivity check, so mock requests are queued even with no
        // network.
        if (ServiceFactory.getSettings().isMockMode() == false) {
            ReaderException result = ConnectivityChecker.checkConnectivity(context);
            if (result != null) {
                notifyError(serviceType,listener,result);
                return;
            }
        }
        ServiceFactory.getLogger().debug(logTag+ "current isBackgroundService : %s", String.valueOf(isBackgroundService));
        // A foreground request blocks the calling thread until a running background job has
        // reported done, so at most one background job is tracked at a time.
        if (isBackgroundService == false) {
            waitForBackgroundStop();
        }

        ServiceRequest request = new ServiceRequest(serviceType, context, data, null, listener);
        // The flags are reset just before queueing; isBackgroundRunning takes the caller's flag so
        // that a later foreground request knows whether it must wait.
        isStopped = false;
        isServiceDone = false;
        isBackgroundRunning = isBackgroundService;
        this.prepareServiceInBackground(request);
    }

    public final void stopBackgroundService() {
        if (isBackgroundRunning) {
            ServiceFactory.getLogger().info(logTag + "isBackgroundServiceThreadRunning ... WAIT ");
            // Busy-waits without sleeping; the loop exits only when the worker's finally block,
            // returnResponseToListener or notifyError sets isServiceDone.
            while(isServiceDone == false) {}
            ServiceFactory.getLogger().info(logTag + "isBackgroundServiceThreadRunning ... END ");
        }
        isBackgroundRunning = false;
        ServiceFactory.getLogger().info(logTag + "stopBackgroundService");
    }

    /**
     * The method called by the running background thread to execute the task in the calling thread context
     * These requests are dispatched using a single worker thread which can execute one job at a time from
     * a synchronized job queue
     * @param serviceRequest The request to be executed
     */
    public final void prepareServiceInBackground(final ServiceRequest serviceRequest) {
        ServiceFactory.getLogger().debug(logTag + "prepareServiceInBackground - start");
                // Jobs run in the order they were enqueued on this instance's TaskWorker thread,
                // not on the caller's thread.
                taskQueue.enqueue(new Runnable() {
              @Override
              public void run() {
                  try {
                      // Resource and image requests skip executeService and are fetched directly.
                      // In mock mode the settings provider answers; otherwise the URL is host:port
                      // plus the type's path. For an image the request data is appended after a
                      // slash, so host "h", port 8080, path "/img" and data "a.png" give
                      // "h:8080/img/a.png". The response overwrites the request data.
                      if ( serviceRequest.getServiceType() == CoreServiceType.CoreServiceTypeGetResource || serviceRequest.getServiceType() == CoreServiceType.CoreServiceTypeGetImage) {
                          if (ServiceFactory.getSettings().isMockMode()) {
                              serviceRequest.setData (DefaultSettingsProvider.getInstance().dispatchService(serviceRequest.getServiceType(), serviceRequest.getData()));
                          }
                          else {
                              String urlPath = ServiceFactory.getSettings().getHost() + ":" + ServiceFactory.getSettings().getPort() + serviceRequest.getServiceType().getPath();
                              if ( serviceRequest.getServiceType()  == CoreServiceType.CoreServiceTypeGetImage) {
                                  urlPath += "/";
                                  urlPath += ServiceRequest.dataOf(serviceRequest);
                              }
                              serviceRequest.setData (ServiceFactory.getServiceHandler().invokeFlagged (urlPath, ServiceRequest.dataOf(serviceRequest), false));
                          }
                      }
                      else {
                          // On success the service's return value replaces the input data. If an
                          // exception is thrown, setData is skipped and the request still holds
                          // its input data, which returnResponseToListener then passes to
                          // buildEventDAO.
                          serviceRequest.setData(executeService(serviceRequest));
                      }
                  }
                  catch (ReaderException e) {
                      // A ReaderException is recorded on the request. Other runtime exceptions
                      // are recorded below as an unknown-type error.
                      ServiceFactory.getLogger().debug(logTag+ "prepareServiceInBackground - error");
                      serviceRequest.setError(e);
                  }
                  catch (RuntimeException e) {
                      ServiceFactory.getLogger().debug(logTag+ "prepareServiceInBackground - error");
                      serviceRequest.setError(new ReaderException("SSMobileMPOSCoreErrorDomain", ErrorType.SSErrorTypeUnknown, null, null, null, null, null));
                  }
                  finally {
                      ServiceFactory.getLogger().debug(logTag+ "prepareServiceInBackground - end");
                      // The done and running flags are cleared before the response is dispatched,
                      // so a caller spinning in stopBackgroundService may continue before the
                      // listener has been called.
                      setServiceDone(CoreServiceTask.this, true);
                      setBackgroundRunning(CoreServiceTask.this, false);
                      if ( serviceRequest.requiresCallback() )
                        dispatchResponse (CoreServiceTask.this, serviceRequest);
                  }
              }
          });
    }

    public final void returnResponseToListener(ServiceRequest serviceRequest) {
        // Delivery needs the task not stopped and a non-null data object; if either fails, only
        // the two flags at the end are updated and the listener hears nothing.
        if (isStopped == false) {
            if (serviceRequest.getData() != null) {
                if (serviceRequest.getError() != null) {
                    ServiceFactory.getLogger().error(logTag + "returnServiceResponseToListener - onError:: " + serviceRequest.getError().getPrimaryInfo());
                    if (serviceRequest.getListener()!=null) {
                        // Logging the event is best effort: a ReaderException from building or
                        // adding it is ignored so that onError still reaches the listener.
                        try {
                            EventDAO eventDAO = buildEventDAO(serviceRequest.getData(), serviceRequest.getError());
                            CoreUtil.getInstance().addEvent(eventDAO);
                        } catch (ReaderException exc) {
                        }
                        serviceRequest.getListener().onError(ServiceRequest.typeOf(serviceRequest).getEventCode(), serviceRequest.getError());
                    }
                } else {
                    ServiceFactory.getLogger().debug(logTag + "returnServiceResponseToListener - onResult");
                    // A successful TODAY_TOTAL_SALES result marks attestation as pending. The
                    // LOGOUT comparison cannot change the outcome, because a service named
                    // TODAY_TOTAL_SALES is never named LOGOUT.
                    if (!ServiceRequest.typeOf(serviceRequest).getServiceName().equals("LOGOUT")){
                        if(ServiceRequest.typeOf(serviceRequest).getServiceName().equals("TODAY_TOTAL_SALES")){
                            if(PaymentState.getInstance().isAttestPending() == false){
                                PaymentState.getInstance().setAttestPending(true);
                            }
                        }
                    }
                    if (serviceRequest.getListener()!=null) {
                        serviceRequest.getListener().onSuccess(ServiceRequest.typeOf(serviceRequest).getEventCode(), serviceRequest.getData());
                    }
                }
                // For the four receipt-related types the response is dropped from the request
                // after the listener has been notified, so the request no longer holds it.
                if ( serviceRequest.getServiceType() == CoreServiceType.CoreServiceTypeSendReceipt ||
                        serviceRequest.getServiceType() == CoreServiceType.CoreServiceTypeSendReceiptCheckBalance ||
                        serviceRequest.getServiceType() == CoreServiceType.CoreServiceTypePullCustomerReceiptQR ||
                        serviceRequest.getServiceType() == CoreServiceType.CoreServiceTypeCheckReceiptInfo) {
                    serviceRequest.setData(null);
                }
            }
        }

        isServiceDone = true;
        isBackgroundRunning = false;
    }

    /**
     * Runs on the caller's thread and dereferences the listener without a null check, so callers
     * of startServiceInBackground must pass a non-null listener for failed checks to be reported.
     */
    public final void notifyError(CoreServiceType serviceType, ServiceCallback listener, ReaderException error) {
        isServiceDone = true;
        isBackgroundRunning = false;
        listener.onError(serviceType.getEventCode(), error);
    }

    /**
     * On init service, initialize the service and process the response (normal end-to-end flow)
     * @param data Input data for the service
     * @param serviceRequest This is used to pass the data of the calling service
     * @return The response object for the service
     * @throws ReaderException raised if service fails
     */
    public final Object processServiceInit (Object data, ServiceRequest serviceRequest) throws ReaderException {
        // The handler is prepared before any request goes out: session key slot named after the
        // request type's server, enabled flag from the settings, persistent connection and the
        // headers from buildRequestHeaders. Because of that last call, currentRequest must already
        // be set.
        ServiceFactory.getServiceHandler().setSessionKey(serviceRequest.getServiceType().getServerType().name());
        ServiceFactory.getServiceHandler().setEnabled(ServiceFactory.getSettings().isServiceEnabled());
        ServiceFactory.getServiceHandler().setPersistent(true);
        ServiceFactory.getServiceHandler().send(buildRequestHeaders());
        ServiceFactory.getLogger().info(logTag+ "processServiceInit - START");

        try {
            CoreServiceType   initServiceType = CoreServiceType.CoreServiceTypeInit;
            CoreServiceType   requestType = ServiceFactory.getSettings().isStateless() ? CoreServiceType.CoreServiceTypeStatelessInit : initServiceType;
            String    urlPath = ServiceFactory.getSettings().getHost() + ":" + ServiceFactory.getSettings().getPort() + requestType.getPath();
            // The token is fetched before sessionKey is cleared, and it travels in the init
            // payload as its PkXML field.
            String    tokenInit = ServiceFactory.getServiceHandler().fetchToken();

            // the session key is cleared before the init request
            sessionKey = null;

            InitModelDAO initData = new InitModelDAO();
            initData.setPkXML (tokenInit);
            // The request data must be both a CoreServiceDAO and a ServiceDAO, and the data
            // parameter must be a ServiceDAO, or these casts throw ClassCastException, which the
            // catch below does not log.
            initData.setSDK(((CoreServiceDAO) serviceRequest.getData()).isSDK());
            initData.setUserID(((ServiceDAO) serviceRequest.getData()).getUserID());
            initData.setSkipUpdate(((ServiceDAO) data).isSkipUpdate());

            InitModelDAO initResponse =  new InitModelDAO();

            if ( ServiceFactory.getSettings().isMockMode() ) {
                initResponse = (InitModelDAO)DefaultSettingsProvider.getInstance().buildInitResponse(initData, false, false);
            }
            else {
                // In live mode the payload goes to the normal or stateless init path on host:port;
                // in mock mode the provider builds the answer, with false for refresh and false
                // for coupon.
                initResponse = (InitModelDAO)ServiceFactory.getServiceHandler().invoke (urlPath, initData);
            }

            // A non-empty PkXML in the response is forwarded to the service handler before the
            // error field is checked, so it is forwarded even when the response carries an error.
            if ( TextUtil.isNullOrEmpty(initResponse.getPkXML()) == false )
                ServiceFactory.getServiceHandler().forward(initResponse.getPkXML());

            // A server-side error becomes a business ReaderException with the server's code and
            // message, and isInitDone stays unchanged.
            if ( initResponse.getError() != null ) {
                throw new ReaderException("SSMobileServiceEngine", ErrorType.SSErrorTypeBusiness, initResponse.getError().getCode(), null, initResponse.getError().getMessage(), null, null);
            }

            isInitDone = true;
            ServiceFactory.getLogger().info(logTag+ "processServiceInit - END");
            return initResponse;

        } catch (ReaderException e) {
            ServiceFactory.getLogger().error(logTag+ "processServiceInit - ERROR :: " + e.getErrorType().name() + " :: " + e.getPrimaryInfo());
            throw e;
        }
    }

    /**
     * Builds its payload from currentRequest rather than from a parameter, so it relies on
     * currentRequest holding a CoreServiceDAO. processServiceRequest calls it automatically
     * whenever no init has succeeded yet.
     */
    public final Object processServiceRefreshInit() throws ReaderException {
        ServiceFactory.getLogger().info(logTag+ "processServiceRefreshInit - START");

        try {
            CoreServiceType   initServiceType = CoreServiceType.CoreServiceTypeRefreshInit;
            CoreServiceType   requestType = ServiceFactory.getSettings().isStateless() ? CoreServiceType.CoreServiceTypeStatelessRefreshInit : initServiceType;
            String    urlPath = ServiceFactory.getSettings().getHost() + ":" + ServiceFactory.getSettings().getPort() + requestType.getPath();
            String    tokenInit = ServiceFactory.getServiceHandler().fetchToken();
            ServiceFactory.getServiceHandler().setEnabled(ServiceFactory.getSettings().isServiceEnabled());
            ServiceFactory.getServiceHandler().setPersistent(true);
            ServiceFactory.getServiceHandler().send(buildRequestHeaders());

            // the session key is cleared before the init request
            sessionKey = null;

            InitModelDAO initData = new InitModelDAO();
            initData.setPkXML (tokenInit);
            initData.setSDK(((CoreServiceDAO) currentRequest.getData()).isSDK());

            InitModelDAO initResponse =  new InitModelDAO();

            if ( ServiceFactory.getSettings().isMockMode() ) {
                // The mock provider is told this is a refresh (second argument true) and not a
                // coupon init.
                initResponse = (InitModelDAO)DefaultSettingsProvider.getInstance().buildInitResponse(initData, true, false);
            }
            else {
                initResponse = (InitModelDAO)ServiceFactory.getServiceHandler().invoke (urlPath, initData);
            }

            if ( TextUtil.isNullOrEmpty(initResponse.getPkXML()) == false )
                ServiceFactory.getServiceHandler().forward(initResponse.getPkXML());

            if ( initResponse.getError() != null ) {
                // 20037: authentication failed, the refresh init is sent again
                if (refreshInitRetried || !initResponse.getError().getCode().equalsIgnoreCase(String.valueOf(20037))) {
                    // Any error code other than 20037, or a repeated 20037, ends the refresh init
                    // here. On a first 20037 the whole refresh init runs once more and its result
                    // is returned.
                    throw new ReaderException("SSMobileServiceEngine", ErrorType.SSErrorTypeBusiness, initResponse.getError().getCode(), null, initResponse.getError().getMessage(), null, null);
                }
                // Example: a first answer with code 20037 sets the flag and recurses; if the
                // second answer is also 20037, the flag makes it throw; the finally block then
                // resets the flag so that the next refresh init may retry once again.
                refreshInitRetried = true;
                try {
                    return processServiceRefreshInit();
                } finally {
                    refreshInitRetried = false;
                }
            }

            isInitDone = true;
            ServiceFactory.getLogger().info(logTag+ "processServiceRefreshInit - END");
            return initResponse;

        } catch (ReaderException e) {
            ServiceFactory.getLogger().error(logTag+ "processServiceRefreshInit - ERROR :: " + e.getErrorType().name() + " :: " + e.getPrimaryInfo());
            throw e;
        }
    }

    /**
     * Talks to the coupon server: it selects the coupon session key slot and the coupon base URL
     * and skips the enabled flag, the persistence flag and the headers that the other inits set.
     * Its request and response use BraneliaInitModelDAO.
     */
    public final Object processServiceCouponInit(Object data, ServiceRequest serviceRequest) throws ReaderException {
        ServiceFactory.getLogger().info(logTag+ "processServiceCouponInit - START");

        try {
            String    urlPath = "";
            CoreServiceType   initServiceType = CoreServiceType.CoreServiceTypeCouponInit;
            ServiceFactory.getServiceHandler().setSessionKey(SSServerType.SSServerTypeCoupon.name());

            urlPath = ServiceFactory.getSettings().getCouponUrl() + initServiceType.getPath();
            String    tokenInit = ServiceFactory.getServiceHandler().fetchToken();

            // the session key is cleared before the init request
            sessionKey = null;

            BraneliaInitModelDAO initData = new BraneliaInitModelDAO();
            initData.setPkXML (tokenInit);

            BraneliaInitModelDAO initResponse =  new BraneliaInitModelDAO();

            if ( ServiceFactory.getSettings().isMockMode() ) {
                // The mock provider is called with false for refresh and true for coupon, matching
                // the BraneliaInitModelDAO cast.
                initResponse = (BraneliaInitModelDAO)DefaultSettingsProvider.getInstance().buildInitResponse(initData, false, true);
            }
            else {
                initResponse = (BraneliaInitModelDAO)ServiceFactory.getServiceHandler().invoke (urlPath, initData);
            }

            if ( TextUtil.isNullOrEmpty(initResponse.getPkXML()) == false )
                ServiceFactory.getServiceHandler().forward(initResponse.getPkXML());

            if ( initResponse.getError() != null ) {
                throw new ReaderException("SSMobileServiceEngine", ErrorType.SSErrorTypeBusiness, initResponse.getError().getCode(), null, initResponse.getError().getMessage(), null, null);
            }

            // A successful coupon init also sets isInitDone, which processServiceRequest treats
            // the same as a main init.
            isInitDone = true;
            ServiceFactory.getLogger().info(logTag+ "processServiceCouponInit - END");
            return initResponse;

        } catch (ReaderException e) {
            ServiceFactory.getLogger().error(logTag+ "processServiceCouponInit - ERROR :: " + e.getErrorType().name() + " :: " + e.getPrimaryInfo());
            throw e;
        }
    }

    /**
     * Sends the request to the server of the service type and returns its response.
     * The request is sent once more when the server answers with error 20037.
     * @param serviceType Type of the service to be executed
     * @param data Data in the request object for the service
     * @param serviceRequest The request whose service type selects the server and the stateless handling
     * @return A return object for the request
     * @throws ReaderException raised if service fails
     */
    public final Object processServiceRequest (CoreServiceType serviceType,  Object data, ServiceRequest serviceRequest ) throws ReaderException
    {
        try {
            // The path comes from serviceType, while the server session slot and the stateless and
            // local-only checks come from the type of serviceRequest; the two types may differ.
            String        urlPath = serviceType.getPath();
            ServiceFactory.getServiceHandler().setSessionKey(serviceRequest.getServiceType().getServerType().name());
            ServiceFactory.getServiceHandler().setEnabled(ServiceFactory.getSettings().isServiceEnabled());

            // keep the connection alive
            ServiceFactory.getServiceHandler().setPersistent(true);
            ServiceFactory.getServiceHandler().send(buildRequestHeaders());

            // change the service url if stateless service needed.
            if(ServiceFactory.getSettings().isStateless() && serviceRequest.getServiceType().isLocalOnly() == true){
                urlPath += serviceType.getSuffix();
                ServiceFactory.getServiceHandler().setPersistent(false);
                ServiceFactory.getServiceHandler().setEnabled(isStatefulService(serviceType));
            } else if(ServiceFactory.getSettings().isStateless() && serviceRequest.getServiceType().isLocalOnly() == false && serviceType.getServerType() !=  SSServerType.SSServerTypeCoupon){
                urlPath = "/stl";
            }

            // A request that is not local-only triggers a refresh init first whenever no init has
            // succeeded, so the session exists before the call below.
            if (!isInitDone && serviceRequest.getServiceType().isLocalOnly() == false) {
                ServiceFactory.getLogger().debug(logTag + "isInitServiceDone - FALSE");
                processServiceRefreshInit();
            }

            ServiceFactory.getLogger().info(logTag+ "processServiceRequest - START :: " + serviceType.name());
            String    serviceUrl = "";

            serverType = serviceType.getServerType();

            // data must be a BaseServiceDAO; for the default server it must also be a ServiceDAO,
            // because the SSO token is written onto it.
            BaseServiceDAO baseService = (BaseServiceDAO)data;

            // The default and coupon servers read their stored session key into sessionKey. MME
            // does not read one, so sessionKey keeps whatever value it held before. Any other
            // server type leaves serviceUrl empty.
            if (serverType == SSServerType.SSServerTypeDefault) {
                serviceUrl = ServiceFactory.getSettings().getHost() + ":" + ServiceFactory.getSettings().getPort() + urlPath;
                sessionKey = SessionManager.getInstance().getSessionKey(serviceType.getServerType().name());
                ((ServiceDAO)baseService).setSsoToken(UserSession.getInstance().getSsoUserId());

            }
            else if (serverType == SSServerType.SSServerTypeCoupon) {
                serviceUrl = ServiceFactory.getSettings().getCouponUrl() + urlPath;
                sessionKey = SessionManager.getInstance().getSessionKey(serviceType.getServerType().name());
            }
            else if (serverType == SSServerType.SSServerTypeMME) {
                serviceUrl = ServiceFactory.getSettings().getMmeUrl() + urlPath;
            }

            baseService.setServiceName(serviceType.getServiceName());

            // The session key is attached only when non-empty, so after an init cleared it the
            // request goes out without one.
            if(sessionKey != null && sessionKey.length() > 0) {
                baseService.setSessionKey(sessionKey);
            }

            // Logout clears the attestation-pending flag before the request is sent, whatever the
            // server then answers.
            if(serviceType == CoreServiceType.CoreServiceTypeLogout){
                PaymentState.getInstance().setAttestPending(false);
            }

            if(serviceType == CoreServiceType.CoreServiceTypeLogin || serviceType == CoreServiceType.CoreServiceTypeSSOTokenLogin){
                ((ServiceDAO)baseService).setKeyInjectedDateTimeMilis(UserSession.getInstance().getFastTapKeyTimestamp());
            }

            // check token l2 for refund or void refund
            String   tokenL2 = SessionManager.getInstance().getTokenL2();
            // tokenL2 is attached only to settlement, void confirmation, pre-auth completion, QR
            // refund, non-payment receipts, status queries and kernel host calls that are refunds,
            // and only when the stored token is non-empty.
            if(serviceType == CoreServiceType.CoreServiceTypeCreditSettlement ||
                    serviceType == CoreServiceType.CoreServiceTypeConfirmVoidPayment ||
                    serviceType == CoreServiceType.CoreServiceTypeGetCreditSettlementInfo ||
                    serviceType == CoreServiceType.CoreServiceTypePreAuthSalesCompletion ||
                    serviceType == CoreServiceType.CoreServiceTypeConfirmPreAuthSalesCompletion ||
                    serviceType == CoreServiceType.CoreServiceTypePaymentQRRefund ||
                    (serviceType == CoreServiceType.CoreServiceTypeSendReceipt && ((SendReceiptDAO)baseService).isPaymentProcessReceipt() == false)  ||
                    serviceType == CoreServiceType.CoreServiceTypeGetTransactionStatus ||
                    ((serviceType == CoreServiceType.CoreServiceTypePaymentReaderKernelHostCall || serviceType == CoreServiceType.CoreServiceTypePaymentReaderKernelHostCallV2) && ((PaymentReaderKernelDAO)baseService).isRefund() == true)) {
                if ( tokenL2 != null && tokenL2.length() > 0) {
                    ((ServiceDAO)baseService).setTokenL2(tokenL2);
                }
            }

            BaseServiceDAO result = null;
            if (ServiceFactory.getSettings().isMockMode())
                result = (BaseServiceDAO) DefaultSettingsProvider.getInstance().dispatchService(serviceType, baseService);
            else {
                // The flag passed to invokeFlagged is false for resource and image types and true
                // for all others, matching the flag the worker passes for its direct fetches.
                result = (BaseServiceDAO) ServiceFactory.getServiceHandler().invokeFlagged (serviceUrl, baseService, (serviceType != CoreServiceType.CoreServiceTypeGetResource && serviceType != CoreServiceType.CoreServiceTypeGetImage));
            }

            if(serviceType != CoreServiceType.CoreServiceTypeGetResource && serviceType != CoreServiceType.CoreServiceTypeGetImage) {
                // Save the session id received from server.
                if (shouldStoreSession(serviceType)) {
                    saveSessionKey(result,serviceType.getServerType().name());
                }
                // The result is dereferenced here, so a null response from the handler or the mock
                // provider throws NullPointerException instead of a ReaderException.
                BaseServiceErrorDAO error = result.getError();
                if (error != null) {
                    // 20037: authentication failed, the request is sent again
                    if (!requestRetried && error.getCode().equalsIgnoreCase(String.valueOf(20037))) {
                        // A first 20037 answer resends the same data object once. Session
                        // key, SSO token and tokenL2 are written onto it again on that pass.
                        requestRetried = true;
                        try {
                            return processServiceRequest(serviceType, data, serviceRequest);
                        } finally {
                            requestRetried = false;
                        }
                    }

                    // Any code other than 20037, or a 20037 received on the retry, is raised as a
                    // business ReaderException carrying the server's code and message.
                    throw new ReaderException("SSMobileServiceEngine", ErrorType.SSErrorTypeBusiness,
                            error.getCode(), null,
                            error.getMessage(), null, null);
                }
            }
            // Return the response to the payment flow.
            ServiceFactory.getLogger().info(logTag+ "processServiceRequest - END");
            return result;
        }
        catch (ReaderException e) {
            throw e;
        }
    }

    /**
     * Used only for stateless local-only requests: keep-alive, error-log and event-log return
     * false, so the handler is disabled for them; everything else returns true.
     */
    public final boolean isStatefulService(CoreServiceType coreServiceType){
        if(coreServiceType == CoreServiceType.CoreServiceTypeKeepAlive ||
                coreServiceType == CoreServiceType.CoreServiceTypeErrorLog ||
                coreServiceType == CoreServiceType.CoreServiceTypeEventLog)
            return false;

        return true;
    }

    /**
     * Logout, resource, image and every local-only type return false, so their responses never
     * overwrite the stored session key.
     */
    public final boolean shouldStoreSession(CoreServiceType coreServiceType){
        if(coreServiceType == CoreServiceType.CoreServiceTypeLogout ||
                coreServiceType == CoreServiceType.CoreServiceTypeGetResource ||
                coreServiceType == CoreServiceType.CoreServiceTypeGetImage ||
                (coreServiceType.isLocalOnly() == true))
            return false;

        return true;
    }

    /*
    Session Management
     */
    public final void saveSessionKey (BaseServiceDAO baseServiceDAO, String serverType) {
        // An empty key, or the same key that was sent (compared ignoring case), clears the stored
        // key for that server; for example sending "abc" and receiving "ABC" stores null. Only a
        // different non-empty key is kept.
        String serviceSessionID = baseServiceDAO.getSessionKey();
        if (serviceSessionID == null || serviceSessionID.length() == 0 || serviceSessionID.equalsIgnoreCase(sessionKey)) {
            ServiceFactory.getLogger().info(logTag,"Server does not return sessionID");
            SessionManager.getInstance().setSessionKey (null,serverType);
        } else {
            SessionManager.getInstance().setSessionKey (serviceSessionID,serverType);
        }

    }

    /*
    Online and offline variants of the core service task
     */
    public enum TaskType {
        CoreServiceTaskTypeOnline,
        CoreServiceTaskTypeOffline;

        /**
         * Returns a new two-element array on each call, in declaration order, so callers may
         * change it without affecting others.
         */
        public static TaskType[] allTypes () {
            return new TaskType[]
                    {
                            CoreServiceTaskTypeOnline,
                            CoreServiceTaskTypeOffline,
                    };
        }
    }

    /**
     * Adds only a "muid" header holding the user id, and only when the current request's data is a
     * ServiceDAO; otherwise the map is empty.
     */
    public final HashMap<String, String> buildRequestHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        if (currentRequest.getData() instanceof ServiceDAO) {
            headers.put("muid",((ServiceDAO)currentRequest.getData()).getUserID());
        }

        return headers;
    }

    /**
     * Method to build the event DAO which is added to the core util events
     * @param object This is the data for the event
     * @param e The error of the service, used when the data is not a payment
     * @return A reference to an EventDAO
     */
    public final EventDAO buildEventDAO (Object object, ReaderException e) {
        // Timestamp, user and service name come from currentRequest, while the code, message and
        // payment details come from the arguments, so the result depends on currentRequest
        // matching the call being logged.
        EventDAO eventDAO = new EventDAO();

        if (currentRequest.getData() != null) {
            if (currentRequest.getData() instanceof ServiceDAO) {
                ServiceDAO serviceDAO = (ServiceDAO) currentRequest.getData();
                eventDAO.setServiceTimestamp(serviceDAO.getServiceTimestamp());
                eventDAO.setUserID(serviceDAO.getUserID());
            }

            if (currentRequest.getData() instanceof BaseServiceDAO) {
                BaseServiceDAO baseService = (BaseServiceDAO) currentRequest.getData();
                eventDAO.setServiceName(baseService.getServiceName());
            }

            //set serviceTimestamp
            if(eventDAO.getServiceTimestamp() != null && eventDAO.getServiceTimestamp() > 0) {
                //set timestamp
                if(eventDAO.getTimestamp() != null && eventDAO.getTimestamp() > 0){
                    HashMap<String, String> data = new HashMap<>();
                    data.put("processingTs", String.valueOf(eventDAO.getTimestamp()-eventDAO.getServiceTimestamp()));
                    eventDAO.setData(data);
                }
            }
        }

        if (object instanceof PaymentDAO) {
            PaymentDAO dao = (PaymentDAO) object;
            eventDAO.setCode(dao.getAppResult().getStatus().getCode());
            eventDAO.setMessage(dao.getAppResult().getStatus().getMessage());
            eventDAO.setAmount(dao.getAppResult().getAmountAuthorized());
            eventDAO.setTransactionID(((PaymentDAO) object).getAppResult().getTransactionID());
            eventDAO.setReferenceNo(((PaymentDAO) object).getReferenceNo());
            // The RRN falls back from the RREF number to the host reference number and then to the
            // reference number, and becomes "" when all three are null.
            eventDAO.setRRN(dao.getAppResult().getRREFNo() != null ? dao.getAppResult().getRREFNo() :
                    dao.getAppResult().getHostRefNo() != null ? dao.getAppResult().getHostRefNo() :
                            dao.getAppResult().getReferenceNumber() != null ? dao.getAppResult().getReferenceNumber() : "");
            eventDAO.setCardType(dao.getAppResult().getCardType());
            eventDAO.setAuthCode(dao.getAppResult().getAuthCode());
            eventDAO.setMaskedPAN(dao.getAppResult().getPan());
            eventDAO.setCvmType(dao.getAppResult().getCvmType());
        } else {
            if(e!=null) {
                String code = null;
                String message = null;

                // For a non-payment object the code prefers the secondary info over the primary
                // info, and the message prefers the extra info over the exception message; nothing
                // is set when e is null.
                if(e.getSecondaryInfo()!=null && !e.getSecondaryInfo().isEmpty()){
                    code = e.getSecondaryInfo();

                } else {
                    code = e.getPrimaryInfo();
                }

                if(e.getExtraInfo()!=null && !e.getExtraInfo().isEmpty()){
                    message = e.getExtraInfo();

                } else {
                    message = e.getMessage();
                }

                eventDAO.setCode(code);
                eventDAO.setMessage(message);
            }
        }
        return eventDAO;
    }

    @Override
    public void onCvmTypeSelection() {
        // Each of the payment prompt callbacks below follows the same pattern: stop all timers and
        // restart the user timer on the caller's thread, then, unless an error is pending, post
        // the call to the main thread. There the listener is cast to PaymentUiListener, which
        // throws if the current request's listener is some other ServiceCallback.
        CoreUtil.getInstance().stopAllTimers();
        CoreUtil.getInstance().startPaymentUserTimer();
        if(this.errorPending == false) {
            MainThreadRunner.post(new Runnable() {
                @Override
                public void run() {
                    PaymentUiListener listener = null;
                    if (currentRequest.getListener() != null) {
                        listener = (PaymentUiListener) currentRequest.getListener();
                        listener.onCvmTypeSelection();
                    }
                }
            });
        }
    }

    @Override
    public void onReset() {
        // Only stops the timers and does not restart the user timer, unlike the prompt callbacks.
        CoreUtil.getInstance().stopAllTimers();
        if(this.errorPending == false) {
            MainThreadRunner.post(new Runnable() {
                @Override
                public void run() {
                    PaymentUiListener listener = null;
                    // by now the current request may be the next call (a settlement after a sale), whose listener is no payment's
                    if (currentRequest.getListener() instanceof PaymentUiListener) {
                        listener = (PaymentUiListener) currentRequest.getListener();
                        listener.onReset();
                    }
                }
            });
        }
    }

    @Override
    public void onPinVerification(PinVerificationDAO pinVerification) {
        CoreUtil.getInstance().stopAllTimers();
        CoreUtil.getInstance().startPaymentUserTimer();
        if(this.errorPending == false) {
            MainThreadRunner.post(new Runnable() {
                @Override
                public void run() {
                    PaymentUiListener listener = null;
                    if (currentRequest.getListener() != null) {
                        // Both branches make the same call; a null verification object is passed
                        // on to the listener as null.
                        if(pinVerification != null) {
                            listener = (PaymentUiListener) currentRequest.getListener();
                            listener.onPinVerification(pinVerification);

                        } else
                            ((PaymentUiListener)currentRequest.getListener()).onPinVerification(null);
                    }
                }
            });
        }
    }

    @Override
    public void onRewardPoints(RewardPointTransactionDAO rewardPoint) {
        CoreUtil.getInstance().stopAllTimers();
        CoreUtil.getInstance().startPaymentUserTimer();
        if(this.errorPending == false) {
            MainThreadRunner.post(new Runnable() {
                @Override
                public void run() {
                    PaymentUiListener listener = null;
                    if (currentRequest.getListener() != null) {
                        listener = (PaymentUiListener) currentRequest.getListener();
                        listener.onRewardPoints(rewardPoint);
                    }
                }
            });
        }
    }

    @Override
    public void onInstantRebate(InstantRebateDAO instantRebate) {
        CoreUtil.getInstance().stopAllTimers();
        CoreUtil.getInstance().startPaymentUserTimer();
        if(this.errorPending == false) {
            MainThreadRunner.post(new Runnable() {
                @Override
                public void run() {
                    PaymentUiListener listener = null;
                    if (currentRequest.getListener() != null) {
                        listener = (PaymentUiListener) currentRequest.getListener();
                        listener.onInstantRebate(instantRebate);
                    }
                }
            });
        }
    }

    @Override
    public void onOnboardProcessing() {
        CoreUtil.getInstance().stopAllTimers();
        // Starts the payment timer instead of the user timer, applies the configured reader mode,
        // then queues a reader-kernel payment as a foreground request with the current request's
        // context, data and listener. That call can block on a running background job and goes
        // through the root and connectivity checks again.
        CoreUtil.getInstance().startPaymentTimer();
        BaseDeviceManager.getInstance().setOptions(ConfigurationMode.fromCode(ServiceFactory.getSettings().getModeCode()));

        // do payment
        startServiceInBackground(currentRequest.getContext(), CoreServiceType.CoreServiceTypePaymentReaderKernel,
                currentRequest.getData(), false, currentRequest.getListener());
    }

    @Override
    public void onApplicationList(List<AppTerminalDAO> terminals) {
        CoreUtil.getInstance().stopAllTimers();
        CoreUtil.getInstance().startPaymentUserTimer();
        if(this.errorPending == false) {
            MainThreadRunner.post(new Runnable() {
                @Override
                public void run() {
                    PaymentUiListener listener = null;
                    if (currentRequest.getListener()!=null) {
                        listener = (PaymentUiListener) currentRequest.getListener();
                        listener.onApplicationList(terminals);
                    }
                }
            });
        }
    }

    @Override
    public void onApplicationSelection(List<ApplicationIDDAO> applicationIds) {
        CoreUtil.getInstance().stopAllTimers();
        CoreUtil.getInstance().startPaymentUserTimer();
        if(this.errorPending == false) {
            MainThreadRunner.post(new Runnable() {
                @Override
                public void run() {
                    PaymentUiListener listener = null;
                    if (currentRequest.getListener()!=null) {
                        listener = (PaymentUiListener) currentRequest.getListener();
                        listener.onApplicationSelection(applicationIds);
                    }
                }
            });
        }
    }

    @Override
    public void onPinRequired(PinVerificationDAO pinVerification) {
        CoreUtil.getInstance().stopAllTimers();
        CoreUtil.getInstance().startPaymentUserTimer();
        if(this.errorPending == false) {
            MainThreadRunner.post(new Runnable() {
                @Override
                public void run() {
                    PaymentUiListener listener = null;
                    if (currentRequest.getListener() != null) {
                        if(pinVerification != null) {
                            listener = (PaymentUiListener) currentRequest.getListener();
                            listener.onPinRequired(pinVerification);

                        } else
                            ((PaymentUiListener)currentRequest.getListener()).onPinRequired(null);
                    }
                }
            });
        }
    }

    @Override
    public void onStart() {
        // Runs on the caller's thread, not posted to the main thread, and ignores errorPending.
        if (currentRequest.getListener()!=null) {
            ((PaymentUiListener)currentRequest.getListener()).onStart();
        }
    }

    @Override
    public void onTransactionRequest() {
        // Leaves the timers untouched, unlike the other prompt callbacks.
        if(this.errorPending == false) {
            MainThreadRunner.post(new Runnable() {
                @Override
                public void run() {
                    PaymentUiListener listener = null;
                    if (currentRequest.getListener() != null) {
                        listener = (PaymentUiListener) currentRequest.getListener();
                        listener.onTransactionRequest();
                    }
                }
            });
        }
    }

    @Override
    public void onMccsAccounts(List<MCCSAccountDAO> mccsAccounts) {
        CoreUtil.getInstance().stopAllTimers();
        CoreUtil.getInstance().startPaymentUserTimer();
        if(this.errorPending == false) {
            MainThreadRunner.post(new Runnable() {
                @Override
                public void run() {
                    PaymentUiListener listener = null;
                    if (currentRequest.getListener() != null) {
                        listener = (PaymentUiListener) currentRequest.getListener();
                        listener.onMccsAccounts(mccsAccounts);
                    }
                }
            });
        }
    }

    @Override
    public void onResult(CorePaymentDAO payment, ReaderException e) {
        // A pending error overrides the reported outcome: e is replaced by an unknown-type error,
        // although a non-null payment still takes precedence in the branch below.
        if ( this.errorPending == true ) {
            e = new ReaderException("SSMobileMPOSCoreErrorDomain", ErrorType.SSErrorTypeUnknown, null, null, null, null, null);
            this.errorPending = false;
        }
        CoreUtil.getInstance().stopAllTimers();
        final ReaderException error = e;
        MainThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                setCallbackCount(CoreServiceTask.this, 0);
                if (currentRequest.getListener() != null) {
                    // The payment wins when both are set; when both are null the listener is not
                    // called. Logging the event is best effort, and onSuccess or onError is still
                    // called if it fails.
                    if (payment != null) {
                        try {
                            EventDAO eventDAO = createEventDAO (CoreServiceTask.this, payment, null);
                            CoreUtil.getInstance().addEvent(eventDAO);
                        } catch (ReaderException exc){}
                        currentRequest.getListener().onSuccess(currentRequest.getServiceType().getEventCode(), payment);
                    } else if (error != null) {
                        try {
                            EventDAO eventDAO = createEventDAO (CoreServiceTask.this, null, error);
                            CoreUtil.getInstance().addEvent(eventDAO);
                        } catch (ReaderException exc){}
                        currentRequest.getListener().onError(currentRequest.getServiceType().getEventCode(), error);
                    }
                }
            }});
    }

    @Override
    public void onReaderPrompt() {
        // Like onStart, this is delivered synchronously on the caller's thread and ignores
        // errorPending.
        if (currentRequest.getListener()!=null) {
            ((PaymentUiListener)this.currentRequest.getListener()).onReaderPrompt();
        }
    }

    /**
     * These static helpers let the worker's anonymous Runnable act on the enclosing instance
     * through CoreServiceTask.this.
     */
    public static EventDAO createEventDAO (CoreServiceTask sender, Object object, ReaderException e) {
        return sender.buildEventDAO(object,e);
    }

    public static void dispatchResponse (CoreServiceTask sender, ServiceRequest serviceRequest) {
        sender.returnResponseToListener(serviceRequest);
    }

    public static void setBackgroundRunning (CoreServiceTask sender, boolean value) {
        sender.isBackgroundRunning = value;
    }

    public static void setServiceDone (CoreServiceTask sender, boolean value) {
        sender.isServiceDone = value;
    }

    public static void setCallbackCount(CoreServiceTask sender, int callbackResult) {
        sender.callbackCount = callbackResult;
    }

    /**
     * Returns at once when nothing runs in the background; otherwise it blocks in
     * stopBackgroundService's busy-wait, which also clears isBackgroundRunning.
     */
    public final void waitForBackgroundStop() {
        // check if any existing background service is running.
        // in background, we allow only one background service thread
        // so we have to wait for that service to finish here.
        if (isBackgroundRunning) {
            stopBackgroundService();
        }
    }

    public final EmvPaymentFlow getSessionListener () {
        return sessionListener;
    }
}
