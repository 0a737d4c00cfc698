/*
 * Shows a loading screen, waits for an interstitial ad and then hands over to the Unity player
 * activity. onCreate picks the back-to-app ad when an existing task was brought to the front and
 * the start ad otherwise. It then arms a six-second timer that shows that ad, or starts Unity
 * directly when the ad cannot be shown. The flags mayShowAd, askForAd and afterPause are shared by
 * the timers, the storage-permission request and the pause/resume callbacks. This lets a timer
 * that fires while the permission dialog is open be retried two seconds after the activity
 * resumes.
 */
package com.Vallevio.Up.Games;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayerActivity;
import com.unity3d.player.WebelinxAdManager;

public class LoadActivity extends Activity implements WebelinxAdManager.InterstitialAdListener 
{
	RelativeLayout loadingHolder;
	/**
	 * Set by startUnity and checked by the timers, so a failed ad does not launch Unity twice.
	 */
	boolean startedUnity = false;
	boolean adDisplayed = false;
	/**
	 * Set on back press, so a later timer does not call finish again.
	 */
	boolean calledFinish = false;
	Bundle extras;
	boolean askForAd = false;
	/**
	 * False while the storage-permission dialog is pending, and a timer that fires then shows
	 * nothing.
	 */
	boolean mayShowAd = true;
	boolean afterPause = false;

	private static final int WRITE_EXTERNAL_PERMISSION = 200;

	
	CountDownTimer countDownTimer;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_load);
		
		extras = getIntent().getExtras();

		loadingHolder = findViewById(R.id.loadingHolder);
		
		ToggleViews(true);
		


				if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0)
					//returnedFromBackToApp
				{
					new WebelinxAdManager(getApplicationContext());
					WebelinxAdManager.getInstance().setInterstitialAdListener(this);
					WebelinxAdManager.getInstance().loadBackToAppAd();
					countDownTimer = new CountDownTimer(6000,1000)
					{
						@Override
						public void onTick(long millisUntilFinished) {
								
						}
						@Override
						public void onFinish() {

							// Three outcomes are possible. If permission is pending, nothing
							// happens. In the foreground, the ad is tried and Unity starts if
							// showBackToAppAd returns false. In the background, the activity
							// finishes unless back was pressed.
							if (mayShowAd)
							{
								if (WebelinxAdManager.inApp)
								{
									ToggleViews(false);
									if (WebelinxAdManager.getInstance() != null && !WebelinxAdManager.getInstance().showBackToAppAd(LoadActivity.this))
									{
										if (!startedUnity)
											startUnity();
									}
								}
								else
								{
									if (!calledFinish)
										finish();
								}
							}
							// Set on every outcome, so a later resume after a pause may schedule
							// the retry.
							askForAd = true;
						}

					}.start();


				}
				else
				{new WebelinxAdManager(getApplicationContext(), false);
				WebelinxAdManager.getInstance().setInterstitialAdListener(this);
				 countDownTimer = new CountDownTimer(6000,1000)
				{
					@Override
					public void onTick(long millisUntilFinished) {
							
					}
					@Override
					public void onFinish() {
					if (mayShowAd)
					{
						if (WebelinxAdManager.inApp)
						{
							ToggleViews(false);
							if (WebelinxAdManager.getInstance() != null && !WebelinxAdManager.getInstance().showStartAd(LoadActivity.this))
							{
								if (!startedUnity)
									startUnity();
							}
						}
						else
						{
							if (!calledFinish)
								finish();
						}
					}
					askForAd = true;
				}

				}.start();}

		// Runs after the timer is armed, and if the permission is missing it blocks ad display
		// until the result arrives.
		CheckForPermission();
	}
	public void CheckForPermission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)	!= PackageManager.PERMISSION_GRANTED) {
			mayShowAd = false;
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},WRITE_EXTERNAL_PERMISSION);

		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Any result, granted or not, re-enables ads and marks the coming onResume as a return. If
		// the result arrives before the six-second timer ends, askForAd is still false, so
		// onResume adds no retry and the original timer shows the ad.
		mayShowAd = true;
		afterPause = true;
	}
	void ToggleViews(boolean showLoading)
	{
		if (!showLoading)
		{
			loadingHolder.setVisibility(View.INVISIBLE);
		}
		else
		{
			loadingHolder.setVisibility(View.VISIBLE);
		}
	}
	
	public void startUnity()
	{
		Intent i = new Intent(LoadActivity.this, UnityPlayerActivity.class);
		 
    		startedUnity = true;
    		// Forwards the launching intent's extras so Unity receives the same payload. Finishing
    		// keeps the loading screen out of the back stack.
    		if (extras != null)
			{
    			i.putExtras(extras);
			}
    		startActivity(i);
    		
    		finish();
	}
	@Override
	protected void onResume() 
	{
		super.onResume();

		// Recreates the ad manager and its listener when getInstance returns null.
		if (WebelinxAdManager.getInstance() == null) {
			new WebelinxAdManager(getApplicationContext());
			WebelinxAdManager.getInstance().setInterstitialAdListener(this);		}
		
		// Marks the app as in the foreground for the timers, which finish the activity instead of
		// showing an ad while this is false.
		WebelinxAdManager.inApp = true;
		if (afterPause) {
			// Retries only after a pause and once a timer has already run. For example, the
			// six-second timer fires during the permission dialog and sets askForAd, and this
			// two-second timer then shows the start ad, even on a back-to-app launch.
			if (askForAd) {
					countDownTimer = new CountDownTimer(2000, 1000) {
						@Override
						public void onTick(long millisUntilFinished) {

						}

						@Override
						public void onFinish() {
							if (mayShowAd) {

								if (WebelinxAdManager.inApp) {
									ToggleViews(false);
									if (WebelinxAdManager.getInstance() != null && !WebelinxAdManager.getInstance().showStartAd(LoadActivity.this)) {
										if (!startedUnity)
											startUnity();
									}
								} else {
									if (!calledFinish)
										finish();
								}
							}
							askForAd = true;
						}

					}.start();

			}}
	}
	
	 @Override
	 protected void onPause() 
	 {
		super.onPause();
		Log.v("Loading", "Paused Loading... Canceling timer");
		
		// Makes a timer that ends while the activity is hidden finish it instead of showing an ad.
		WebelinxAdManager.inApp = false;
		// Back from a covering ad, onResume's retry goes on to Unity.
		afterPause = true;
	 }

	@Override
	public void onInterstitialLoaded(String adName) {

	}

	@Override
	public void onInterstitialShow(String adName) {
		if (adName.equalsIgnoreCase(getString(R.string.StartAd)))
			adDisplayed = true;
	}

	@Override
	public void onInterstitialClose(String adName) {
		// Only closing the start ad, matched ignoring case against the StartAd string resource,
		// leads on to Unity.
		if (adName.equalsIgnoreCase(getString(R.string.StartAd)))
			startUnity();
	}

	public void onBannerClicked() {

	}

	public void onNativeClicked() {

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		calledFinish = true;
	}
}
