/*
 * Gift screen: a tappable present image with an optional headline taken from the settings. Tapping
 * the image opens the scratch screen ad and closes this activity. The promo passed to the
 * constructor is not stored.
 */
package com.zaldenia.playads.delegate;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldenia.playads.PlayAds;
import com.zaldenia.playads.api.PlayAdsType;
import com.zaldenia.playads.model.Promo;
import com.zaldenia.playads.model.settings.Settings;

import org.droidparts.util.Strings;

public class GiftScreenDelegate extends AbstractDelegate implements View.OnClickListener {

    private ImageView mBackgroundPresentIv;
    private TextView mPresentsLabel;

    public GiftScreenDelegate(Activity act, Settings settings, Promo promo) {
        super(act, settings);
    }

    @Override
    protected PlayAdsType getType() {
        return PlayAdsType.GIFT_SCREEN;
    }

    @Override
    protected String getContentViewLayoutName() {
        return "al_activity_gift_screen";
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        mBackgroundPresentIv = (ImageView) findViewById("presents_background");
        mPresentsLabel = (TextView) findViewById("presents_label");
        mBackgroundPresentIv.setOnClickListener(this);
        final String headline = this.settings.strings.giftScreenHeadline;
        // When the headline is empty, the label keeps whatever text the layout gives it.
        if (Strings.isNotEmpty(headline)) {
            mPresentsLabel.setText(headline);
        }
        // Loads the gift background into the same image view that takes the click.
        imageFetcher.attachAsIs(imgUrlUtil.getGiftBackgroundImageImgUrl(),
                mBackgroundPresentIv, false);
    }

    @Override
    public void onClick(View v) {
        // The scratch screen is opened first, and only then is this activity finished.
        PlayAds.show(act, PlayAdsType.SCRATCH_SCREEN);
        act.finish();
    }

}
