/*
 * Shows a full-screen notice, built entirely in code, after repeated failed game starts. It waits
 * a fixed time while the text says diagnostics are being collected, then offers a retry. onCreate
 * builds the views and starts that wait. When UPLOAD_WAIT_MS has passed, onUploadWaitDone shows
 * the final text, shows the tracking code from the launching intent if there is one, clears
 * StartupCrashDetector state and reveals the force-retry button. Both retry handlers first update
 * StartupCrashDetector and then relaunch StartupGateActivity in a fresh task. The static
 * onForceRetryClick and onClearRetryClick methods forward to those handlers.
 */
package com.ralvinor.legend;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import app.runtime.CrashReportClickListener;

public class CrashReportActivity extends Activity {
    public static final String EXTRA_TRACKING_CODE = "tracking_code";
    private static final String TAG = "CrashReportActivity";
    /**
     * A fixed delay before the final status appears; nothing in this class waits on an actual
     * upload finishing.
     */
    private static final int UPLOAD_WAIT_MS = 5000;
    private Button mBtnClearRetry;
    private Button mBtnForceRetry;
    private TextView mHintText;
    private ProgressBar mProgressBar;
    private TextView mStatusText;
    private LinearLayout mTrackingCodeCard;
    private TextView mTrackingCodeText;
    /**
     * Bound to the main looper so the delayed callback runs on the UI thread; onDestroy removes
     * every callback still pending on it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Stays true while the wait is pending, so a second startUploadWait call does nothing.
     */
    private boolean mUploading = false;

    /**
     * Static entry points that take the activity explicitly; each one ignores the view and calls
     * the matching private handler.
     */
    public static void onClearRetryClick(CrashReportActivity activity, View view) {
        activity.onClearRetry();
    }

    public static void onForceRetryClick(CrashReportActivity activity, View view) {
        activity.onForceRetry();
    }

    private void buildUI() {
        ScrollView scrollView = new ScrollView(this);
        // Colors come from hex strings; Color.parseColor throws IllegalArgumentException if a
        // string is malformed.
        scrollView.setBackgroundColor(Color.parseColor("#1A1A2E"));
        scrollView.setFillViewport(true);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        // Padding is given in dp and turned into pixels, so spacing scales with screen density.
        layout.setPadding(dp(28), dp(24), dp(28), dp(24));
        TextView titleText = new TextView(this);
        titleText.setText("\u26a0  游戏启动异常检测");
        titleText.setTextColor(Color.parseColor("#E94560"));
        titleText.setTextSize(18.0f);
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        titleText.setGravity(Gravity.CENTER);
        // Text children span the full width, with bottom margins in dp separating them vertically.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.bottomMargin = dp(16);
        layout.addView(titleText, titleParams);
        this.mStatusText = new TextView(this);
        this.mStatusText.setTextColor(Color.parseColor("#A8A8B3"));
        this.mStatusText.setTextSize(13.0f);
        this.mStatusText.setGravity(Gravity.CENTER);
        this.mStatusText.setLineSpacing(dp(3), 1.0f);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusParams.bottomMargin = dp(16);
        layout.addView(this.mStatusText, statusParams);
        this.mProgressBar = new ProgressBar(this);
        this.mProgressBar.setVisibility(View.VISIBLE);
        // The spinner is a fixed 36 dp square centered in the column and is visible from the
        // start.
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(dp(36), dp(36));
        progressParams.gravity = Gravity.CENTER_HORIZONTAL;
        progressParams.bottomMargin = dp(16);
        layout.addView(this.mProgressBar, progressParams);
        this.mTrackingCodeCard = new LinearLayout(this);
        this.mTrackingCodeCard.setOrientation(LinearLayout.VERTICAL);
        this.mTrackingCodeCard.setBackgroundColor(Color.parseColor("#0F3460"));
        this.mTrackingCodeCard.setPadding(dp(14), dp(10), dp(14), dp(10));
        // Hidden until a tracking code is known.
        this.mTrackingCodeCard.setVisibility(View.GONE);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.bottomMargin = dp(14);
        TextView cardLabel = new TextView(this);
        cardLabel.setText("问题跟踪码");
        cardLabel.setTextColor(Color.parseColor("#A8A8B3"));
        cardLabel.setTextSize(11.0f);
        cardLabel.setPadding(0, 0, 0, dp(4));
        this.mTrackingCodeCard.addView(cardLabel);
        this.mTrackingCodeText = new TextView(this);
        this.mTrackingCodeText.setTextColor(Color.WHITE);
        this.mTrackingCodeText.setTextSize(15.0f);
        // A monospace font keeps the characters of the tracking code easy to tell apart.
        this.mTrackingCodeText.setTypeface(Typeface.MONOSPACE);
        this.mTrackingCodeCard.addView(this.mTrackingCodeText);
        TextView cardNote = new TextView(this);
        cardNote.setText("联系游戏管理员时请提供此码");
        cardNote.setTextColor(Color.parseColor("#A8A8B3"));
        cardNote.setTextSize(10.0f);
        cardNote.setPadding(0, dp(4), 0, 0);
        this.mTrackingCodeCard.addView(cardNote);
        layout.addView(this.mTrackingCodeCard, cardParams);
        this.mHintText = new TextView(this);
        this.mHintText.setTextColor(Color.parseColor("#666680"));
        this.mHintText.setTextSize(11.0f);
        this.mHintText.setGravity(Gravity.CENTER);
        // The hint and both buttons start hidden; onUploadWaitDone later reveals the hint and the
        // force-retry button.
        this.mHintText.setVisibility(View.GONE);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hintParams.bottomMargin = dp(12);
        layout.addView(this.mHintText, hintParams);
        this.mBtnForceRetry = makeButton("尝试重新启动游戏", Color.parseColor("#E94560"));
        this.mBtnForceRetry.setVisibility(View.GONE);
        this.mBtnForceRetry.setOnClickListener(new CrashReportClickListener(this, 0));
        layout.addView(this.mBtnForceRetry);
        this.mBtnClearRetry = makeButton("清除状态并重试", Color.parseColor("#16213E"));
        this.mBtnClearRetry.setVisibility(View.GONE);
        this.mBtnClearRetry.setOnClickListener(new CrashReportClickListener(this, 1));
        layout.addView(this.mBtnClearRetry);
        scrollView.addView(layout);
        setContentView(scrollView);
    }

