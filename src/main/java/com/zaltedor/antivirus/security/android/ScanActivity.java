/*
 * Runs a scan of installed apps, shows its live progress, then hands the blacklisted apps to the
 * results screen. onCreate sets up ads, views and analytics, then starts the scan through
 * AppsScanManager. The manager reports back through the OnActionListener callbacks on this
 * activity. The scanIsRunning flag is set by onScanStarted and cleared on completion or on a back
 * press; it gates both restarting the scan from the meter and drawing progress. On completion the
 * scan status is saved to AppPrefs, and ScanResultsActivity opens either at once or after the
 * interstitial ad closes, depending on whether that ad has loaded.
 */
package com.zaltedor.antivirus.security.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.db.circularcounter.CircularCounter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zaltedor.antivirus.security.android.adapter.AppsListItem;
import com.zaltedor.antivirus.security.android.helper.AppsScanManager;
import com.zaltedor.antivirus.security.android.metrics.MetricsUtility;
import com.zaltedor.antivirus.security.android.preferences.AppPrefs;

import java.util.ArrayList;

/**
 * Activity to scan installed apps
 */
public class ScanActivity extends Activity implements AppsScanManager.OnActionListener
{
    /**
     * The first two keys are the extras this screen puts on the intent it sends to
     * ScanResultsActivity. The origin key and its two values come from the intent that started
     * this screen and are compared case-insensitively in configureAnalytics.
     */
    public static String EXTRA_BLACK_APPS_LIST = "AV_BLACK_APPS_LIST";
    public static String EXTRA_APPS_CACHE      = "AV_APPS_CACHE";
    public static String EXTRA_ORIGIN          = "ORIGIN";
    public static String ORIGIN_SCAN_NOTIF         = "SCAN_NOTIF";
    public static String ORIGIN_APP_INSTALLED_NOTIF = "APP_INSTALLED_NOTIF";
    private TextView tvStatus, tvStatusDesc, tvScanElement, tvScannedOf, tvCacheTotal, tvThreats;
    private CircularCounter meter;
    private ImageView ivStatus;
    private LinearLayout mainLayout;
    private InterstitialAd interstitialAds;
    /**
     * Cache size from the last completed scan, held in a field so the interstitial's close
     * callback can pass it on after onScanCompleted has returned.
     */
    private long mCacheCount;
    private AppPrefs preferences;
    private AppsScanManager appsScanManager = null;
    /**
     * Replaced as a whole by the list delivered in onScanCompleted; jumpToResultsActivity filters
     * this field, so it must be set before that call.
     */
    private ArrayList<AppsListItem> appsList = new ArrayList<AppsListItem>();
    /**
     * True between onScanStarted and either onScanCompleted or a back press; it blocks a second
     * scan from the meter click and stops progress drawing outside a scan.
     */
    private boolean scanIsRunning = false;
    /**
     * Time of the last touch in milliseconds since the epoch, 0 until the user interacts; onPause
     * hands it to the metrics.
     */
    long userInteractionTime = 0;

