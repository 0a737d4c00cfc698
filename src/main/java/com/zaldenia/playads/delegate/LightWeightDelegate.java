/*
 * Single-image ad for one promo. The close button starts hidden and is shown only once the promo
 * image has finished loading. Tapping the image opens that promo's store page. onCreate finds the
 * image view, sets its click listener and then calls showAd, which hides the close button and
 * starts the image fetch with a listener that reveals it.
 */
package com.zaldenia.playads.delegate;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.zaldenia.playads.api.PlayAdsType;
import com.zaldenia.playads.http.image.ImageFetchListenerAdapter;
import com.zaldenia.playads.model.Promo;
import com.zaldenia.playads.model.settings.Settings;

import org.droidparts.net.image.ImageFetchListener;
import org.droidparts.util.ui.ViewUtils;

public class LightWeightDelegate extends AbstractDelegate implements View.OnClickListener {

    private final Promo game;
    private ImageView imgView;
    /**
     * Its only job is to make the inherited close button visible again when the fetch completes.
     */
    private final ImageFetchListener listener = new ImageFetchListenerAdapter() {

        @Override
        public void onFetchCompleted(ImageView view, String url, Bitmap bitmap) {
            // setInvisible(false, ...) makes the button visible. It only runs after a fetch
            // completes, so a failed load leaves the button hidden.
            ViewUtils.setInvisible(false, closeBtn);
        }
    };

    public LightWeightDelegate(Activity act, Settings settings, Promo promo) {
        super(act, settings);
        this.game = promo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imgView = (ImageView) this.findViewById("view_image");
        imgView.setOnClickListener(this);
        showAd();
    }

    @Override
    protected PlayAdsType getType() {
        return PlayAdsType.LIGHT_WEIGHT;
    }

    @Override
    protected String getContentViewLayoutName() {
        return "al_activity_light_weight";
    }

    @Override
    public void onClick(View v) {
        if (v == imgView) {
            showInPlayStore(game);
        }
    }

    private void showAd() {
        // setGone(true, ...) hides the close button and frees its layout space until the listener
        // shows it.
        ViewUtils.setGone(true, closeBtn);
        imageFetcher.attachX2(imgUrlUtil.getLightWeightImgUrl(game), imgView, listener);
    }

    @Override
    protected boolean addCloseButton() {
        return false;
    }
}
