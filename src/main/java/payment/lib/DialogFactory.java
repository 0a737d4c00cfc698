package payment.lib;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Makes the payment screens' dialogs and views. In a button array, slot 0 is the button with id
 * 4, slot 1 id 6 and slot 2 id 5; a null text leaves that button out.
 */
public interface DialogFactory {
    String FEATURE_FOOTER_TEXT = "DialogFactory.FEATURE_FOOTER_TEXT";
    String FEATURE_ALT_BUTTON_TEXT = "DialogFactory.FEATURE_ALT_BUTTON_TEXT";
    String FEATURE_REVERSE_BUTTON_ORDER = "DialogFactory.FEATURE_REVERSE_BUTTON_ORDER";

    /**
     * Implementations read features when a dialog is built, so a call affects later dialogs only.
     */
    void setFeature(String feature, String value);

    /** Whether dialogs carry their own cancel or back button. */
    boolean hasCancel();

    Dialog createProgressDialog(String message);

    /** The payment offer: title, icon, the offer text (id 8) and the buttons 4, 5, 6, 7 and 11. */
    Dialog createIconDialog(String title, Drawable icon, View.OnClickListener listener);

    /**
     * content sits above the row of slot buttons, and listener gets the clicks of every button.
     */
    Dialog createCustomDialog(String title, String[] buttons, View content, View.OnClickListener listener);

    /**
     * text is HTML. A null text shows an empty message.
     */
    Dialog createOptionsDialog(String text, String[] buttons, View.OnClickListener listener);

    Dialog createTextDialog(String text, DialogInterface.OnClickListener listener);

    /** A form with one input field (id 12) and the buttons positive 4, neutral 6 and cancel 5. */
    Dialog buildDialog(String title, String text, String prefill, String hint, int inputType,
            String positive, String neutral, String cancel, View.OnClickListener listener);

    /**
     * The html text is shown above the slot buttons.
     */
    Dialog buildFooter(String html, String[] buttons, View.OnClickListener listener);

    /**
     * Shows the message with a single OK button in slot 0, which has id 4.
     */
    Dialog buildError(String message, View.OnClickListener listener);

    /**
     * A dialog without a title bar, to be filled through show.
     */
    Dialog newDialog();

    /** Puts content into dialog; unless fixedSize, it scrolls. */
    void show(Dialog dialog, boolean fixedSize, View content);

    /**
     * large selects the bigger of the two title sizes.
     */
    TextView titleView(boolean large);

    TextView messageView();

    TextView createTextView();

    EditText inputField();

    Button primaryButton();

    Button cancelButton();

    Button forgotButton();

    Button linkButton();

    Button stateButton();

    /** A button showing text, with a smaller second line when detail is given. */
    Button choiceButton(String text, String detail);

    AutoCompleteTextView cityField();

    Spinner createSpinner();
}