    /**
     * This method initializes and calls setter methods for UI elements.
     * @param savedInstanceState state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Record metrics
        MetricsUtility.onCreateMetrics(this);
        setContentView(R.layout.activity_scan);
        // Must be set before initLayout, which reads and may rewrite the saved status.
        preferences = AppPrefs.getInstance(this);
        // prepare Banner ads
        initBannerAds();
        // prepare Interstitial ads
        initInterstitialAds();
        // initialise layout
        initLayout();
        // Configure Analytics
        configureAnalytics();

        // Start the scan processes
        if( !scanIsRunning ){
            // A new activity still has the flag at its initial false, so the scan always starts on
            // creation.
            initAppsScan();
        }
    }

    /**
     * Configure Analytics.
     */
    private void configureAnalytics(){
        // Obtain the shared Tracker instance.
        preferences = AppPrefs.getInstance(this);
        GoogleAnalytics analytics = GoogleAnalytics.getInstance( this );

        // A new Tracker is built on each call, so every onCreate sends its hits through its own
        // tracker.
        Tracker t = analytics.newTracker(this.getResources().getString(R.string.analytics_tracking_id));

        String SCREEN_LABEL = "ScanActivity screen";
        // The first-run key is the class simple name, "ScanActivity", so the first-time label is
        // decided per activity.
        if( preferences.getFirstActivityRun(ScanActivity.class.getSimpleName()) ){
            SCREEN_LABEL = "First Time "+SCREEN_LABEL;
        }
        t.setScreenName(SCREEN_LABEL);
        t.send(new HitBuilders.AppViewBuilder().build());
        // Without extras the origin stays empty and matches neither notification value, so only
        // the first hit is sent. When the screen is opened from a notification, a second hit is
        // sent under that origin label. For example, an origin of "scan_notif" matches
        // ORIGIN_SCAN_NOTIF because the comparison ignores case.
        Bundle extras = getIntent().getExtras();
        String o = "";
        if (extras != null) {
            o = extras.getString(EXTRA_ORIGIN, "");
        }
        if( o.equalsIgnoreCase(ORIGIN_SCAN_NOTIF) ){
            SCREEN_LABEL = ORIGIN_SCAN_NOTIF;
            t.setScreenName(SCREEN_LABEL);
            t.send(new HitBuilders.AppViewBuilder().build());
        }else if( o.equalsIgnoreCase(ORIGIN_APP_INSTALLED_NOTIF) ){
            SCREEN_LABEL = ORIGIN_APP_INSTALLED_NOTIF;
            t.setScreenName(SCREEN_LABEL);
            t.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    @Override
    public void onUserInteraction(){
        super.onUserInteraction();
        // Overwritten on every interaction, so only the most recent one is kept.
        userInteractionTime = System.currentTimeMillis();
    }
    @Override
    public void onPause() {
        super.onPause();
        MetricsUtility.onPauseMetrics(this,userInteractionTime);
    }

    @Override
    public void onResume() {
        super.onResume();
        MetricsUtility.onResumeMetrics(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Cleared so that updateProgressWheel ignores any progress callback that still arrives
        // while the threads are stopping.
        scanIsRunning = false;
        appsScanManager.killThreads();

        MetricsUtility.onBackPressedMetrics(this);
    }

    /** Intialize AdView */
    private void initBannerAds(){
        AdView adView = (AdView) findViewById(R.id.scan_adView);

        // Request for Ads
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("BF1AAC523B45F7616AE099865B369F85")
                .build();

        // Load ads into Banner Ads
        adView.loadAd(adRequest);
        // For the banner, only the click that leaves the app is recorded.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLeftApplication() {
                // Type : Click
                MetricsUtility.onLeftAplicationBannerAd(ScanActivity.this);
            }
        });
    }

