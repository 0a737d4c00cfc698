package com.zaldenia.playads.delegate.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldenia.playads.http.image.ImageFetcher;
import com.zaldenia.playads.model.Promo;
import com.zaldenia.playads.model.settings.Settings;
import com.zaldenia.playads.util.Res;

import org.droidparts.adapter.widget.ArrayAdapter;

/**
 * Rows of the game list: icon, name, the "free" price label and a download label, in the colours
 * and texts of the settings. The whole row is the tap target.
 */
public class GamesListAdapter extends ArrayAdapter<Promo> {

    private final ImageFetcher imageFetcher;
    private final Settings settings;

    public GamesListAdapter(Context context, ImageFetcher imageFetcher, Settings settings) {
        super(context);
        this.imageFetcher = imageFetcher;
        this.settings = settings;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as given. Every field is set below, so nothing from its last
        // promo stays.
        if (convertView == null) {
            convertView = layoutInflater.inflate(Res.layout(getContext(), "al_row_game"), parent, false);
        }
        Promo promo = getItem(position);
        ImageView icon = Res.findViewById(convertView, "row_game_image");
        TextView name = Res.findViewById(convertView, "row_game_name");
        TextView price = Res.findViewById(convertView, "row_game_price");
        Button download = Res.findViewById(convertView, "row_game_download");
        // Clears the recycled icon while the new one loads, so the previous promo's icon does not
        // show.
        icon.setImageDrawable(null);
        imageFetcher.attachRounded(promo.getIconUrl(), icon, null);
        name.setText(promo.getName());
        // Every row shows the same free label from the settings; no promo field is read for the
        // price.
        price.setText(settings.strings.priceFree);
        price.setTextColor(settings.colors.gamesListPriceLabelText);
        price.setBackgroundColor(settings.colors.gamesListPriceLabelBackground);
        download.setText(settings.strings.downloadButtonList);
        download.setBackgroundColor(settings.colors.downloadButtonList);
        return convertView;
    }
}
