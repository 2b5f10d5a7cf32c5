package com.ralvinor.legend;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import app.runtime.CrashReportClickListener;

/**
 * Screen shown after repeated failed starts: it waits UPLOAD_WAIT_MS, then shows the tracking code
 * and retry options.
 */
public class CrashReportActivity extends Activity {
    public static final String EXTRA_TRACKING_CODE = "tracking_code";
    private static final String TAG = "CrashReportActivity";
    /**
     * Kept equal to the 5000L literal in startUploadWait; change both together.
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
     * Main-looper handler, so the delayed callback can touch the views; onDestroy clears its
     * queue.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mUploading = false;

    /**
     * Static entry points used by CrashReportClickListener: case 0 force-retry, case 1
     * clear-retry.
     */
    public static void onClearRetryClick(CrashReportActivity activity, View view) {
        activity.onClearRetry();
    }

    public static void onForceRetryClick(CrashReportActivity activity, View view) {
        activity.onForceRetry();
    }

    private void buildUI() {
        ScrollView view = new ScrollView(this);
        view.setBackgroundColor(Color.parseColor("#1A1A2E"));
        view.setFillViewport(true);
        LinearLayout layout = new LinearLayout(this);
        // Orientation 1 is vertical and gravity 1 centres children horizontally.
        layout.setOrientation(1);
        layout.setGravity(1);
        layout.setPadding(dp(28), dp(24), dp(28), dp(24));
        TextView view2 = new TextView(this);
        view2.setText("\u26a0  游戏启动异常检测");
        view2.setTextColor(Color.parseColor("#E94560"));
        view2.setTextSize(18.0f);
        view2.setTypeface(Typeface.DEFAULT_BOLD);
        // Gravity 17 centres the text both ways.
        view2.setGravity(17);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(16);
        layout.addView(view2, params);
        this.mStatusText = new TextView(this);
        this.mStatusText.setTextColor(Color.parseColor("#A8A8B3"));
        this.mStatusText.setTextSize(13.0f);
        this.mStatusText.setGravity(17);
        this.mStatusText.setLineSpacing(dp(3), 1.0f);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(-1, -2);
        params2.bottomMargin = dp(16);
        layout.addView(this.mStatusText, params2);
        this.mProgressBar = new ProgressBar(this);
        this.mProgressBar.setVisibility(0);
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(dp(36), dp(36));
        params3.gravity = 1;
        params3.bottomMargin = dp(16);
        layout.addView(this.mProgressBar, params3);
        this.mTrackingCodeCard = new LinearLayout(this);
        this.mTrackingCodeCard.setOrientation(1);
        this.mTrackingCodeCard.setBackgroundColor(Color.parseColor("#0F3460"));
        this.mTrackingCodeCard.setPadding(dp(14), dp(10), dp(14), dp(10));
        // Visibility 8 (GONE) hides the card until a tracking code is known.
        this.mTrackingCodeCard.setVisibility(8);
        LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(-1, -2);
        params4.bottomMargin = dp(14);
        TextView view3 = new TextView(this);
        view3.setText("问题跟踪码");
        view3.setTextColor(Color.parseColor("#A8A8B3"));
        view3.setTextSize(11.0f);
        view3.setPadding(0, 0, 0, dp(4));
        this.mTrackingCodeCard.addView(view3);
        this.mTrackingCodeText = new TextView(this);
        this.mTrackingCodeText.setTextColor(-1);
        this.mTrackingCodeText.setTextSize(15.0f);
        this.mTrackingCodeText.setTypeface(Typeface.MONOSPACE);
        this.mTrackingCodeCard.addView(this.mTrackingCodeText);
        TextView view4 = new TextView(this);
        view4.setText("联系游戏管理员时请提供此码");
        view4.setTextColor(Color.parseColor("#A8A8B3"));
        view4.setTextSize(10.0f);
        view4.setPadding(0, dp(4), 0, 0);
        this.mTrackingCodeCard.addView(view4);
        layout.addView(this.mTrackingCodeCard, params4);
        this.mHintText = new TextView(this);
        this.mHintText.setTextColor(Color.parseColor("#666680"));
        this.mHintText.setTextSize(11.0f);
        this.mHintText.setGravity(17);
        this.mHintText.setVisibility(8);
        LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(-1, -2);
        params5.bottomMargin = dp(12);
        layout.addView(this.mHintText, params5);
        this.mBtnForceRetry = makeButton("尝试重新启动游戏", Color.parseColor("#E94560"));
        this.mBtnForceRetry.setVisibility(8);
        this.mBtnForceRetry.setOnClickListener(new CrashReportClickListener(this, 0));
        layout.addView(this.mBtnForceRetry);
        this.mBtnClearRetry = makeButton("清除状态并重试", Color.parseColor("#16213E"));
        this.mBtnClearRetry.setVisibility(8);
        this.mBtnClearRetry.setOnClickListener(new CrashReportClickListener(this, 1));
        layout.addView(this.mBtnClearRetry);
        view.addView(layout);
        setContentView(view);
    }