    /**
     * Initializes UI elements
     */
    private void initLayout(){
        // Background Layout

        mainLayout = (LinearLayout) findViewById(R.id.scan_layout);

        // Status Icon
        ivStatus = (ImageView) this.findViewById(R.id.iv_status);
        tvStatus = (TextView) this.findViewById(R.id.tv_status_title);
        tvStatusDesc = (TextView) this.findViewById(R.id.tv_status_desc);

        // Change the main layout if Never Scanned or Long time since last scan
        if( preferences.getLongTimeSinceScan() && !"STATUS_ERROR".equals(preferences.getStatus()) ){
            preferences.setStatus("STATUS_WARNING");
        }

        // Must run after the three status views above are looked up, since it writes to all of
        // them and to the main layout.
        changeStatusLayout();

        // Read at indexes 0 to 3, so the array needs at least four colour strings that
        // Color.parseColor accepts.
        String []colors = getResources().getStringArray(R.array.colors);
        meter = (CircularCounter)findViewById(R.id.meter);
        meter.setFirstWidth(getResources().getDimension(R.dimen.first))
                .setFirstColor(Color.parseColor(colors[0]))
                .setSecondWidth(getResources().getDimension(R.dimen.second))
                .setSecondColor(Color.parseColor(colors[1]))
                .setThirdWidth(getResources().getDimension(R.dimen.third))
                .setThirdColor(Color.parseColor(colors[2]))
                .setBackgroundColor(Color.parseColor(colors[3]));
        meter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Ignored while a scan runs; once a scan has completed, a tap on the meter starts
                // a new one.
                if (!scanIsRunning)
                {
                    // To restart the scan process
                    // Start the scan processes
                    initAppsScan();
                }
            }
        });
        tvScanElement = (TextView) this.findViewById(R.id.tv_scanelement);
        tvScannedOf = (TextView) this.findViewById(R.id.tv_appsscannedof);
        tvCacheTotal = (TextView) this.findViewById(R.id.tv_appscachetotal);
        tvThreats = (TextView) this.findViewById(R.id.tv_threats);
        tvScanElement.setText("");
        // Placeholders shown until the first progress callback fills in real values.
        tvScannedOf.setText("-- / --");
        tvCacheTotal.setText("--");
        tvThreats.setText("");
    }

    /** Inititalize Apps Scan */
    private void initAppsScan(){
        // Start the apps scan process
        appsScanManager = AppsScanManager.getInstance(getPackageManager(), this);
        // The listener is registered before scanApps so the callbacks fired by the scan reach this
        // activity.
        appsScanManager.setOnActionListener(this);
        appsScanManager.scanApps();
    }

    /**
     * Reset Progress Wheel
     */
    private void resetProgressWheel()
    {
        if(meter!=null) meter.setValues(0, 0, 0);
    }

    /**
     * Updates Progress Wheel
     * @param currentProgress Progress at that instant
     * @param total Total count
     */
    private void updateProgressWheel(int currentProgress, int total)
    {
        // The cast to float comes before the division so integer division does not truncate. For
        // example, current 3 of max 12 gives 0.25, which rounds to 25, and the three rings get 25,
        // 50 and 75.
        final float perc = (float) currentProgress/total;
        final int progressInPercent = Math.round(100 *  perc);
        // Values are dropped when no scan is running or the meter is missing.
        if(meter!=null && scanIsRunning)
            meter.setValues( progressInPercent, progressInPercent*2, progressInPercent*3 );
    }

    /**
     * Change Status Layout
     */
    private void changeStatusLayout(){
        String st = preferences.getStatus();
        // Cleared first, then replaced by the drawable of the chosen branch.
        mainLayout.setBackgroundColor(Color.TRANSPARENT);
        Resources res = getResources();
        // Any status other than the two named ones, including "STATUS_ERROR", falls through to the
        // threat layout.
        if( st.equals("STATUS_OK" ) ){
            mainLayout.setBackgroundDrawable(res.getDrawable(R.drawable.bg_normal));
            ivStatus.setImageDrawable(res.getDrawable(R.drawable.ic_status_ok));
            tvStatus.setText(res.getString(R.string.status_ok));
            tvStatusDesc.setText(res.getString(R.string.no_threats_found));
        }else if(st.equals("STATUS_WARNING")){
            mainLayout.setBackgroundDrawable(res.getDrawable(R.drawable.bg_warning));
            ivStatus.setImageDrawable(res.getDrawable(R.drawable.ic_status_warning));
            tvStatus.setText(res.getString(R.string.status_warning));
            // When neither first run nor long time since scan holds, the description keeps
            // whatever text it already had.
            if( preferences.getFirstRun() ) {
                tvStatusDesc.setText(res.getString(R.string.never_scanned));
            }else if( preferences.getLongTimeSinceScan() ){
                tvStatusDesc.setText(res.getString(R.string.long_time_since_last_scan));
            }
        }else{
            mainLayout.setBackgroundDrawable(res.getDrawable(R.drawable.bg_error));
            ivStatus.setImageDrawable(res.getDrawable(R.drawable.ic_status_threat));
            tvStatus.setText(res.getString(R.string.status_threat));
            tvStatusDesc.setText(res.getString(R.string.status_threats_found));
        }
    }

    /**
     * Jump to apps results activity
     */
    private void jumpToResultsActivity(long cacheCount){
        MetricsUtility.setActivityJump( true,this );
        // Call results screen
        Intent intent = new Intent().setClass(getBaseContext(), ScanResultsActivity.class);
        // Only return the Black Listed Apps list to the results activity
        final ArrayList<AppsListItem> blackApps = new ArrayList<AppsListItem>();
        // Only blacklisted apps are copied, in scan order. A scan with none still sends an empty
        // list.
        for (int i = 0; i < appsList.size(); i++) {
            AppsListItem app = appsList.get(i);
            if (app.getIsBlackListedApp()) {
                blackApps.add(app);
            }
        }
        intent.putParcelableArrayListExtra(EXTRA_BLACK_APPS_LIST, blackApps);
        intent.putExtra(EXTRA_APPS_CACHE, cacheCount);
        startActivity(intent);
        // Closing this screen means back from the results does not return to a finished scan.
        finish();
    }

    /** Intialize InterstitialAd */
    private void initInterstitialAds(){
        interstitialAds = new InterstitialAd(this);
        interstitialAds.setAdUnitId(getString(R.string.admob_interstitial_id));
        // Request for Ads
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        // Add test devices ID
        adRequestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        adRequestBuilder.addTestDevice("BF1AAC523B45F7616AE099865B369F85");

        AdRequest adr = adRequestBuilder.build();

        // Metrics
        MetricsUtility.onLoadInterstitialAd( this );
        // Load ads into Interstitial Ads
        interstitialAds.loadAd(adr);
        // Show ads
        interstitialAds.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Type : Close
                MetricsUtility.onCloseInterstitialAd( ScanActivity.this );
                // Reads mCacheCount because this callback runs after onScanCompleted has returned.
                jumpToResultsActivity( mCacheCount );
            }
            @Override
            public void onAdLeftApplication() {
                // Type : Click
                MetricsUtility.onLeftAplicationInterstitialAd(ScanActivity.this);
            }
        });
    }

    /**
     * Functions implemented for AppsScanManager Listener
     ------------------------------------------------------------------------------*/
    @Override
    public void onScanStarted(int appsCount) {
        // Marks the scan as running; appsCount is not used here.
        scanIsRunning = true;
    }

    @Override
    public void onScanProgressUpdated(int current, int max, String currentPackageName, long cacheCount, int detectedThreats) {
        updateProgressWheel(current,max);
        tvScanElement.setText(currentPackageName);
        tvScannedOf.setText( Integer.toString(current)+" / "+Integer.toString(max) );
        // Long division truncates before the cast. For example, 15,728,640 bytes shows 15 MB,
        // while 11,010,048 bytes (10.5 MB) shows 10 MB and stays below the orange threshold.
        int cacheUsedInMb = (int) (cacheCount / (1024 * 1024));
        tvCacheTotal.setText( Integer.toString(cacheUsedInMb) + " MB" );
        tvThreats.setText( Integer.toString(detectedThreats) );

        // These colours are only ever set here, never reset, so once switched they stay for the
        // rest of this screen's life.
        if( cacheUsedInMb > 10 ){
            tvCacheTotal.setTextColor( getResources().getColor(R.color.textorangecolor) );
        }
        if( detectedThreats > 0 ){
            tvThreats.setTextColor( getResources().getColor(R.color.textlightredcolor) );
        }
    }

    @Override
    public void onScanCompleted(ArrayList<AppsListItem> apps, long cacheCount, int detectedThreats) {
        // Stored before the jump so jumpToResultsActivity filters the completed list.
        appsList = apps;
        tvScanElement.setText("");
        // Saved before the ad is shown because the ad's close callback reads it.
        mCacheCount = cacheCount;

        // Set the variable on the preferences to notify of possible threats
        if( detectedThreats > 0 ){
            // This saved status is what initLayout and changeStatusLayout read the next time a
            // scan screen opens.
            preferences.setStatus("STATUS_ERROR");
        }else{
            preferences.setStatus("STATUS_OK");
        }

        scanIsRunning = false;
        // If the interstitial has not loaded, the results open at once; otherwise they open from
        // onAdClosed once the ad is dismissed.
        if( interstitialAds.isLoaded() ) {
            interstitialAds.show();
            // Metrics
            MetricsUtility.onShowInterstitialAd( System.currentTimeMillis(), this );
        }else{
            jumpToResultsActivity( mCacheCount );
        }
        // Still runs after jumpToResultsActivity has called finish, since finish only schedules
        // the close.
        preferences.setScanTime(System.currentTimeMillis());
    }

    @Override
    public void onCleanStarted() {

    }

    @Override
    public void onCleanCompleted(long cacheSize) {
        // The freed size is formatted by the platform in short form, such as "12 MB", and appended
        // in brackets to the message.
        Toast.makeText(this,getString(R.string.cache_cleaned)+" ("+ Formatter.formatShortFileSize(this, cacheSize)+")",Toast.LENGTH_LONG).show();
    }
}
