/*
 * Sends the events held in SessionManager on a repeating job and tracks the time left until the
 * next run. startService, stopService and resetService act only after their logger and session
 * guards pass, and they schedule or cancel job 55010005 through scheduleJob. Each run of
 * onStartJob calls processEventLogs, which builds an EventLogDAO with a digest and hands it to
 * ServiceInvoker. The run then schedules the next job and restarts a CountDownTimer. The timer,
 * baseInterval and remainingTime live on the object returned by getInstance, and every method here
 * reads and writes them there through synchronized accessors.
 */
package my.com.elnefen.SSMobileMPOSCore.tms;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.PersistableBundle;

import app.config2.UserSession;

import cardreader.BaseDeviceManager;

import error.ReaderException;

import app.util.hex.HexUtils;

import mpos.model.SessionManager;

import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType;
import my.com.elnefen.SSMobileMPOSCore.service.dao.EventLogDAO;

import mpos.model.AppConfig;

import crypto.CipherUtil;

import app.service.ServiceCallback;
import app.service.ServiceInvoker;

public class EventLogJobService extends JobService implements ServiceCallback
{
    /**
     * Created lazily by getInstance with double-checked locking. volatile makes the fully built
     * object visible to other threads after the null check.
     */
    public static volatile EventLogJobService instance;
    public CountDownTimer timer;
    /**
     * Zero means not yet set. startService sets it only while it is zero, and onStartJob then
     * prefers it over the interval stored in the job.
     */
    public long baseInterval = 0;
    /**
     * Milliseconds left until the next run, as last reported by the timer. It starts at 30000 and
     * is the delay resetService uses when it is called with a zero interval.
     */
    public long remainingTime= 30000L;

    public synchronized void setTimer (CountDownTimer value) { this.timer = value; }
    public synchronized void setBaseInterval (long value) { this.baseInterval = value; }
    public synchronized void setRemainingTime (long value) { this.remainingTime = value; }

    public static EventLogJobService getInstance()
    {
        EventLogJobService result;

        if (instance == null)
        {
            synchronized (EventLogJobService.class)
            {
                if (instance == null)
                {
                    instance = new EventLogJobService();
                }
            }
        }
        result = instance;

        return result;
    }

    public synchronized CountDownTimer getTimer () { return this.timer; }
    public synchronized long getBaseInterval () { return this.baseInterval; }
    public synchronized long getRemainingTime () { return this.remainingTime; }

    /**
     * Only logs the failure. The events in SessionManager are left as they are, and onSuccess
     * likewise leaves them in place.
     */
    @Override
    public void onError(SSMobileCoreEnumType.ServiceType serviceType, ReaderException e)
    {
        AppConfig.getLogger().error("Event Logging: errorCode: " + e.getPrimaryInfo() + ", errorMessage: " + e.getMessage());
    }

    @Override
    public void onSuccess(SSMobileCoreEnumType.ServiceType serviceType, Object result)
    {
        AppConfig.getLogger().info("Event Logging: Successfully sent event logs");
    }

    @Override
    public void onNetworkChanged(JobParameters params)
    {
        super.onNetworkChanged(params);
    }

