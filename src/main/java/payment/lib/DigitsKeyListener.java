package payment.lib;

import android.text.InputType;
import android.text.method.NumberKeyListener;

/** Lets digits and one separator character be typed. */
class DigitsKeyListener extends NumberKeyListener {
    private final char[] accepted;

    DigitsKeyListener(char separator) {
        // Only these eleven characters get through, whatever keyboard is shown.
        accepted = new char[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', separator};
    }

    @Override
    protected char[] getAcceptedChars() {
        return accepted;
    }

    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_PHONE;
    }
}