    private int dp(int i) {
        // Converts dp to pixels by rounding, e.g. 28 dp at density 2.75 gives 77 px.
        return Math.round(getResources().getDisplayMetrics().density * i);
    }

    private Button makeButton(String str, int i) {
        Button button = new Button(this);
        button.setText(str);
        button.setTextColor(-1);
        button.setBackgroundColor(i);
        button.setTextSize(15.0f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(12);
        button.setLayoutParams(params);
        return button;
    }

    private void onClearRetry() {
        StartupCrashDetector.clearStateForRetry(this);
        restartViaGate();
    }

    private void onForceRetry() {
        // Allows exactly one start through the detector, then goes back through the gate.
        StartupCrashDetector.forceAllowOnce(this);
        restartViaGate();
    }

    private void onUploadWaitDone() {
        this.mUploading = false;
        this.mProgressBar.setVisibility(8);
        this.mStatusText.setText("您可能遭遇了启动闪退问题。\n\n战神引擎已自动收集并上报诊断数据，技术人员将跟进处理。\n如问题持续，建议联系游戏管理员反馈。");
        this.mStatusText.setTextColor(Color.parseColor("#CCCCCC"));
        // Extra is optional; the card stays hidden when it is missing or empty.
        String stringExtra = getIntent() != null ? getIntent().getStringExtra(EXTRA_TRACKING_CODE) : null;
        if (stringExtra != null && !stringExtra.isEmpty()) {
            this.mTrackingCodeText.setText(stringExtra);
            this.mTrackingCodeCard.setVisibility(0);
        }
        this.mHintText.setText("也可尝试重新启动游戏，引擎已解除拦截");
        this.mHintText.setVisibility(0);
        // State is cleared before the retry button shows, so a plain retry is no longer blocked.
        StartupCrashDetector.clearStateForRetry(this);
        this.mBtnForceRetry.setVisibility(0);
        // Only force-retry is shown; the clear button stays hidden because state is already
        // cleared.
        this.mBtnClearRetry.setVisibility(8);
    }

    private void restartViaGate() {
        Intent intent = new Intent(this, StartupGateActivity.class);
        // This value is FLAG_ACTIVITY_NEW_TASK together with FLAG_ACTIVITY_CLEAR_TASK, so the gate
        // starts in a new task and the old back stack is dropped.
        intent.addFlags(268468224);
        startActivity(intent);
        finish();
    }

    private void startUploadWait() {
        // Guards against a second delayed callback piling up.
        if (this.mUploading) {
            return;
        }
        this.mUploading = true;
        this.mStatusText.setText("战神引擎检测到游戏短时间内多次启动均未能正常进入，\n正在自动收集诊断数据并上报，请稍候...");
        this.mProgressBar.setVisibility(0);
        this.mTrackingCodeCard.setVisibility(8);
        this.mHintText.setVisibility(8);
        this.mBtnForceRetry.setVisibility(8);
        this.mBtnClearRetry.setVisibility(8);
        // Kept in a final local so the anonymous Runnable can reach the private method.
        final CrashReportActivity crashReportActivity = this;
        this.mHandler.postDelayed(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                crashReportActivity.onUploadWaitDone();
            }
        }, 5000L);
    }

    @Override // android.app.Activity
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        buildUI();
        // buildUI must run first; startUploadWait uses the views it creates.
        startUploadWait();
    }

    @Override // android.app.Activity
    public void onDestroy() {
        super.onDestroy();
        // Drops the pending callback so onUploadWaitDone never touches a destroyed activity.
        this.mHandler.removeCallbacksAndMessages(null);
    }
}