    /**
     * Does its work directly in this callback rather than on an executor: it sends, reschedules
     * and restarts the timer in one pass. It returns false when there is no logger, which tells
     * the system the work is done.
     */
    @Override
    public boolean onStartJob(JobParameters jobParameters)
    {
        if (AppConfig.getLogger() == null)
        {
            return false;
        }

        PersistableBundle persistedBundle = jobParameters.getExtras();

        // scheduleJob never writes RUN_EVENT_LOG, so a bundle built there reads the default true
        // and a send is tried.
        boolean shouldReschedule = persistedBundle.getBoolean("RUN_EVENT_LOG", true);
        boolean isOk = false;
        if (shouldReschedule)
        {
            try
            {
                // With a logger present, processEventLogs returns true, so isOk is true and the
                // job is rescheduled whatever the server later answers.
                isOk = processEventLogs(this);
            }
            catch (ReaderException e)
            {
                AppConfig.getLogger().error(e.getLocalizedMessage());
            }

            persistedBundle.putBoolean("RUN_EVENT_LOG", !isOk);
        }

        AppConfig.getLogger().info("Event Logging: to schedule next %s", ((Boolean) isOk).toString());

        // false asks for no retry, since the scheduleJob call below uses the same id, 55010005.
        jobFinished(jobParameters, false);

        if (isOk)
        {
            // Whenever the stored interval differs from a set baseInterval, baseInterval replaces it.
            // If baseInterval is still 0, the stored interval is kept.
            long defaultTime = 60000L;
            // Falls back to 60000 ms when the key is absent. For example, a stored 30000 with
            // baseInterval 45000 gives 45000, while with baseInterval 0 it stays 30000.
            long refreshInterval = persistedBundle.getLong("REFRESH-INTERVAL", defaultTime);
            if (EventLogJobService.getInstance().getBaseInterval() != 0
                    && refreshInterval != EventLogJobService.getInstance().getBaseInterval())
            {
                refreshInterval = EventLogJobService.getInstance().getBaseInterval();
            }

            scheduleJob(this, false, refreshInterval);

            // Cancels the previous countdown first, so only one timer updates remainingTime at a
            // time.
            if (EventLogJobService.getInstance().getTimer() != null)
            {
                EventLogJobService.getInstance().getTimer().cancel();
                EventLogJobService.getInstance().setTimer(null);
            }

            // Counts down the same refreshInterval just given to scheduleJob, ticking once per
            // second.
            EventLogJobService.getInstance().setTimer(new CountDownTimer(refreshInterval, 1000)
            {
                @Override
                public void onTick (long millisUntilFinished)
                {
                    EventLogJobService.getInstance().setRemainingTime(millisUntilFinished);
                }

                @Override
                public void onFinish ()
                {
                    // When the countdown ends, remainingTime becomes baseInterval, which is 0 if
                    // startService never set it.
                    EventLogJobService.getInstance().setRemainingTime(EventLogJobService.getInstance().getBaseInterval());
                }
            });
            EventLogJobService.getInstance().getTimer().start();
        }

        return true;
    }

    /**
     * Returning true asks the system to reschedule the job if it is stopped before it finishes.
     */
    @Override
    public boolean onStopJob(JobParameters params)
    {
        return true;
    }

    /**
     * Cancels the timer and the pending job, then schedules again. A nonzero refreshInterval
     * becomes the minimum delay. Zero makes the job run as soon as a network is available and
     * stores remainingTime as its interval: for example, 12000 left gives extras of 12000, which
     * onStartJob replaces with baseInterval when that is set.
     */
    public void resetService (Context context, long refreshInterval)
    {
        if (AppConfig.getLogger() == null)
        {
            return;
        }

        // This method acts only when getLastTxnRef() is non-null and isOfflineMode() is false.
        // startService and stopService share the same guard.
        if (AppConfig.getUserSession().getLastTxnRef() == null || AppConfig.getUserSession().isOfflineMode())
        {
            return;
        }

        // stopService cancels the timer but does not touch remainingTime, so the value read below
        // is the last tick before the stop.
        stopService(context);

        AppConfig.getLogger().debug("Event Logging: [reset service] - remainingInterval = " + EventLogJobService.getInstance().getRemainingTime());
        scheduleJob(context, (refreshInterval != 0) ? false : true,
                (refreshInterval != 0) ? refreshInterval : EventLogJobService.getInstance().getRemainingTime());
    }