    /**
     * Converts dp to pixels using the display density, rounded; at a density of 2.75, dp(28) gives
     * 77.
     */
    private int dp(int value) {
        return Math.round(getResources().getDisplayMetrics().density * value);
    }

    /**
     * Builds a full-width button with white text and a 12 dp bottom margin; the caller adds it to
     * the layout.
     */
    private Button makeButton(String text, int backgroundColor) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(backgroundColor);
        button.setTextSize(15.0f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(12);
        button.setLayoutParams(params);
        return button;
    }

    /**
     * Clears the detector state, then relaunches through the gate.
     */
    private void onClearRetry() {
        StartupCrashDetector.clearStateForRetry(this);
        restartViaGate();
    }

    /**
     * Lets the detector allow one launch, then relaunches through the gate.
     */
    private void onForceRetry() {
        StartupCrashDetector.forceAllowOnce(this);
        restartViaGate();
    }

    /**
     * Runs on the main thread once the wait is over and switches every view to its final state.
     */
    private void onUploadWaitDone() {
        this.mUploading = false;
        this.mProgressBar.setVisibility(View.GONE);
        this.mStatusText.setText("您可能遭遇了启动闪退问题。\n\n战神引擎已自动收集并上报诊断数据，技术人员将跟进处理。\n如问题持续，建议联系游戏管理员反馈。");
        this.mStatusText.setTextColor(Color.parseColor("#CCCCCC"));
        // getIntent is checked for null first; the tracking card appears only for a non-null,
        // non-empty extra.
        String trackingCode = getIntent() != null ? getIntent().getStringExtra(EXTRA_TRACKING_CODE) : null;
        if (trackingCode != null && !trackingCode.isEmpty()) {
            this.mTrackingCodeText.setText(trackingCode);
            this.mTrackingCodeCard.setVisibility(View.VISIBLE);
        }
        this.mHintText.setText("也可尝试重新启动游戏，引擎已解除拦截");
        this.mHintText.setVisibility(View.VISIBLE);
        // Detector state is cleared here with no user action, before either retry button is
        // pressed.
        StartupCrashDetector.clearStateForRetry(this);
        this.mBtnForceRetry.setVisibility(View.VISIBLE);
        this.mBtnClearRetry.setVisibility(View.GONE);
    }

    /**
     * Issues the gate launch before finish(), so the relaunch is already requested when this
     * screen closes.
     */
    private void restartViaGate() {
        Intent intent = new Intent(this, StartupGateActivity.class);
        // The gate starts in a new task and the old back stack is dropped.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * mUploading guards against posting a second callback; every view is reset to its waiting
     * state before the delay is posted.
     */
    private void startUploadWait() {
        if (this.mUploading) {
            return;
        }
        this.mUploading = true;
        this.mStatusText.setText("战神引擎检测到游戏短时间内多次启动均未能正常进入，\n正在自动收集诊断数据并上报，请稍候...");
        this.mProgressBar.setVisibility(View.VISIBLE);
        this.mTrackingCodeCard.setVisibility(View.GONE);
        this.mHintText.setVisibility(View.GONE);
        this.mBtnForceRetry.setVisibility(View.GONE);
        this.mBtnClearRetry.setVisibility(View.GONE);
        // The anonymous Runnable keeps a reference to this activity until it runs or onDestroy
        // removes it.
        this.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onUploadWaitDone();
            }
        }, UPLOAD_WAIT_MS);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildUI();
        // Runs on every onCreate, including a recreation after a configuration change, which
        // restarts the full wait on the new instance.
        startUploadWait();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the pending callback stops onUploadWaitDone from touching the views of a
        // destroyed activity.
        this.mHandler.removeCallbacksAndMessages(null);
    }
}
