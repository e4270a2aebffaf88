/*
 * Uploads the error list kept in SessionManager as a background job. onStartJob hands runJob to
 * the MainThreadRunner executor, and runJob calls sendErrorLogs, which wraps the errors in an
 * ErrorLogDAO and passes it to ServiceInvoker with this service as the callback. onSuccess empties
 * the stored list, while onError only logs, so the errors stay in place for a later run. Whenever
 * runJob ends with isError true, it schedules the next run through scheduleJob and carries the
 * interval forward in the job extras.
 */
package my.com.elnefen.SSMobileMPOSCore.tms;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import cardreader.BaseDeviceManager;

import java.util.ArrayList;

import error.ReaderException;

import util.MainThreadRunner;

import mpos.model.SessionManager;

import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType;
import my.com.elnefen.SSMobileMPOSCore.service.dao.ErrorLogDAO;

import mpos.model.AppConfig;

import app.service.ServiceCallback;
import app.service.ServiceInvoker;

/**
 * Uploads stored error logs under job id 55010003. The upload result arrives later through
 * onSuccess or onError, not as a return value.
 */
public class ErrorLogJobService extends JobService implements ServiceCallback
{
    /**
     * Runs on the executor thread. scheduleJob never writes UPLOAD_ERROR_LOG, so in a bundle built
     * there the flag reads as its default true and a send is tried.
     */
    private void runJob(JobParameters jobParameters)
    {
        PersistableBundle persistedBundle = jobParameters.getExtras();

        boolean isError = false;
        boolean shouldReschedule = persistedBundle.getBoolean("UPLOAD_ERROR_LOG", true);
        if (shouldReschedule)
        {
            try
            {
                // sendErrorLogs returns true whenever it does not throw. A thrown ReaderException
                // sets isError true so the job is scheduled again.
                isError = sendErrorLogs(this);
            }
            catch (ReaderException e)
            {
                isError = true;
                AppConfig.getLogger().error("ErrorLog: Failed to send error logs");
            }
            // Stores the opposite of isError in the extras of the job that is finishing. The next
            // run gets a fresh bundle from scheduleJob that carries only REFRESH-INTERVAL.
            persistedBundle.putBoolean("UPLOAD_ERROR_LOG", !isError);
        }
        AppConfig.getLogger().info("ErrorLog: jobFinish %s", ((Boolean) isError).toString());
        // Signals completion without asking for a retry. Any repeat comes from the scheduleJob
        // call below, which reuses the same id.
        jobFinished(jobParameters, false);

        if (isError)
        {
            // Falls back to 60 * 1000 = 60000 ms if the key is absent.
            long refreshInterval = persistedBundle.getLong("REFRESH-INTERVAL", 60 * 1000);
            scheduleJob(this, false, refreshInterval);
        }
    }

    /**
     * Builds and submits a job that needs any network and stores refreshInterval in its extras.
     * When isImmediate is false, the interval is also the minimum delay, so 60000 means no sooner
     * than one minute. When it is true, the job can run as soon as the network condition holds.
     * Scheduling with the same id replaces a pending job.
     */
    public static void scheduleJob(Context context, boolean isImmediate, long refreshInterval)
    {
        ComponentName serviceComponent;
        JobInfo.Builder builder;
        JobScheduler jobScheduler;
        JobInfo info;

        PersistableBundle bundle = new PersistableBundle();
        bundle.putLong("REFRESH-INTERVAL", refreshInterval);

        serviceComponent = new ComponentName(context, ErrorLogJobService.class);

        builder = new JobInfo.Builder(55010003, serviceComponent)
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
     * Only logs the failure; the stored errors are not cleared, so they are still there for the
     * next upload.
     */
    @Override
    public void onError(SSMobileCoreEnumType.ServiceType serviceType, ReaderException e)
    {
        AppConfig.getLogger().info("ErrorLog: Failed to upload error log, status: %s, message: %s", e.getPrimaryInfo(), e.getMessage());
    }

    @Override
    public void onSuccess(SSMobileCoreEnumType.ServiceType serviceType, Object result)
    {
        AppConfig.getLogger().info("ErrorLog: Successfully upload error logs");

        try
        {
            AppConfig.getLogger().debug("ErrorLog: Clear error logs");
            // An empty list replaces the stored errors, so a later run with nothing new finds size
            // 0 and sends nothing.
            SessionManager.getInstance().setErrors(new ArrayList<>());
        }
        catch (ReaderException e)
        {
            AppConfig.getLogger().error("ErrorLog: Failed to clear error logs");
        }
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters)
    {
        MainThreadRunner.getExecutor().submit(() -> runJob(jobParameters));
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {
        return false;
    }


    public final boolean sendErrorLogs (Context context) throws ReaderException
    {
        AppConfig.getLogger().info("ErrorLog: Collecting error logs");
        // A null or empty list skips the upload entirely, so neither callback fires for this run.
        if ((SessionManager.getInstance().getErrors() != null) && (SessionManager.getInstance().getErrors().size() > 0))
        {
            ErrorLogDAO dao = new ErrorLogDAO();
            dao.setErrors(SessionManager.getInstance().getErrors());

            // The reader serial is added only while the device manager reports paused; otherwise
            // the DAO is sent without it.
            if (BaseDeviceManager.getInstance().isPaused())
            {
                dao.setReaderSerialNo(BaseDeviceManager.getInstance().getSystemVersion());
            }
            AppConfig.getLogger().info("ErrorLog: Sending error logs");

            ServiceInvoker.invoke(context,
                    SSMobileCoreEnumType.ServiceType.ServiceTypeErrorLog,
                    dao,
                    true,
                    this);
        }

        return true;
    }
}
