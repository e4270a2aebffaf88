/*
 * Sends a keep-alive report about the user, location and card reader on a repeating job, plus a
 * diagnostic report when the server asks for one. onStartJob hands runJob to the MainThreadRunner
 * executor, and runJob calls sendHeartbeatInfo and then schedules the next run. Both senders build
 * a DAO, turn a ReaderInfo into JSON with Gson and pass the DAO to ServiceInvoker with this
 * service as the callback. onSuccess chains the diagnostic send after a keep-alive reply that asks
 * for it, and both callbacks branch on the service type.
 */
package my.com.elnefen.SSMobileMPOSCore.tms;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PersistableBundle;

import app.attestation.CoreUtil;
import app.attestation.PaymentState;

import app.config2.UserSession;

import com.google.gson.Gson;

import cardreader.BaseDeviceManager;

import error.ReaderException;

import util.MainThreadRunner;

import mpos.model.CoreServiceType;

import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType;
import my.com.elnefen.SSMobileMPOSCore.service.dao.DiagnosticDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.KeepAliveDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.tms.ReaderInfo;

import mpos.model.AppConfig;

import elnozo.ELNOZOService;

import app.service.ServiceCallback;
import app.service.ServiceInvoker;

public class HeartbeatJobService extends JobService implements ServiceCallback
{
    /**
     * scheduleJob never writes RUN_READER_INFO, so the flag reads as true. sendHeartbeatInfo
     * always returns true, so each such run reschedules itself.
     */
    private void runJob (JobParameters jobParameters)
    {
        PersistableBundle persistedBundle = jobParameters.getExtras();

        boolean isOk = false;
        boolean shouldReschedule = persistedBundle.getBoolean("RUN_READER_INFO", true);
        if (shouldReschedule)
        {
            isOk = sendHeartbeatInfo(this);
            persistedBundle.putBoolean("RUN_READER_INFO", !isOk);
        }
        AppConfig.getLogger().info("Heartbeat: jobFinish %s", ((Boolean) isOk).toString());
        // Finishes without a retry request; the next run comes only from scheduleJob below.
        jobFinished(jobParameters, false);

        if (isOk)
        {
            // Defaults to 300000 ms, five minutes, when the extras lack the interval.
            long refreshInterval = persistedBundle.getLong("REFRESH-INTERVAL", 300000L);
            scheduleJob(this, false, refreshInterval);
        }
    }

    /**
     * Cancels any pending job and schedules a new one delayed by refreshInterval. Being static
     * synchronized, it cannot overlap with startService or stopService.
     */
    public static synchronized void resetService(Context context, long refreshInterval)
    {
        stopService(context);

        AppConfig.getLogger().debug("Heartbeat: [reset service]");
        scheduleJob(context, false, refreshInterval);
    }

    /**
     * Job 55010002 requires any network and keeps refreshInterval in its extras, which runJob
     * reads to pace the following run. Unless isImmediate is true, the interval is also the
     * minimum delay.
     */
    public static void scheduleJob(Context context, boolean isImmediate, long refreshInterval)
    {
        ComponentName serviceComponent;
        JobInfo.Builder builder;
        JobScheduler jobScheduler;
        JobInfo info;

        PersistableBundle bundle = new PersistableBundle();
        bundle.putLong("REFRESH-INTERVAL", refreshInterval);

        serviceComponent = new ComponentName(context, HeartbeatJobService.class);

        builder = new JobInfo.Builder(55010002, serviceComponent)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setExtras(bundle);

        if (!isImmediate)
        {
            builder.setMinimumLatency(refreshInterval);
        }
        jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        info = builder.build();
        jobScheduler.schedule(info);
    }

    /**
     * Runs the first job without delay; refreshInterval only paces later runs, so 300000 means
     * each next send comes no sooner than five minutes after the last.
     */
    public static synchronized void startService(Context context, long refreshInterval)
    {
        AppConfig.getLogger().debug("Heartbeat: [start service]");
        scheduleJob(context, true, refreshInterval);
    }

