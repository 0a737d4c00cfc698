package com.zaldenia.playads.delegate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zaldenia.playads.api.PlayAdsType;
import com.zaldenia.playads.http.image.ImageFetcher;
import com.zaldenia.playads.model.Promo;
import com.zaldenia.playads.model.settings.Settings;
import com.zaldenia.playads.util.ImgUrlUtil;
import com.zaldenia.playads.util.Res;

import java.util.List;

/**
 * One promo screen inside PlayAdsActivity: its layout, a close button (added over the layout, or
 * the layout's own "btn_close" when addCloseButton is false), and the way to the store.
 */
public abstract class AbstractDelegate {

    protected final Activity act;
    protected final Settings settings;
    protected final ImageFetcher imageFetcher;
    protected final ImgUrlUtil imgUrlUtil;
    /**
     * Posts work to the main thread, where views may be touched.
     */
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    protected View closeBtn;
    private View contentView;

    /**
     * The single-promo screens read only the first promo, so promos must not be empty for them.
     * The other screens take the whole list.
     */
    public static AbstractDelegate get(Activity act, PlayAdsType type, Settings settings, List<Promo> promos) {
        switch (type) {
            case LIGHT_WEIGHT:
                return new LightWeightDelegate(act, settings, promos.get(0));
            case SCRATCH_SCREEN:
                return new ScratchScreenDelegate(act, settings, promos.get(0));
            case GIFT_SCREEN:
                return new GiftScreenDelegate(act, settings, promos.get(0));
            case GAME_LIST:
                return new GameListDelegate(act, settings, promos);
            case COVER_FLOW:
                return new CoverFlowDelegate(act, settings, promos);
            case MEMORY_GAME:
                return new MemoryGameDelegate(act, settings, promos);
            case SLOT_MACHINE:
                return new SlotMachineDelegate(act, settings, promos);
            default:
                throw new IllegalArgumentException("Unknown type " + type);
        }
    }

    protected AbstractDelegate(Activity act, Settings settings) {
        this.act = act;
        this.settings = settings;
        this.imageFetcher = new ImageFetcher(act);
        this.imgUrlUtil = new ImgUrlUtil(act, settings);
    }

    protected abstract PlayAdsType getType();

    protected abstract String getContentViewLayoutName();

    protected boolean addCloseButton() {
        return true;
    }

    /**
     * Must run before any findViewById, since it sets the activity's content view and closeBtn.
     */
    public void onCreate(Bundle savedInstanceState) {
        contentView = Res.inflate(act, getContentViewLayoutName());
        if (addCloseButton()) {
            FrameLayout root = new FrameLayout(act);
            root.addView(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            ImageView btn = new ImageView(act);
            btn.setImageResource(Res.drawable(act, "al_btn_close"));
            // This is the same id name as the layout's own button, so findViewById("btn_close")
            // finds either one.
            btn.setId(Res.id(act, "btn_close"));
            root.addView(btn, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
            act.setContentView(root);
            closeBtn = btn;
        } else {
            act.setContentView(contentView);
            // Without an added button, the layout must hold a view named btn_close. The listener
            // below is set on closeBtn without a null check.
            closeBtn = findViewById("btn_close");
        }
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayAdsWorker.notifyOnClosed(getType());
                act.finish();
            }
        });
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    /**
     * Only reports the close. It does not finish the activity.
     */
    public void onBackPressed() {
        PlayAdsWorker.notifyOnClosed(getType());
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    protected <T extends View> T findViewById(String idName) {
        return Res.findViewById(act, idName);
    }

    protected View getContentView() {
        return contentView;
    }

    /**
     * Reports the tap and opens the promo's store page: its direct link, or its web link where
     * nothing handles the direct one.
     */
    protected void showInPlayStore(Promo promo) {
        // The tap is reported before the store opens, so it counts even when nothing starts.
        PlayAdsWorker.notifyOnTapped(getType(), promo, true);
        try {
            act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(promo.getDirectLink())));
        } catch (ActivityNotFoundException e) {
            // If nothing handles the web link either, this second ActivityNotFoundException is not
            // caught.
            act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(promo.getLink())));
        }
    }
}
