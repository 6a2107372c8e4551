/*
 * Runs a file scan through FilesScanManager, shows a spinning wheel with running counts of files
 * and threats, then swaps to a results panel. onCreate sets up ads, views and analytics and starts
 * the scan, and the manager reports back through the OnActionListener callbacks here.
 * onScanStarted hides the results and back image and starts the spinner, and progress callbacks
 * refresh the counters. onScanCompleted stops the spinner and reveals the results either at once
 * or after the interstitial ad closes. The back image leads to MainActivity, while the system back
 * button stops the scan threads.
 */
package com.zaltedor.antivirus.security.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zaltedor.antivirus.security.android.helper.FilesScanManager;
import com.zaltedor.antivirus.security.android.helper.ProgressWheel;
import com.zaltedor.antivirus.security.android.metrics.MetricsUtility;
import com.zaltedor.antivirus.security.android.preferences.AppPrefs;

import java.io.File;
import java.util.List;

/**
 * Activity to scan files
 */
public class ScanFilesActivity extends Activity implements FilesScanManager.OnActionListener
{
    public static String EXTRA_BLACK_APPS_LIST = "AV_BLACK_APPS_LIST";
    public static String EXTRA_APPS_CACHE      = "AV_APPS_CACHE";

    private TextView tvStatus, tvStatusDesc, tvScanElement, tvScannedOf, tvThreats;
    private ImageView ivStatus;
    private LinearLayout mainLayout;
    private InterstitialAd interstitialAds;
    private ProgressWheel progressWheel;
    private AppPrefs preferences;
    /**
     * Set by onScanStarted and cleared on completion or back press; within this class, only
     * onCreate reads it.
     */
    private boolean scanIsRunning = false;
    private LinearLayout llProgressWheel, llResults;
    private FilesScanManager filesScanManager = null;
    /**
     * Time of the last touch in milliseconds, 0 until the user interacts; onPause hands it to the
     * metrics.
     */
    long userInteractionTime = 0;
    private ImageView ivButtonBack;

    /**
     * This method initializes and calls setter methods for Objects.
     * @param savedInstanceState state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Record metrics
        MetricsUtility.onCreateMetrics(this);
        setContentView(R.layout.activity_scanfiles);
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
            // At creation the flag is still its initial false, so the scan always starts here.
            initFilesScan();
        }
    }

    /**
     * Configure Analytics.
     */
    private void configureAnalytics(){
        // Obtain the shared Tracker instance.
        AppPrefs prefs = AppPrefs.getInstance(this);
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

        Tracker t = analytics.newTracker(this.getResources().getString(R.string.analytics_tracking_id));

        String SCREEN_LABEL = "ScanFilesResultActivity screen";
        // The first-run key is this class's simple name, "ScanFilesActivity", even though the
        // label text reads differently.
        if( prefs.getFirstActivityRun(ScanFilesActivity.class.getSimpleName()) ){
            SCREEN_LABEL = "First Time "+SCREEN_LABEL;
        }
        t.setScreenName(SCREEN_LABEL);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onUserInteraction(){
        // Overwritten on every interaction, so only the latest time reaches onPause.
        userInteractionTime = System.currentTimeMillis();
        super.onUserInteraction();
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
        scanIsRunning = false;
        // Stops the scan workers after the flag is cleared; the manager was assigned when onCreate
        // started the scan.
        filesScanManager.killThreads();
        MetricsUtility.onBackPressedMetrics(this);
    }

    /** Intialize AdView */
    private void initBannerAds(){
        AdView adView = (AdView) findViewById(R.id.scan_adView);

        // Request for Ads
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();

        // Load ads into Banner Ads
        adView.loadAd(adRequest);
        // Register for Ad event listener
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLeftApplication() {
                // Type : Click
                MetricsUtility.onLeftAplicationBannerAd( ScanFilesActivity.this );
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

        // Linear Layouts
        llProgressWheel = (LinearLayout) findViewById(R.id.ll_progresswheel);
        llResults = (LinearLayout) findViewById(R.id.ll_results);

        ivButtonBack = (ImageView) findViewById(R.id.iv_btnback);
        // Add event listener on ivButtonBack
        ivButtonBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Metrics
                MetricsUtility.setActivityJump(true, ScanFilesActivity.this);

                // Open MainActivity
                Intent nextScreen = new Intent( ScanFilesActivity.this, MainActivity.class );
                // Opens MainActivity and closes this screen, so back from MainActivity does not
                // return to the finished scan.
                startActivity(nextScreen);
                finish();
            }
        });

