package app.runtime;

import com.ralvinor.legend.BuglyConfig;
import com.tencent.bugly.crashreport.CrashReport;

/**
 * Delayed work posted by BuglyConfig. Task 0 applies the cpp_ device ID again once Bugly's
 * asynchronous start has settled.
 */
public final class TaskRunnable implements Runnable {
    private final String id;
    private final int task;

    public TaskRunnable(String id, int task) {
        this.id = id;
        this.task = task;
    }

    @Override
    public void run() {
        switch (task) {
            case 0:
                String deviceId = "cpp_" + id;
                CrashReport.setDeviceId(BuglyConfig.appContext, deviceId);
                CrashReport.setUserId(deviceId);
                break;
        }
    }
}
