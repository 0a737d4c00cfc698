/*
 * Moves focus to the next view below once a field is filled, either because it reaches maxLength
 * or because isComplete returns true, which subclasses can override. beforeTextChanged records
 * whether the coming edit is a single character typed at the end, and afterTextChanged advances
 * only for such edits. done is never reset, so focus jumps at most once for each watcher.
 */
package payment.lib;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;

public class AutoFocusTextWatcher implements TextWatcher {

    private int maxLength;
    private View view;
    private boolean done = false;
    private boolean advanceFocus = false;

    public AutoFocusTextWatcher(View view, int maxLength) {
        this.maxLength = maxLength;
        this.view = view;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // E.g. with maxLength 5, typing the fifth character at the end moves focus. Pasting five
        // characters at once sets done without moving focus.
        if (!done && (s.length() == maxLength || isComplete(s.toString()))) {
            done = true;
            if (advanceFocus) {
                View nextView = view.focusSearch(View.FOCUS_DOWN);

                if (nextView != null) {
                    nextView.requestFocus();
                }
            }
        }
    }

    /**
     * Always false here, so only maxLength triggers the jump unless a subclass overrides this.
     */
    public boolean isComplete(String text) {
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (!done) {
            int sStart = Selection.getSelectionStart(s);
            int sEnd = Selection.getSelectionEnd(s);
            // advance focus only when a single character is typed at the end
            // with no selection
            advanceFocus = after == 1 && start == s.length() && sStart == sEnd;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
