/*
 * Routes a click on one of the crash report screen's buttons to the CrashReportActivity static
 * handler chosen by the index fixed at construction, passing along the activity and the clicked
 * view.
 */
package app.runtime;

import android.view.View;

import com.ralvinor.legend.CrashReportActivity;

/**
 * Click listener for the crash report screen's buttons: case 0 force-retry, case 1 clear-retry.
 */
public final class CrashReportClickListener implements View.OnClickListener {
    private final CrashReportActivity activity;
    private final int button;

    public CrashReportClickListener(CrashReportActivity activity, int button) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        // An index other than 0 or 1 matches no case, so the click does nothing.
        switch (button) {
            case 0:
                CrashReportActivity.onForceRetryClick(activity, view);
                break;
            case 1:
                CrashReportActivity.onClearRetryClick(activity, view);
                break;
        }
    }
}
