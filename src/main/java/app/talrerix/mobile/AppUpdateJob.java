/*
 * A JobService whose onStartJob returns false, reporting that no work continues, and whose
 * onStopJob asks for no reschedule; the static schedule and clearReadyNotice hooks perform no
 * work.
 */
package app.talrerix.mobile;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

public final class AppUpdateJob extends JobService {
    static void clearReadyNotice(Context context) {}

    public static void schedule(Context context) {}

    @Override
    public boolean onStartJob(JobParameters parameters) {
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        return false;
    }
}
