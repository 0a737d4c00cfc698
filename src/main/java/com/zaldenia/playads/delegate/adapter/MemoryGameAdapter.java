package com.zaldenia.playads.delegate.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.zaldenia.playads.http.image.ImageFetcher;
import com.zaldenia.playads.model.Promo;
import com.zaldenia.playads.model.settings.Settings;
import com.zaldenia.playads.util.ImgUrlUtil;
import com.zaldenia.playads.util.Res;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.droidparts.adapter.widget.ArrayAdapter;

/**
 * The memory game: each promo's icon on two cards, shuffled, shown with the settings' card back.
 * A tap turns a card; two different cards turn back after a second; the first pair found wins its
 * promo.
 */
public class MemoryGameAdapter extends ArrayAdapter<Promo> {

    public interface MemoryGameWinListener {
        void notifyWin(Promo promo);
    }

    /**
     * At most 8 promos are used, giving at most 16 cards.
     */
    private static final int MAX_PAIRS = 8;
    private static final long TURN_BACK_DELAY = 1000;

    private final ImageFetcher imageFetcher;
    private final String cardBackUrl;
    private final MemoryGameWinListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean[] faceUp = new boolean[0];
    private int firstCard = -1;
    private boolean busy;

    public MemoryGameAdapter(Context context, ImageFetcher imageFetcher, Settings settings,
            MemoryGameWinListener listener) {
        super(context);
        this.imageFetcher = imageFetcher;
        this.cardBackUrl = new ImgUrlUtil(context, settings).getMemoryGameCardBack();
        this.listener = listener;
    }

    @Override
    public void setContent(Collection<Promo> promos) {
        List<Promo> cards = new ArrayList<Promo>();
        for (Promo p : promos) {
            // Each promo adds two cards, so the count is always even and never above 16.
            if (cards.size() == 2 * MAX_PAIRS) {
                break;
            }
            cards.add(p);
            cards.add(p);
        }
        Collections.shuffle(cards);
        super.setContent(cards);
        // faceUp is rebuilt with the cards, so its indices match getItem positions; any earlier
        // pick or pause is dropped.
        faceUp = new boolean[cards.size()];
        firstCard = -1;
        busy = false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(Res.layout(getContext(), "al_memory_game_cell"), parent, false);
            // The card back is attached only when a cell is inflated; recycled cells keep the back
            // they already have.
            imageFetcher.attachAsIs(cardBackUrl, (ImageView) Res.findViewById(convertView, "al_memory_image_back"),
                    false);
        }
        ImageView front = Res.findViewById(convertView, "al_memory_image_front");
        imageFetcher.attachRounded(getItem(position).getIconUrl(), front, null);
        ViewFlipper flipper = Res.findViewById(convertView, "al_memory_flipper");
        // Child 0 is the back and child 1 the front.
        flipper.setDisplayedChild(faceUp[position] ? 1 : 0);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                turn(position);
            }
        });
        return convertView;
    }

    private void turn(int position) {
        // Taps are ignored while two unmatched cards are showing, after a win, and on a card
        // already face up.
        if (busy || faceUp[position]) {
            return;
        }
        faceUp[position] = true;
        if (firstCard < 0) {
            firstCard = position;
        } else if (getItem(firstCard).getId() == getItem(position).getId()) {
            firstCard = -1;
            // busy stays true after a win, so no more taps count until setContent.
            busy = true;
            listener.notifyWin(getItem(position));
        } else {
            final int first = firstCard;
            final int second = position;
            firstCard = -1;
            busy = true;
            // Both cards stay up for TURN_BACK_DELAY (1 s) before turning back.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    faceUp[first] = false;
                    faceUp[second] = false;
                    busy = false;
                    notifyDataSetChanged();
                }
            }, TURN_BACK_DELAY);
        }
        notifyDataSetChanged();
    }
}