        // Change the main layout if Never Scanned or Long time since last scan
        if( preferences.getLongTimeSinceScan() && !"STATUS_ERROR".equals(preferences.getStatus()) ){
            preferences.setStatus("STATUS_WARNING");
        }
        // Runs after the status views above are looked up, since it writes to them.
        changeStatusLayout();

        // Progress wheel
        progressWheel = (ProgressWheel) findViewById(R.id.pw_spinner);
        progressWheel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
            }
        });
        tvScanElement = (TextView) this.findViewById(R.id.tv_scanelement);
        tvScannedOf = (TextView) this.findViewById(R.id.tv_appsscannedof);
        tvThreats = (TextView) this.findViewById(R.id.tv_threats);
        tvScanElement.setText("");
        // Blank until the first progress callback fills them in.
        tvScannedOf.setText("");
        tvThreats.setText("");
    }

    /** Inititalise files scan */
    private void initFilesScan(){
        // Start the files scan process
        filesScanManager = FilesScanManager.getInstance(this);
        // The listener is registered before scanFiles so the callbacks fired by the scan reach
        // this activity.
        filesScanManager.setOnActionListener(this);
        filesScanManager.scanFiles();
    }

    /** Show results */
    private void showResults(){
        // Swaps the spinner for the results and brings back the back image that onScanStarted hid.
        llProgressWheel.setVisibility(View.GONE);
        llResults.setVisibility(View.VISIBLE);
        ivButtonBack.setVisibility(View.VISIBLE);
    }

    /** Change Status Layout */
    private void changeStatusLayout(){
        String st = preferences.getStatus();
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
            // If neither flag holds, the description keeps its previous text.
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

    /** Intialize InterstitialAd */
    private void initInterstitialAds(){
        interstitialAds = new InterstitialAd(this);
        interstitialAds.setAdUnitId(getString(R.string.admob_interstitial_id));

        // Request for Ads
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        // Add test devices ID
        adRequestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        AdRequest adr = adRequestBuilder.build();

        // Interstitial Ads
        // Metrics
        MetricsUtility.onLoadInterstitialAd( this );
        // Load ads into Interstitial Ads
        interstitialAds.loadAd(adr);
        // Show ads
        interstitialAds.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }
            @Override
            public void onAdClosed() {
                // Type : Close
                MetricsUtility.onCloseInterstitialAd( ScanFilesActivity.this );
                // The results stay hidden while the ad is on screen and appear only once it is
                // dismissed.
                showResults();
            }
            @Override
            public void onAdLeftApplication() {
                // Type : Click
                MetricsUtility.onLeftAplicationInterstitialAd( ScanFilesActivity.this );
            }
        });
    }

    /**
     * Functions implemented for FilesScanManager Listener
     ------------------------------------------------------------------------------*/
    @Override
    public void onScanStarted() {
        scanIsRunning = true;
        // Show progresswheel and hide results
        ivButtonBack.setVisibility(View.GONE);
        llResults.setVisibility(View.GONE);
        llProgressWheel.setVisibility(View.VISIBLE);
        // Keeps spinning until onScanCompleted calls stopSpinning.
        progressWheel.spin();
    }

    @Override
    public void onScanProgressUpdated( FilesScanManager.ScanFProgress progress ) {
        // Only counts divisible by 16 refresh the file name. Counts 0, 16 and 32 update it, while
        // 1 to 15 leave the earlier name showing.
        if( progress.filesCount%16 == 0 ) {
            tvScanElement.setText(progress.fileName);
        }
        String filesScanned = Integer.toString(progress.filesCount);
        String threatsFound = Integer.toString(progress.threatsFound);
        // Unlike the file name, both counters refresh on every callback.
        tvScannedOf.setText( filesScanned);
        tvThreats.setText( threatsFound );
    }

    @Override
    public void onScanCompleted(FilesScanManager.Result result) {
        scanIsRunning = false;
        // On success the found files are logged; on failure the manager's message is logged.
        // Either way the final count is shown and the wheel stops.
        if( result.success == true ){
            List<File> files = result.files;
            Log.d("FILESCAN", "file: " + files.toString());
        }else{
            String error = result.message;
            Log.d( "FILESCAN", "ERROR SCANNING "+error );
        }
        String filesScanned = Integer.toString(result.filesCount);
        // The result's count replaces whatever the last progress callback showed.
        tvScannedOf.setText( filesScanned );
        tvScanElement.setText("");

        progressWheel.stopSpinning();

        // If the interstitial has not loaded, the results show at once; otherwise onAdClosed shows
        // them.
        if( interstitialAds.isLoaded() ) {
            interstitialAds.show();
            // Metrics
            MetricsUtility.onShowInterstitialAd( System.currentTimeMillis(), this );
        }else{
            showResults();
        }
    }
}
