/*
 * Screen that lists the given promos in a scrolling list under a header bar, and opens a promo's
 * store page when its row is tapped. The constructor copies the promos into its own list. onCreate
 * finds the views, colours the header gradient from the settings, and loads the header logo from
 * the settings' assets. It then attaches an adapter, gives it the list and selects the first row
 * after any header views.
 */
package com.zaldenia.playads.delegate;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldenia.playads.api.PlayAdsType;
import com.zaldenia.playads.delegate.adapter.GamesListAdapter;
import com.zaldenia.playads.model.Promo;
import com.zaldenia.playads.model.settings.Settings;
import com.zaldenia.playads.util.Res;

import java.util.ArrayList;
import java.util.List;

import org.droidparts.util.L;

public class GameListDelegate extends AbstractDelegate implements
        AdapterView.OnItemClickListener {

    private ListView mListView;
    /**
     * Filled by addAll in the constructor, so later changes to the caller's list do not reach this
     * screen.
     */
    private final List<Promo> mGamesArray = new ArrayList<>();
    private GamesListAdapter mGamesAdapter;
    private ImageView mHeaderImageView;
    private TextView mHeaderTextView;
    private FrameLayout mHeader;

    boolean mHasMorePages = true;

    public GameListDelegate(Activity act, Settings settings, List<Promo> promos) {
        super(act, settings);
        this.mGamesArray.addAll(promos);
    }

    @Override
    protected PlayAdsType getType() {
        return PlayAdsType.GAME_LIST;
    }

    @Override
    protected String getContentViewLayoutName() {
        return "al_activity_game_list";
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Views are resolved through the activity by resource name, after super.onCreate has run.
        mListView = (ListView) act.findViewById(Res.id(act, "list"));
        mHeader = (FrameLayout) act
                .findViewById(Res.id(act, "game_list_header"));
        mHeaderTextView = (TextView) act
                .findViewById(Res.id(act, "game_list_header_text"));
        mHeaderImageView = (ImageView) act
                .findViewById(Res.id(act, "game_list_header_image"));
        setHeaderColors();

        loadHeaderAssets();

        mGamesAdapter = new GamesListAdapter(act, imageFetcher,
                this.settings);
        mListView.setAdapter(mGamesAdapter);
        mListView.setOnItemClickListener(this);

        mGamesAdapter.setContent(mGamesArray);
        mGamesAdapter.notifyDataSetChanged();

        mListView.setSelectionAfterHeaderView();
    }

    private void setHeaderColors() {
        // The header's background in the layout must be a GradientDrawable, or this cast fails.
        GradientDrawable bg = (GradientDrawable) mHeader.getBackground();
        int[] colors = new int[]{this.settings.colors.gamesListHeaderBarStart, this.settings.colors.gamesListHeaderBarEnd};
        // GradientDrawable.setColors exists from Jelly Bean (API 16). mutate() keeps the new
        // colours from reaching other views that share the same drawable state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ((GradientDrawable) bg.mutate()).setColors(colors);
        } else {
            // Older devices get a fresh top-to-bottom gradient with the same two colours.
            GradientDrawable d = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    colors);
            mHeader.setBackgroundDrawable(d);
        }
    }

    private void loadHeaderAssets() {
        L.d("Assets urls downloaded.");
        // Only the first header bar logo's portrait URL is used, so the settings must hold at
        // least one logo or get(0) throws.
        loadHeaderImage(settings.assets.headerBarLogos.get(0).portraitUrl);
    }

    private void loadHeaderImage(String url) {
        // Clears the header text so that only the fetched logo image shows in the header.
        mHeaderTextView.setText("");
        imageFetcher.attachAsIs(url, mHeaderImageView, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The tapped position is looked up in the adapter to get the promo whose store page is
        // opened.
        showInPlayStore(mGamesAdapter.getItem(position));
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        // do nothing
    }
}
