/*
 * Keeps the notification listener component refreshed on a schedule. A start command builds a
 * persisted periodic job and hands it to JobScheduler. Each run of the job disables and then
 * re-enables MyNotificationListenerService through PackageManager. When the system stops the job,
 * it is scheduled again. Because every job uses the same id, scheduling again replaces the earlier
 * job rather than stacking a second one.
 */
package com.velmedex.cyp.lockpaper.service

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.support.annotation.RequiresApi
import android.util.Log

@SuppressLint("Registered")
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class JobHandleService : JobService() {

    /**
     * Every built job has this one id, so a reschedule replaces the queued periodic job rather
     * than adding another.
     */
    private val kJobId = 0

    private fun getJobInfo(): JobInfo {
        val builder: JobInfo.Builder = JobInfo.Builder(kJobId, ComponentName(this, JobHandleService::class.java))

        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        // A persisted job survives reboots only if the app holds the RECEIVE_BOOT_COMPLETED
        // permission; without it the job cannot be scheduled.
        builder.setPersisted(true)
        builder.setRequiresCharging(false)
        builder.setRequiresDeviceIdle(false)
        // The requested interval is 10000 ms; on newer platform versions JobScheduler raises any
        // periodic interval below its own minimum up to that minimum.
        builder.setPeriodic(10000)
        return builder.build()
    }

    override fun onCreate() {
        super.onCreate()
        Log.i("INFO", "jobService create")
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        Log.i("INFO", "jobService start")
        scheduleJob(getJobInfo())
        // The system will not recreate this service after killing it, but the scheduled job stays
        // queued without it.
        return Service.START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * The toggle is done before this returns, so false tells the system that the job is finished.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        toggleNotificationListenerService()
        return false
    }

    override fun onStopJob(params: JobParameters): Boolean {
        Log.i("INFO", "job stop")
        scheduleJob(getJobInfo())
        // Returning true asks the system to retry the interrupted job under its backoff policy, in
        // addition to the explicit reschedule above.
        return true
    }

    private fun scheduleJob(jobInfo: JobInfo) {
        Log.i("INFO", "Scheduling job")
        val scheduler = getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        scheduler.schedule(jobInfo)
    }

    private fun toggleNotificationListenerService() {
        Log.e("INFO", "toggleNotificationListenerService: ")
        // Disabling and then re-enabling the listener component, with DONT_KILL_APP so the process
        // survives, can make the system unbind and rebind it, which runs its onBind again.
        packageManager.setComponentEnabledSetting(ComponentName(this, MyNotificationListenerService::class.java), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
        packageManager.setComponentEnabledSetting(ComponentName(this, MyNotificationListenerService::class.java), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
    }

    private fun isServiceWork(mContext: Context, serviceName: String): Boolean {
        var isWork = false
        val myAM = mContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val myList = myAM?.getRunningServices(100) ?: return false
        if (myList.size <= 0) {
            return false
        }
        for (i in myList.indices) {
            val mName = myList[i].service.className.toString()
            if (mName == serviceName) {
                isWork = true
                break
            }
        }
        return isWork
    }
}
