/*
 * Screen that shows the given promos as a horizontally scrolling cover gallery over a background
 * image, with the selected game's title and a download button. The constructor fills the adapter
 * with the promos. onCreate wires the views, starts with the middle cover selected and starts an
 * animation on the button. Selecting a cover updates the title. Tapping a cover, or tapping the
 * button while a cover is selected, goes through onItemClick to the store page of that promo.
 */
package com.zaldenia.playads.delegate;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldenia.playads.api.PlayAdsType;
import com.zaldenia.playads.delegate.adapter.CoverGalleryAdapter;
import com.zaldenia.playads.model.Promo;
import com.zaldenia.playads.model.settings.Settings;
import com.zaldenia.playads.ui.gallery.CoverFlowGallery;
import com.zaldenia.playads.util.Res;

import java.util.List;

import org.droidparts.util.ResourceUtils;

public class CoverFlowDelegate extends AbstractDelegate implements
        View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

    private CoverFlowGallery mCoverGallery;
    /**
     * Built in the constructor, before onCreate, using the image fetcher inherited from the base
     * class, so it already holds the promos when the gallery is attached.
     */
    private final CoverGalleryAdapter mGalleryAdapter;
    private ImageView bgView;
    private TextView mGameTitle;
    private Button mDownloadButton;

    public CoverFlowDelegate(Activity act, Settings settings, List<Promo> promos) {
        super(act, settings);
        mGalleryAdapter = new CoverGalleryAdapter(act, imageFetcher);
        this.mGalleryAdapter.setContent(promos);
    }

    @Override
    protected PlayAdsType getType() {
        return PlayAdsType.COVER_FLOW;
    }

    @Override
    protected String getContentViewLayoutName() {
        return "al_activity_cover_flow";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views are looked up by resource name only after super.onCreate has run.
        bgView = (ImageView) this.findViewById("view_bg");
        mGameTitle = (TextView) this.findViewById("game_title");
        mCoverGallery = (CoverFlowGallery) this.findViewById("cover_gallery");
        mDownloadButton = (Button) this.findViewById("download_btn");

        imageFetcher.attachAsIs(this.imgUrlUtil.getCoverFlowBackgroundImageUrl(), bgView, false);

        // A negative spacing makes neighbouring covers overlap. The dp value is converted to pixels
        // for the device density.
        final int spacing = ResourceUtils.dpToPx(act, CoverGalleryAdapter.ITEM_SPACING_DP);
        mCoverGallery.setSpacing(spacing);
        mCoverGallery.setAnimationDuration(1000);
        mCoverGallery.setOnItemClickListener(this);
        mCoverGallery.setOnItemSelectedListener(this);
        mCoverGallery.setAdapter(mGalleryAdapter);

        // Integer division picks the middle cover: 5 promos give position 2 (the third cover), 4
        // give 2, and an empty list gives 0.
        final int centeredPosition = mGalleryAdapter.getCount() / 2;
        // Passing false selects the cover without animating the scroll to it.
        this.mCoverGallery.setSelection(centeredPosition, false);

        this.mDownloadButton.setBackgroundColor(this.settings.colors.downloadButton);
        this.mDownloadButton.setText(this.settings.strings.downloadButton);
        final Animation alpha = Res.animation(act, "al_alpha_sine");
        mDownloadButton.startAnimation(alpha);
        mDownloadButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mDownloadButton) {
            final int selectedItemPosition = mCoverGallery.getSelectedItemPosition();
            // Reuses the item-click path for the currently selected cover. onItemClick reads only
            // the position, so the null view and the -1 id are never used.
            onItemClick(mCoverGallery, null, selectedItemPosition, -1);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        showInPlayStore(mGalleryAdapter.getItem(position));
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
        // Each time the gallery settles on a new cover, this call updates the title so it matches
        // that cover.
        final Promo promo = mGalleryAdapter.getItem(position);
        this.mGameTitle.setText(promo.getName());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // do nothing
    }

}
