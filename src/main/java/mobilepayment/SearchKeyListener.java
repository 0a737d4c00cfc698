package mobilepayment;

import android.content.DialogInterface;
import android.view.KeyEvent;

/** Swallows the search key in the payment screens; every other key goes on as usual. */
class SearchKeyListener implements DialogInterface.OnKeyListener {
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning true consumes the key. False leaves it to the default handling.
        return keyCode == KeyEvent.KEYCODE_SEARCH;
    }
}
