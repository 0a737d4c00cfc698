/*
 * Shows a loading screen, sets up the shared WebelinxAdManager, and after a countdown either shows
 * a start ad or opens UnityPlayerActivity with this activity's launch extras. onCreate starts a
 * 6000 ms CountDownTimer, and onResume starts a 2000 ms one once an earlier timer has finished.
 * Each timer, when ads may show, hides the loading layout and tries the start ad, or goes straight
 * to Unity when the activity was brought to front; if the activity was paused meanwhile, it
 * finishes instead. The ad's close returns through onInterstitialClose, which calls startUnity.
 * Launching Unity needs storage write permission, so a missing grant goes through
 * requestPermissions, whose result launches Unity.
 */
package com.unity3d.player;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class LoadActivity extends Activity implements WebelinxAdManager.InterstitialAdListener {
    RelativeLayout loadingLayout;
    Bundle extras;
    CountDownTimer countDownTimer;
    boolean startedUnity = false;
    boolean adDisplayed = false;
    /**
     * Set by onBackPressed; stops a timer that ends afterwards from calling finish again.
     */
    boolean calledFinish = false;
    /**
     * Stays false until some timer's onFinish runs. onResume always follows onCreate, so this
     * check keeps the first resume from starting a 2000 ms timer alongside the 6000 ms one; later
     * resumes do start one.
     */
    boolean askForAd = false;
    /**
     * Cleared while a storage permission request is pending and set again by
     * onRequestPermissionsResult. While it is false, a finishing timer only sets askForAd and
     * leaves the loading layout up.
     */
    boolean mayShowAd = true;
    boolean afterPause = false;
    /**
     * Request code used by requestPermissions; onRequestPermissionsResult launches Unity only for
     * this code.
     */
    private final int PERMISSION_REQUEST = 0;
    private String[] PERMISSION_LIST = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Request code used by CheckForPermission; its result only re-enables mayShowAd and leaves the
     * launch to a timer.
     */
    private static final int WRITE_EXTERNAL_PERMISSION = 200;
    private int permissionsNumber = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load);
        // Null when the launching intent carries no extras; both launch paths check before
        // forwarding.
        extras = getIntent().getExtras();

        loadingLayout = findViewById(R.id.loadingHolder);
        ToggleViews(true);

        //If the activity was brought to front
        if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0){
            // This constructor loads an interstitial instead of the app open ad, and the timer
            // below skips the start ad. Both constructors return early if an instance already
            // exists, so only the first construction in the process sets up ads.
            new WebelinxAdManager(getApplicationContext()); //Start if not starting yet
            WebelinxAdManager.getInstance().setInterstitialAdListener(this);
            // 3000 * 2 = 6000 ms in total; the 1000 ms ticks do nothing.
            countDownTimer = new CountDownTimer(3000 * 2, 1000){
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    if(mayShowAd){
                        if (WebelinxAdManager.inApp){
                            ToggleViews(false);
                            if(WebelinxAdManager.getInstance() != null){
                                if(startedUnity == false){
                                    startUnity();
                                }
                            }
                        }
                        else{
                            // inApp is false after onPause, so a timer that ends in the background
                            // closes this screen unless back was already pressed.
                            if(!calledFinish)
                                finish();
                        }
                    }
                    // Set whether or not an ad was allowed, so the next onResume starts a retry
                    // timer.
                    askForAd = true;

                }
            }.start();
        }
        else{
            new WebelinxAdManager(getApplicationContext(), false);
            WebelinxAdManager.getInstance().setInterstitialAdListener(this);
            countDownTimer = new CountDownTimer(3000 * 2, 1000){
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    if(mayShowAd) {
                        if (WebelinxAdManager.inApp) {
                            ToggleViews(false);
                            if (WebelinxAdManager.getInstance() != null) {
                                // showStartAd returns true only when inApp holds and an app open
                                // ad is loaded. Unity then starts from onInterstitialClose after
                                // the ad; otherwise it starts here.
                                if (WebelinxAdManager.getInstance().showStartAd(LoadActivity.this) == false && startedUnity == false) {
                                    startUnity();
                                }
                            }
                        } else {
                            if(!calledFinish)
                                finish();


                        }
                    }
                    askForAd = true;
                }
            }.start();
        }

        CheckForPermission();
    }

    public void CheckForPermission(){
        int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            mayShowAd = false;
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},WRITE_EXTERNAL_PERMISSION);
        }
    }
    void ToggleViews(boolean showLoading){
        if(showLoading == false)
            loadingLayout.setVisibility(View.INVISIBLE);
        else
            loadingLayout.setVisibility(View.VISIBLE);
    }

    public void startUnity(){ //This function starts unity after finishing of ad for the "Finish" button
        checkWriteExternalStoragePermission();
    }

    public void checkWriteExternalStoragePermission(){

        // With the grant, Unity launches and this screen closes; without it, the launch is left to
        // onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            //can't write to the sdcard, ask for permission...
            requestPermissions();

        } else {
            Intent intent = new Intent(this, UnityPlayerActivity.class);
            if (extras != null)
                intent.putExtras(extras);
            startActivity(intent);
            finish();
        }



    }

    private void requestPermissions() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            //Explain here why the app needs permissions
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.permission_have_to));
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(LoadActivity.this, PERMISSION_LIST, PERMISSION_REQUEST );
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            ActivityCompat.requestPermissions(this, PERMISSION_LIST, PERMISSION_REQUEST );
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any answer re-enables ad display; the onResume that follows the dialog then retries.
        mayShowAd = true;
        // Unity is launched for this code whatever grantResults holds; a result for
        // WRITE_EXTERNAL_PERMISSION does nothing more here.
        if (requestCode == PERMISSION_REQUEST) {
            Intent intent = new Intent(this, UnityPlayerActivity.class);
            if (extras != null)
                intent.putExtras(extras);
            startActivity(intent);
            finish();


        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(WebelinxAdManager.getInstance() == null){
            new WebelinxAdManager(getApplicationContext());
            WebelinxAdManager.getInstance().setInterstitialAdListener(this);
        }

        afterPause = true;
        WebelinxAdManager.inApp = true;

        if (afterPause == true){
            // Example: returning from the permission dialog after the 6000 ms timer has ended
            // starts a 2000 ms timer that retries the start ad.
            if(askForAd == true){
                countDownTimer = new CountDownTimer(2000, 1000){
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        if(mayShowAd) {
                            if (WebelinxAdManager.inApp) {
                                ToggleViews(false);
                                if (WebelinxAdManager.getInstance() != null) {
                                    if (WebelinxAdManager.getInstance().showStartAd(LoadActivity.this) == false && startedUnity == false) {
                                        startUnity();
                                    }
                                }
                            } else {
                                if(!calledFinish)
                                    finish();


                            }
                        }
                        askForAd = true;
                    }
                }.start();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v("Loading", "Paused Loading... Canceling timer");
        // While this is false, the manager's show calls refuse to show, and any timer finishing
        // now finishes this activity.
        WebelinxAdManager.inApp = false;
    }

    @Override
    public void onInterstitialLoaded(String ad_name) {

    }

    @Override
    public void onInterstitialShow(String ad_name) {
        if(ad_name.equalsIgnoreCase(getString(R.string.StartAd)))
            adDisplayed = true;
    }

    @Override
    public void onInterstitialClose(String ad_name) {
        // Closing the start ad launches Unity, or asks for storage permission first.
        if(ad_name.equalsIgnoreCase(getString(R.string.StartAd)))
            startUnity();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        calledFinish = true;
    }
}
