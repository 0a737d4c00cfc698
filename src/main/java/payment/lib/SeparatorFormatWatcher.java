/*
 * Splits typed text into groups divided by a separator character, e.g. card numbers in groups of
 * four. beforeTextChanged sorts the coming edit into one of two kinds: a lone separator being
 * deleted, or a single character typed at the end. afterTextChanged adjusts for that edit, then
 * rebuilds the separators across the whole text using the first Mask that accepts it. The updating
 * flag keeps the watcher's own edits from re-entering the formatting.
 */
package payment.lib;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

public class SeparatorFormatWatcher implements TextWatcher {

    private char separator;
    /**
     * Masks are tried in order, and only the first accepting one is applied. The base Mask accepts
     * any text.
     */
    private Mask[] masks;
    /**
     * -1 means the last edit did not delete a separator.
     */
    private int deleteIndex = -1;
    private boolean updating = false;
    private boolean deletingBackward;
    private boolean appendOnInput;

    public SeparatorFormatWatcher(char separator, Mask[] masks) {
        this.masks = masks;
        this.separator = separator;
    }

    public SeparatorFormatWatcher(char separator, int groupSize, int numGroups) {
        this(separator, new Mask[]{new Mask(groupSize, numGroups)});
    }

    @Override
    synchronized public void afterTextChanged(Editable s) {
        if (!updating) { // prevent recursion
            String str = s.toString();
            updating = true; // recursion guard
            for (Mask mask : masks) {
                if (!mask.accepts(str)) continue;
                // After a character is typed at the end, a separator is appended at once if there
                // is room. The rebuild below keeps it only after a full group, e.g. with groups of
                // 4, "1 " goes back to "1", while "1234 " stays.
                if (appendOnInput && (s.length() + 1 < mask.maxLength)) {
                    s.append(separator);
                } else if (deleteIndex > 0) {
                    if (deletingBackward) {
                        if (deleteIndex - 1 < s.length()) {
                            s.delete(deleteIndex - 1, deleteIndex);
                        }
                    } else {
                        if (deleteIndex < s.length()) {
                            s.delete(deleteIndex, deleteIndex + 1);
                        }
                    }
                }
                if (s.length() > 0) {
                    boolean space = true;
                    int group = 0;
                    int letters = 0;
                    int len = s.length();
                    for (int i = 0; i < len; i++) {
                        if (s.charAt(i) == separator) {
                            // A separator is kept only right after a full, not yet separated
                            // group, and not as the last character of text that has reached
                            // maxLength. Stray or doubled separators are deleted in place.
                            if (!space && (letters % mask.groupSizes[group] == 0) && !((len >= mask.maxLength) && (i + 1 == len))) {
                                if (letters > 0) {
                                    group++;
                                }
                                if (group >= mask.groupSizes.length) {
                                    break;
                                }
                                letters = 0;
                            } else {
                                s.delete(i, i + 1);
                                len--;
                                i--;
                            }
                            space = true;
                        } else if (i >= mask.maxLength) {
                            s.delete(i, i + 1);
                            len--;
                            i--;
                        } else {
                            // A missing separator is inserted before the first character of each
                            // new group. E.g. with 4 groups of 4, pasting "12345678" becomes "1234
                            // 5678".
                            if (letters > 0 && (letters % mask.groupSizes[group]) == 0) {
                                s.insert(i, Character.toString(separator), 0, 1);
                                len++;
                                i++;
                                group++;
                                // Stops once all of the mask's groups are used.
                                if (group >= mask.groupSizes.length) {
                                    break;
                                }
                                letters = 0;
                            } else {
                                space = false;
                            }
                            letters++;
                        }
                    }
                }
                break;
            }
            updating = false;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (!updating) {
            int sStart = Selection.getSelectionStart(s);
            int sEnd = Selection.getSelectionEnd(s);
            // Deleting a single separator with a collapsed cursor is remembered, so
            // afterTextChanged can also remove a neighbouring character.
            if (count == 1 && after == 0 && (s.length() > 1) && s.charAt(start) == separator && sStart == sEnd) {
                deleteIndex = start;
                // cursor was right after the deleted separator
                deletingBackward = (sStart == start + 1);
                appendOnInput = false;
                if (deletingBackward && (start + 1 < s.length())) {
                    // separator inside the text: remove the following character instead
                    deletingBackward = false;
                }
            } else {
                // append a separator only when a single character is typed at the end
                // with no selection
                deleteIndex = -1;
                appendOnInput = after == 1 && start == s.length() && sStart == sEnd;
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public static class Mask {
        public final int[] groupSizes;
        public final int maxLength;

        public Mask(int[] groupSizes) {
            // maxLength counts every group's characters plus one separator between each pair, e.g.
            // {4, 6, 5} gives 15 + 2 = 17.
            int maxLength = groupSizes.length - 1;
            for (int groupSize : groupSizes) {
                maxLength += groupSize;
            }
            this.groupSizes = groupSizes;
            this.maxLength = maxLength;
        }

        public Mask(int groupSize, int numGroups) {
            this.groupSizes = new int[numGroups];
            // Gives the same total for equal groups, e.g. 4 groups of 4 give 16 + 3 = 19.
            this.maxLength = numGroups * groupSize + numGroups - 1;
            for (int i = 0; i < numGroups; i++) {
                this.groupSizes[i] = groupSize;
            }
        }

        /**
         * Always true here. A subclass can override it to choose a mask by the current text.
         */
        public boolean accepts(String text) {
            return true;
        }
    }
}