    /**
     * Cancels the pending job 55010002. The interval is kept only in that job's extras, so a later
     * start must supply it again.
     */
    public static synchronized void stopService(Context context)
    {
        AppConfig.getLogger().debug("Heartbeat: [stop service]");
        JobScheduler tm = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        tm.cancel(55010002);
    }
    /**
     * Only logs, choosing the message by service type; other types are ignored.
     */
    @Override
    public void onError(SSMobileCoreEnumType.ServiceType serviceType, ReaderException e)
    {
        if (serviceType == SSMobileCoreEnumType.ServiceType.ServiceTypeKeepAlive)
        {
            AppConfig.getLogger().info("Heartbeat: Failed to send Heartbeat Info, status: %s, message: %s", e.getPrimaryInfo(), e.getMessage());
        }
        else if (serviceType == SSMobileCoreEnumType.ServiceType.ServiceTypeDiagnostic)
        {
            AppConfig.getLogger().info("Heartbeat: Failed to send Diagnostic Info, status: %s, message: %s", e.getPrimaryInfo(), e.getMessage());
        }
    }

    @Override
    public void onSuccess (SSMobileCoreEnumType.ServiceType serviceType, Object result)
    {
        if (serviceType == SSMobileCoreEnumType.ServiceType.ServiceTypeKeepAlive)
        {
            AppConfig.getLogger().info("Heartbeat: Successfully Sent Heartbeat Info");
            // For this service type the result is cast to KeepAliveDAO, so any other object would
            // throw ClassCastException.
            KeepAliveDAO dao = (KeepAliveDAO) result;
            // Save reader status
            UserSession.getInstance().setReaderStatus(dao.getReaderStatus());
            if (dao.getIsDiagnosticNeeded())
            {
                // A diagnostic report is sent only after a successful keep-alive whose reply asks
                // for one.
                sendDiagnosticInfo(this);
            }
        }
        else if (serviceType == SSMobileCoreEnumType.ServiceType.ServiceTypeDiagnostic)
        {
            AppConfig.getLogger().info("Heartbeat: Successfully Sent Diagnostic Info");
        }
    }

    @Override
    public boolean onStartJob (JobParameters jobParameters)
    {
        MainThreadRunner.getExecutor().submit(() -> runJob(jobParameters));
        return true;
    }

    /**
     * Returning false tells the system not to reschedule a stopped job; rescheduling relies on
     * runJob.
     */
    @Override
    public boolean onStopJob(JobParameters params)
    {
        return false;
    }

    /**
     * Unlike the heartbeat, this sends whatever the reader state and always includes the battery
     * level. The user id comes from the third-party request when one exists, and from the session
     * otherwise.
     */
    public final void sendDiagnosticInfo(Context context)
    {
        AppConfig.getLogger().info("Heartbeat: Collecting Diagnostic Info");
        DiagnosticDAO dao = new DiagnosticDAO();
        // set user id
        if (PaymentState.getInstance().getThirdPartyRequest() != null)
        {
            dao.setUserID(PaymentState.getInstance().getThirdPartyRequest().getThirdPartyUserID());
            dao.setDeveloperID(PaymentState.getInstance().getThirdPartyRequest().getDeveloperId());
        }
        else
        {
            dao.setUserID(UserSession.getInstance().getUserId());
        }
        dao.setServiceName(CoreServiceType.CoreServiceTypeDiagnostic.getServiceName());
        // set reader serial number
        dao.setReaderSerialNo(BaseDeviceManager.getInstance().getSystemVersion());
        // set reader information
        ReaderInfo readerInfo = new ReaderInfo();
        // %d needs an integral value, so a non-integer battery level would make String.format
        // throw.
        readerInfo.setBatteryLevel(String.format("%d", BaseDeviceManager.getInstance().getBatteryLevel()));
        readerInfo.setFirmwareVersion(BaseDeviceManager.getInstance().getVersion());
        // Gson omits null fields by default, so the JSON holds only BATTERY_LEVEL and
        // FIRMWARE_VERSION; a level of 80, for example, becomes the string "80" under
        // BATTERY_LEVEL.
        dao.setReaderInfo(new Gson().toJson(readerInfo));

        AppConfig.getLogger().info("Heartbeat: Sending Diagnostic Info");

        ServiceInvoker.invoke(context,
                SSMobileCoreEnumType.ServiceType.ServiceTypeDiagnostic,
                dao,
                true,
                this);
    }

