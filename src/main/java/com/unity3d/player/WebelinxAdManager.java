/*
 * Wraps the Google Mobile Ads SDK in a process-wide singleton that loads and shows an app open ad,
 * a general interstitial, a back-to-app interstitial and banners. It reports full-screen ad events
 * to one InterstitialAdListener and to Unity through UnitySendMessage. The first constructor call
 * stores itself in the static instance and later constructions return at once, so callers work
 * through getInstance. The one-argument constructor loads the interstitial, whose success starts
 * the back-to-app load; the two-argument constructor initializes MobileAds and loads only the app
 * open ad. Each interstitial is marked spent, reloaded and reported closed after it is dismissed
 * or fails to show.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.List;

public class WebelinxAdManager {

    AdRequest adRequest;

    private Activity activityUnityAd;



    /**
     * Shared foreground flag. Both constructors set it, and LoadActivity sets it on resume and
     * clears it on pause. showStartAd, showAd and showBackToAppAd refuse to show while it is
     * false.
     */
    public static boolean inApp = false;
    /**
     * Set only by the first constructor call; getInstance returns null until then.
     */
    public static WebelinxAdManager instance;

    private AdView adView;
    private AdView amBanner;

    Context mContext;
    String[] placementsAM;
    String[] fireRates;

    boolean homeScreenHasNative = false;

    boolean startedLoading = false;
    boolean interstitialIsShow = false;
    boolean isAllAdsInit = false;


    private List<InterstitialAd> amInterstitialAds;
    private InterstitialAd amInterstitial;
    private InterstitialAd amStartInterstitialAd;
    private InterstitialAd amBackToAppInterstitialAd;
    private RewardAdListener rewardAdListener;
    private InterstitialAdListener interstitialAdListener;
    private BannerAdListener bannerAdListener;
    int fireRateCounter;
    boolean fbFirst;
    boolean fbFirstInter;
    /**
     * Held from a successful load until the ad is dismissed or fails to show; isAppOpenAdReady
     * tests this rather than appOpenLoaded.
     */
    private AppOpenAd mAppOpenAd = null;
    private String TAG = "AppOpen";
    public boolean appOpenLoaded;



    /**
     * Interstitial-loading constructor. A second construction returns before any field is set and
     * leaves an empty object; the working manager is the one getInstance returns.
     */
    public WebelinxAdManager(Context context){
        if(instance != null)
            return;

        // Kept in the field so getBanner can reuse it; the two-argument constructor leaves it
        // null.
        adRequest = new AdRequest.Builder().build();
        instance = this;
        mContext = context;
        homeScreenHasNative = false;
        
        placementsAM = context.getResources().getStringArray(R.array.interstitialArrayAM);
        fireRates = mContext.getResources().getStringArray(R.array.fireRate);

        inApp = true;
        initAllAds();
    }

    public WebelinxAdManager(Context context, boolean withNative){
        if(instance != null)
            return;

        instance = this;
        mContext = context;
        // Any value other than "no", ignoring case, counts as child-directed.
        boolean isChildDirected = mContext.getString(R.string.child).equalsIgnoreCase("no") ? false : true;

        String admobString = "app_id_za_adMob";
        //Initialize AdMob only when a real app id is configured
        if(!admobString.equalsIgnoreCase(mContext.getString(R.string.AdMobAppID)) && mContext.getString(R.string.AdMobAppID).length() > 0)
            MobileAds.initialize(mContext);
        
        homeScreenHasNative = withNative;
        placementsAM = mContext.getResources().getStringArray(R.array.interstitialArrayAM);
        fireRates = mContext.getResources().getStringArray(R.array.fireRate);

        inApp = true;
        // Only the app open ad loads here. The interstitial loads only through initAllAds, and the
        // back-to-app ad through its own load and show calls.
        loadAppOpenAd(mContext);
    }


    /**
     * Resets the counter and starts the interstitial load; showAd also calls this when no
     * interstitial is held.
     */
    void initAllAds(){
        fireRateCounter = 0;

        loadAds();
    }

    void loadAds(){
        initAMInterstitial();
    }

    public void setInterstitialAdListener(InterstitialAdListener listener){
        interstitialAdListener = listener;
    }

    public void setBannerAdListener(BannerAdListener listener){
        bannerAdListener = listener;
    }

    public void setRewardAdListener(RewardAdListener listener){
        rewardAdListener = listener;
    }

    public static WebelinxAdManager getInstance(){
        return instance;
    }

    public void loadAppOpenAd(Context mAppContext) {
        // On failure the listener hears a close with an empty name, so a caller waiting for the
        // start ad moves on. The listener must be set by then, since it is called without a null
        // check.
        AppOpenAd.AppOpenAdLoadCallback loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd appOpenAd) {
                // Called when an app open ad has loaded.
                super.onAdLoaded(appOpenAd);
                mAppOpenAd = appOpenAd;

                appOpenLoaded = true;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Called when an app open ad has failed to load.
                super.onAdFailedToLoad(loadAdError);
                mAppOpenAd = null;
                appOpenLoaded = false;
                interstitialAdListener.onInterstitialClose("");
            }
        };

        AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();

        // The unit id comes from the adOpenAM resource and is loaded in landscape orientation
        // through an ad manager request.
        String adUnitId = mAppContext.getString(R.string.adOpenAM);
        AppOpenAd.load(
                mAppContext,
                adUnitId,
                adRequest,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_LANDSCAPE,
                loadCallback
        );
    }

    //Checks whether an app open ad is loaded
    public Boolean isAppOpenAdReady(){
        if(mAppOpenAd != null)
            return true;
        return false;
    }

    //Shows AppOpenAd
    public void showAppOpenAd(Activity currentActivity) {

        Log.v(TAG,"$AdOpenTAG Show");
        // When no ad is held, the close is reported at once so the caller's close handler still
        // runs.
        if(isAppOpenAdReady()){
            Log.v(TAG,"$AdOpenTAG Ready");
            FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    Log.v(TAG,"$AdOpenTAG Failed to show: ${adError.code}");

                    // An app open ad shows once, so the reference is dropped after a failure or
                    // dismissal and isAppOpenAdReady then returns false.
                    mAppOpenAd = null;
                    interstitialAdListener.onInterstitialClose("");
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    interstitialAdListener.onInterstitialShow("");
                }

                @Override
                public void onAdDismissedFullScreenContent() {

                    mAppOpenAd = null;
                    interstitialAdListener.onInterstitialClose("");
                }
            };

            mAppOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
            mAppOpenAd.show(currentActivity);
        } else {
            interstitialAdListener.onInterstitialClose("");
        }
    }



    /**
     * Set when the interstitial loads and cleared after it is dismissed or fails to show; showAd
     * and isAdReady read it.
     */
    public boolean isInterstitialLoaded = false;

    /**
     * Each call starts a new load, even if one is in flight. The unit id string also serves as the
     * name passed to the listener.
     */
    public void loadBackToAppAd(){
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(mContext,
                mContext.getString(R.string.BackToApp), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        Log.v("INTERSTITIAL_FINISH_AM","Loaded");
                        amBackToAppInterstitialAd = interstitialAd;
                        isBackToAppLoaded = true;
                        if (interstitialAdListener != null)
                            interstitialAdListener.onInterstitialLoaded(mContext.getResources().getString(R.string.BackToApp));
                        // isBackToAppLoaded is already true here, so this call starts nothing.
                        initBackToAppAd();
                        // After a show, a failed or dismissed ad is marked spent, reloaded and
                        // reported closed, and a shown ad is reported to Unity and to the
                        // listener.
                        amBackToAppInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                super.onAdFailedToShowFullScreenContent(adError);

                                // START AppOpen ADD
                                UnityPlayer.UnitySendMessage("WebelinxCMS", "SetShouldPlayAppOpenAndroid", "true");
                                // END AppOpen ADD
                                // The ad is spent: load another and report the close, so a caller waiting
                                // for it goes on.
                                isBackToAppLoaded = false;
                                loadBackToAppAd();
                                if (interstitialAdListener != null)
                                    interstitialAdListener.onInterstitialClose(mContext.getResources().getString(R.string.BackToApp));
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                super.onAdShowedFullScreenContent();
                                Log.v("INTERSTITIAL_FINISH_AM","Opened");
                                // START AppOpen ADD
                                UnityPlayer.UnitySendMessage("WebelinxCMS", "TakeoverDisplayed", "interstitial");
                                // END AppOpen ADD

                                if (interstitialAdListener != null)
                                    interstitialAdListener.onInterstitialShow(mContext.getResources().getString(R.string.BackToApp));
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent();
                                // The shown ad is spent. Reloads right after dismissal so the next
                                // showBackToAppAd has a fresh ad.
                                isBackToAppLoaded = false;
                                loadBackToAppAd();

                                if (interstitialAdListener != null)
                                    interstitialAdListener.onInterstitialClose(mContext.getResources().getString(R.string.BackToApp));
                                // After every dismissal, Unity's WebelinxCMS object gets
                                // SetAdblock with an empty argument.
                                UnityPlayer.UnitySendMessage("WebelinxCMS", "SetAdblock", "");
                            }

                            @Override
                            public void onAdImpression() {
                                super.onAdImpression();

                            }
                        });

                    }
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);

                        // No retry happens here; the next showBackToAppAd call or interstitial
                        // load starts another.
                        amBackToAppInterstitialAd = null;
                        isBackToAppLoaded = false;
                    }
                });


    }

    public boolean isBackToAppLoaded = false;
    /**
     * Loads the back-to-app ad only if none is marked loaded; runs whenever an interstitial or
     * back-to-app ad finishes loading.
     */
    void initBackToAppAd(){
        if(isBackToAppLoaded == false)
            loadBackToAppAd();
    }

    /**
     * Returns true when an ad was handed to show. Example: with inApp false it returns false and
     * starts another load even if an ad is held, which replaces that ad once the load succeeds.
     */
    public boolean showBackToAppAd(Activity activity){
        if(inApp && amBackToAppInterstitialAd != null && isBackToAppLoaded){
            amBackToAppInterstitialAd.show(activity);
            return true;
        }
        else{
            loadBackToAppAd();
            return false;
        }
    }



    /**
     * Shows only the app open ad. A false result means nothing was shown and no close callback
     * will follow, so the caller must go on by itself.
     */
    public boolean showStartAd(Activity activity) {
        if(inApp && isAppOpenAdReady()){
            showAppOpenAd(activity);
            return true;
        }

        return false;
    }


    /**
     * Ignores ad_name and reports the general interstitial's state.
     */
    public boolean isAdReady(String ad_name){
        return isInterstitialLoaded;
    }

    /**
     * With no interstitial held, this restarts loading and returns false. With one held but
     * flagged unloaded, it returns false without reloading.
     */
    public boolean showAd(Activity activity) {
        if(inApp)
        {
                if (amInterstitial != null) {
                    if (isInterstitialLoaded) {
                        amInterstitial.show( activity);
                        return true;
                    }

                } else {
                    initAllAds();
                }

        }
        return false;

    }


    /**
     * Replaces the shared adRequest that getBanner reuses, then loads the unit named by the
     * interstitial resource.
     */
    private void initAMInterstitial() {
        adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(mContext,
                mContext.getString(R.string.interstitial), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        Log.v("INTERSTITIAL_FINISH_AM","Loaded");
                        amInterstitial = interstitialAd;
                        isInterstitialLoaded = true;
                        if (interstitialAdListener != null)
                            interstitialAdListener.onInterstitialLoaded(mContext.getResources().getString(R.string.interstitial));

                        // A loaded interstitial also starts the back-to-app load if that ad isn't
                        // held yet.
                        initBackToAppAd();
                        amInterstitial.setFullScreenContentCallback(new FullScreenContentCallback(){
                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                super.onAdFailedToShowFullScreenContent(adError);

                                // START AppOpen ADD
                                UnityPlayer.UnitySendMessage("WebelinxCMS", "SetShouldPlayAppOpenAndroid", "true");
                                // END AppOpen ADD
                                // The ad is spent: load another and report the close, so a caller waiting
                                // for it goes on.
                                isInterstitialLoaded = false;
                                initAMInterstitial();
                                if (interstitialAdListener != null)
                                    interstitialAdListener.onInterstitialClose(mContext.getResources().getString(R.string.interstitial));
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                super.onAdShowedFullScreenContent();
                                Log.v("INTERSTITIAL_FINISH_AM","Opened");
                                // START AppOpen ADD
                                UnityPlayer.UnitySendMessage("WebelinxCMS", "TakeoverDisplayed", "interstitial");
                                // END AppOpen ADD

                                if (interstitialAdListener != null)
                                    interstitialAdListener.onInterstitialShow(mContext.getResources().getString(R.string.interstitial));
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent();
                                // The shown ad is spent. Reload begins before listeners hear the
                                // close, so the next show may find an ad ready.
                                isInterstitialLoaded = false;
                                initAMInterstitial();

                                if (interstitialAdListener != null)
                                    interstitialAdListener.onInterstitialClose(mContext.getResources().getString(R.string.interstitial));
                                UnityPlayer.UnitySendMessage("WebelinxCMS", "SetAdblock", "");
                            }

                            @Override
                            public void onAdImpression() {
                                super.onAdImpression();

                            }
                        });

                    }
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);

                        // Cleared so that showAd sees no ad and restarts loading on its next call.
                        amInterstitial = null;
                        isInterstitialLoaded = false;
                    }
                });
    }

    /**
     * Each call builds a new AdView of SMART_BANNER size for the bannerAM unit and replaces the
     * adView field.
     */
    public AdView getBanner(Activity activity) {
        adView = new AdView(activity);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(activity.getResources().getString(R.string.bannerAM));
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                super.onAdClicked();
                Log.v("BANNER_AM", "Opened");
                // bannerAdListener is called without a null check, so it must be set before a
                // banner is opened.
                bannerAdListener.onBannerClicked();
            }
        });
        // Builds a request when none exists, as after the two-argument constructor before any
        // interstitial load.
        if(adRequest != null)
            adView.loadAd(adRequest);
        else{
            adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        Log.v("BANNER","Return Banner");
        return adView;
    }

    /**
     * The names passed are the ad unit id strings of the interstitial and back-to-app ads, or an
     * empty string for the app open ad.
     */
    public interface InterstitialAdListener{
        void onInterstitialLoaded(String ad_name);
        void onInterstitialShow(String ad_name);
        void onInterstitialClose(String ad_name);
    }

    /**
     * Only onBannerClicked is called in this class.
     */
    public interface BannerAdListener{
        void onBannerLoaded();
        void onBannerClicked();
        void onBannerFailedToLoad();
    }

    public interface RewardAdListener{
        void onRewardVideoReady();
        void onRewardedVideoEnds(String ad_name, boolean reward);
        void onRewardVideoStart(String ad_name);
    }
}
