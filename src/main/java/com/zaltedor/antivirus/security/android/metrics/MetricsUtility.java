package com.zaltedor.antivirus.security.android.metrics;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zaltedor.antivirus.security.android.R;

/**
 * Measures how the app is used: its sessions, back presses and the ads.
 * Each report is sent as one Google Analytics event and written to the log under METRICS.
 */
public class MetricsUtility {

    private static final String TAG = "METRICS";
    private static final String CATEGORY = "Metrics";

    /**
     * Made on first use from any screen, and then shared by every report.
     */
    private static Tracker tracker = null;
    /** Start of the running session in milliseconds; 0 once the app was left. */
    private static long sessionStart = 0;
    /** Set before a screen opens another one, so that the next pause is not taken as a leave. */
    private static boolean activityJump = false;
    /** When the interstitial was shown; 0 when none is showing. */
    private static long interstitialShowTime = 0;

    /** Called by the first screen: sets up the tracker and starts a session. */
    public static void createMetrics(Context ctx) {
        getTracker(ctx);
        startSession(ctx);
    }

    /** Called by every other screen when it is created. */
    public static void onCreateMetrics(Context ctx) {
        getTracker(ctx);
    }

    /**
     * Set to true before opening another screen of the app, so the pause that follows is not taken
     * as leaving it.
     */
    public static void setActivityJump(boolean jump, Context ctx) {
        activityJump = jump;
    }

    /** A resume after the app was left starts a new session. */
    public static void onResumeMetrics(Context ctx) {
        // A resume means any pending jump has landed, so the flag is cleared before the next
        // pause.
        activityJump = false;
        if (sessionStart == 0) {
            startSession(ctx);
        }
    }

    /**
     * A pause with no jump to another screen of the app means the app was left: the session's
     * length and the time since the last user interaction are reported.
     */
    public static void onPauseMetrics(Context ctx, long userInteractionTime) {
        if (activityJump) {
            return;
        }
        long now = System.currentTimeMillis();
        report(ctx, "Session length", now - sessionStart);
        // A value of 0 means no interaction was recorded, so no interval is reported.
        if (userInteractionTime != 0) {
            report(ctx, "Time since last interaction", now - userInteractionTime);
        }
        // Zero marks the session as ended, so the next resume starts a new one.
        sessionStart = 0;
    }

    /** Back returns to another screen of the app, so it is a jump too. */
    public static void onBackPressedMetrics(Context ctx) {
        // Set before the pause that leaving this screen causes, so that pause is not counted as
        // leaving the app.
        activityJump = true;
        report(ctx, "Back pressed", 0);
    }

    public static void onLeftAplicationBannerAd(Context ctx) {
        report(ctx, "Banner ad clicked", 0);
    }

    public static void onLoadInterstitialAd(Context ctx) {
        report(ctx, "Interstitial ad loading", 0);
    }

    public static void onShowInterstitialAd(long showTime, Context ctx) {
        interstitialShowTime = showTime;
        report(ctx, "Interstitial ad shown", 0);
    }

    /** Reports how long the interstitial was shown, 0 when it was not shown. */
    public static void onCloseInterstitialAd(Context ctx) {
        long shownTime = 0;
        if (interstitialShowTime != 0) {
            // A show at 10 000 ms and a close at 25 000 ms report 15 000.
            shownTime = System.currentTimeMillis() - interstitialShowTime;
        }
        // Cleared so that a second close without a new show reports 0.
        interstitialShowTime = 0;
        report(ctx, "Interstitial ad closed", shownTime);
    }

    public static void onLeftAplicationInterstitialAd(Context ctx) {
        report(ctx, "Interstitial ad clicked", 0);
    }

    private static Tracker getTracker(Context ctx) {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(ctx).newTracker(ctx.getString(R.string.analytics_tracking_id));
        }
        return tracker;
    }

    private static void startSession(Context ctx) {
        sessionStart = System.currentTimeMillis();
        // A fresh session also drops any stale jump flag.
        activityJump = false;
        report(ctx, "Session started", 0);
    }

    /** Sends one event, labelled with the screen, and logs it; times are in milliseconds. */
    private static void report(Context ctx, String action, long timeMs) {
        // The label is the simple class name of the context, for example MainActivity.
        String screen = ctx.getClass().getSimpleName();
        getTracker(ctx).send(new HitBuilders.EventBuilder()
                .setCategory(CATEGORY)
                .setAction(action)
                .setLabel(screen)
                .setValue(timeMs)
                .build());
        Log.i(TAG, action + " in " + screen + ": " + timeMs + " ms");
    }
}