    /**
     * Returns true in every case, even when the reader is neither paused nor enabled and nothing
     * is sent, so runJob keeps rescheduling.
     */
    public final boolean sendHeartbeatInfo(Context context)
    {
        AppConfig.getLogger().info("Heartbeat: Collecting Heartbeat Info");
        KeepAliveDAO dao = new KeepAliveDAO();
        // set user id
        if (PaymentState.getInstance().getThirdPartyRequest() != null)
        {
            dao.setUserID(PaymentState.getInstance().getThirdPartyRequest().getThirdPartyUserID());
            dao.setDeveloperID(PaymentState.getInstance().getThirdPartyRequest().getDeveloperId());
        }
        else
        {
            dao.setUserID(UserSession.getInstance().getUserId());
        }

        // Location is read on every call, even when no request is sent afterwards.
        dao.setLatitude(CoreUtil.getInstance().getLocationProvider().getLatitude());
        dao.setLongitude(CoreUtil.getInstance().getLocationProvider().getLongitude());

        // Only a paused or enabled reader produces a request; with neither, the method falls
        // straight through to return.
        if (BaseDeviceManager.getInstance().isPaused() || BaseDeviceManager.getInstance().isEnabled())
        {
            dao.setServiceName(CoreServiceType.CoreServiceTypeKeepAlive.getServiceName());
            // set reader serial number
            dao.setReaderSerialNo(BaseDeviceManager.getInstance().getSystemVersion());
            dao.setInitData();
            // set reader information
            ReaderInfo readerInfo = new ReaderInfo();
            // The battery level is added only when the reader is not enabled, which inside this
            // branch means it is paused.
            if (!BaseDeviceManager.getInstance().isEnabled())
            {
                readerInfo.setBatteryLevel(String.format("%d", BaseDeviceManager.getInstance().getBatteryLevel()));
            }

            readerInfo.setFirmwareVersion(BaseDeviceManager.getInstance().getVersion());
            // The last associated device is the user id chosen above, whether third-party or from
            // the session.
            readerInfo.setLastAssociatedDevice(dao.getUserID());

            try
            {
                // On NameNotFoundException the version is left unset and the send continues.
                dao.setVersionNo(AppConfig.getContext().getPackageManager().getPackageInfo (AppConfig.getContext().getPackageName(),0).versionName);
            }
            catch (PackageManager.NameNotFoundException e)
            {
            }

            // Any exception while reading the tamper status or app version is logged, and the
            // report goes out without them.
            try
            {
                if (ELNOZOService.getInstance().getScrpInfo() != null)
                {
                    // get scrp tamper info
                    readerInfo.setTamper(ELNOZOService.getInstance().getScrpInfo().getTamper());
                    readerInfo.setReaderAppVersion(ELNOZOService.getInstance().getScrpInfo().getVersionName());
                }
            }
            catch (Exception e)
            {
                AppConfig.getLogger().error("Heartbeat: Error Setting Additional Info");
            }
            Gson gson = new Gson();
            // Null fields are left out of the JSON, so an enabled reader's report has no
            // BATTERY_LEVEL key.
            dao.setReaderInfo(gson.toJson(readerInfo));

            AppConfig.getLogger().info("Heartbeat: Sending Heartbeat Info");

            ServiceInvoker.invoke(context,
                    SSMobileCoreEnumType.ServiceType.ServiceTypeKeepAlive,
                    dao,
                    true,
                    this);
        }

        return true;
    }

}
