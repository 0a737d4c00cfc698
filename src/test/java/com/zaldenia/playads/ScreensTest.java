package com.zaldenia.playads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zaldenia.playads.api.PlayAdsType;
import com.zaldenia.playads.model.Promo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Each screen shows its promos from the server, and a tap opens the store and is reported. */
public class ScreensTest extends PromoTest {

    @Test
    public void lightWeight() {
        PlayAdsActivity act = show(PlayAdsType.LIGHT_WEIGHT);
        ImageView image = view(act, "view_image");
        // The image loads in the background; the click only counts once a drawable is set.
        await(() -> image.getDrawable() != null);
        assertEquals(View.VISIBLE, view(act, "btn_close").getVisibility());
        image.performClick();
        assertEquals(101, assertStoreOpened(PlayAdsType.LIGHT_WEIGHT));
    }

    @Test
    public void giftLeadsToScratch() {
        PlayAdsActivity gift = show(PlayAdsType.GIFT_SCREEN);
        assertEquals("A gift for you!", ((TextView) view(gift, "presents_label")).getText().toString());
        ImageView bg = view(gift, "presents_background");
        await(() -> bg.getDrawable() != null);
        // The tap finishes the gift screen and starts the scratch screen in its place.
        bg.performClick();
        assertTrue(gift.isFinishing());
        PlayAdsActivity scratch = awaitScreen();
        assertEquals(PlayAdsType.SCRATCH_SCREEN, scratch.getIntent().getSerializableExtra("type"));
        await(() -> "Pony Stable".equals(((TextView) view(scratch, "daily_name")).getText().toString()));
        // This is the whole event list in order, so any extra or reordered event fails the test.
        assertEquals("[cached GIFT_SCREEN, shown GIFT_SCREEN, cached SCRATCH_SCREEN]", events.toString());
    }

    @Test
    public void scratch() {
        PlayAdsActivity act = show(PlayAdsType.SCRATCH_SCREEN);
        TextView name = view(act, "daily_name");
        await(() -> name.getText().length() > 0);
        assertEquals("Pony Stable", name.getText().toString());
        assertEquals("Play Pony Stable for free.", ((TextView) view(act, "daily_info_box")).getText().toString());
        assertEquals("Free", ((TextView) view(act, "daily_free_label")).getText().toString());
        assertEquals(View.VISIBLE, view(act, "scratch_view").getVisibility());
        ImageView image = view(act, "daily_game_image");
        // Waits for a BitmapDrawable in particular, not just any drawable.
        await(() -> image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        Button store = view(act, "daily_store_btn");
        assertEquals("Download", store.getText().toString());
        store.performClick();
        assertEquals(101, assertStoreOpened(PlayAdsType.SCRATCH_SCREEN));
    }

    @Test
    public void gameList() {
        PlayAdsActivity act = show(PlayAdsType.GAME_LIST);
        ListView list = view(act, "list");
        // The list fills after a short delay on the looper; its six rows are counted after that.
        idleFor(100);
        assertEquals(6, list.getAdapter().getCount());
        View row = list.getChildAt(2);
        assertEquals("Nail Studio", ((TextView) row.findViewById(id("row_game_name"))).getText().toString());
        assertEquals("Get", ((Button) row.findViewById(id("row_game_download"))).getText().toString());
        ImageView header = view(act, "game_list_header_image");
        await(() -> header.getDrawable() != null);
        // Row 2 is the third promo, so its id is 103.
        list.performItemClick(row, 2, 2);
        assertEquals(103, assertStoreOpened(PlayAdsType.GAME_LIST));
    }

    @Test
    public void coverFlow() {
        PlayAdsActivity act = show(PlayAdsType.COVER_FLOW);
        AdapterView<?> gallery = view(act, "cover_gallery");
        idleFor(100);
        assertEquals(6, gallery.getCount());
        // The flow starts on position 3, whose promo id 104 the download button opens.
        assertEquals(3, gallery.getSelectedItemPosition());
        assertEquals("Pet Doctor", ((TextView) view(act, "game_title")).getText().toString());
        view(act, "download_btn").performClick();
        assertEquals(104, assertStoreOpened(PlayAdsType.COVER_FLOW));
    }

    @Test
    public void memoryGame() {
        PlayAdsActivity act = show(PlayAdsType.MEMORY_GAME);
        GridView grid = view(act, "al_memory_game_grid");
        idleFor(100);
        assertEquals(8, grid.getCount());
        // first is card 0, same its matching card and other the first card that does not match.
        // The grid must hold first's pair; otherwise same stays -1 and getChildAt returns null.
        int first = 0, same = -1, other = -1;
        for (int i = 1; i < 8; i++) {
            boolean match = ((Promo) grid.getItemAtPosition(i)).getId() == ((Promo) grid.getItemAtPosition(first)).getId();
            if (match) same = i; else if (other < 0) other = i;
        }
        // Two different cards turn back after a second.
        grid.getChildAt(first).performClick();
        grid.getChildAt(other).performClick();
        // After 100 ms the second card shows its face, child 1; after another second both are back
        // on child 0.
        idleFor(100);
        assertEquals(1, ((ViewFlipper) grid.getChildAt(other).findViewById(id("al_memory_flipper"))).getDisplayedChild());
        idleFor(1000);
        assertEquals(0, ((ViewFlipper) grid.getChildAt(other).findViewById(id("al_memory_flipper"))).getDisplayedChild());
        assertEquals(0, ((ViewFlipper) grid.getChildAt(first).findViewById(id("al_memory_flipper"))).getDisplayedChild());
        // A pair wins its promo: the win text, then the store.
        grid.getChildAt(first).performClick();
        grid.getChildAt(same).performClick();
        // After a matched pair, the win text and a "shown" event come within a second, and the
        // store opens a second after that.
        idleFor(1000);
        assertEquals(View.VISIBLE, view(act, "al_memory_center_text").getVisibility());
        assertTrue(events.get(events.size() - 1).startsWith("shown"));
        idleFor(1000);
        assertEquals(((Promo) grid.getItemAtPosition(same)).getId(), assertStoreOpened(PlayAdsType.MEMORY_GAME));
    }

    @Test
    public void slotMachine() {
        PlayAdsActivity act = show(PlayAdsType.SLOT_MACHINE);
        // The status and button texts are only set after this delay.
        idleFor(600);
        TextView status = view(act, "slots_info_bar");
        Button spin = view(act, "btn_shuffle");
        assertEquals("Spin to win", status.getText().toString());
        assertEquals("Spin", spin.getText().toString());
        // The chance to win grows with each spin, to 98 % from the third.
        for (int attempt = 0; attempt < 10 && !events.get(events.size() - 1).startsWith("tapped"); attempt++) {
            assertTrue(spin.isEnabled());
            spin.performClick();
            assertFalse(spin.isEnabled());
            // Each spin resolves after 4500 ms; a win needs about 2100 ms more before the store
            // opens.
            idleFor(4500);
            if (status.getText().toString().equals("You won!")) {
                idleFor(2100);
            } else {
                assertEquals("Try again", status.getText().toString());
            }
        }
        int id = assertStoreOpened(PlayAdsType.SLOT_MACHINE);
        assertTrue(id >= 101 && id <= 104);
        // After the win the machine can be spun again.
        assertEquals("Try again", status.getText().toString());
        assertTrue(spin.isEnabled());
    }

    private static int id(String name) {
        // Uses the application's package, so only ids from the app's own resources are found.
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        return ctx.getResources().getIdentifier(name, "id", ctx.getPackageName());
    }
}