    /**
     * Returns true in every case after the logger check. The server's answer arrives later through
     * onSuccess or onError.
     */
    public final boolean processEventLogs (Context context) throws ReaderException
    {
        if (AppConfig.getLogger() == null)
        {
            return false;
        }
        AppConfig.getLogger().info("Event Logging: Start process event logging");

        boolean result = true;

        try
        {
            // A null or empty event list sends nothing, so neither callback fires for this run.
            if ((SessionManager.getInstance().getEvents() != null) && (SessionManager.getInstance().getEvents().size() > 0))
            {
                EventLogDAO dao = new EventLogDAO();
                dao.setDatetime(String.valueOf(dao.getServiceTimestamp()));
                dao.setUserID(UserSession.getInstance().getUserId());

                // digest of "<datetime>|<user id>"
                String tempToken;
                byte[] tempBytes;
                // Reads the datetime and user id back from the DAO, so both setters above must run
                // before this line.
                tempToken = dao.getDatetime() + "|" + dao.getUserID();
                tempBytes = tempToken.getBytes(java.nio.charset.StandardCharsets.UTF_8);
                tempBytes = CipherUtil.encode(tempBytes);
                dao.setDigestValue(HexUtils.bytesToHex(tempBytes));

                dao.setEvents(SessionManager.getInstance().getEvents());

                // The reader serial is attached only while the device manager reports paused.
                if (BaseDeviceManager.getInstance().isPaused())
                {
                    // set reader serial number
                    dao.setReaderSerialNo(BaseDeviceManager.getInstance().getSystemVersion());
                }
                AppConfig.getLogger().info("Event Logging: Sending event logs");

                ServiceInvoker.invoke(context,
                        SSMobileCoreEnumType.ServiceType.ServiceTypeEventLog,
                        dao,
                        true,
                        this);
            }
            else
            {
                AppConfig.getLogger().info("Event Logging: no event logs");
            }
        }
        catch (ReaderException e)
        {
            AppConfig.getLogger().error(e.getLocalizedMessage());
        }

        return result;
    }

    /**
     * baseInterval is fixed by the first call that passes the guards. For example, a first call
     * with 60000 and a later one with 30000 schedule jobs 60000 and 30000 ms out. Once that later
     * job runs, onStartJob switches back to 60000.
     */
    public void startService (Context context, boolean isImmediate, long refreshInterval)
    {
        if (AppConfig.getLogger() == null)
        {
            return;
        }

        if (AppConfig.getUserSession().getLastTxnRef() == null || AppConfig.getUserSession().isOfflineMode())
        {
            return;
        }

        AppConfig.getLogger().debug("Event Logging: [start service]");
        if (EventLogJobService.getInstance().getBaseInterval() == 0)
        {
            EventLogJobService.getInstance().setBaseInterval(refreshInterval);
        }
        scheduleJob(context, isImmediate, refreshInterval);
    }

    /**
     * Cancels the countdown and any pending job 55010005; remainingTime keeps its last value for
     * resetService.
     */
    public void stopService(Context context)
    {
        if (AppConfig.getLogger() == null)
        {
            return;
        }

        if (AppConfig.getUserSession().getLastTxnRef() == null || AppConfig.getUserSession().isOfflineMode())
        {
            return;
        }

        AppConfig.getLogger().debug("Event Logging: [stop service]");
        if (EventLogJobService.getInstance().getTimer() != null)
        {
            EventLogJobService.getInstance().getTimer().cancel();
            EventLogJobService.getInstance().setTimer(null);
        }

        JobScheduler tm = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        tm.cancel(55010005);
    }

    /**
     * The job needs any network and keeps refreshInterval in its extras. Unless isImmediate is
     * true, the interval is also the minimum delay. Reusing id 55010005 replaces a pending job.
     */
    public static void scheduleJob(Context context, boolean isImmediate, long refreshInterval)
    {
        ComponentName serviceComponent;
        JobInfo.Builder builder;
        JobScheduler jobScheduler;
        JobInfo info;

        PersistableBundle bundle = new PersistableBundle();
        bundle.putLong("REFRESH-INTERVAL", refreshInterval);

        serviceComponent = new ComponentName(context, EventLogJobService.class);

        builder = new JobInfo.Builder(55010005, serviceComponent)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setExtras(bundle);

        if (!isImmediate)
        {
            builder.setMinimumLatency(refreshInterval);
        }
        jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        info = builder.build();
        jobScheduler.schedule(info);
    }

}
