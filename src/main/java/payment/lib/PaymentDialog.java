/*
 * Builds and drives a multi-screen card-payment dialog flow on Android. It picks which screen to
 * build from the view name and the integer state, and it can rebuild itself from a Bundle after
 * the host is recreated. createDialog chooses a builder, and each builder lays out views in a
 * RelativeLayout with fixed numeric ids and passes the layout to the DialogFactory; the click and
 * focus listeners are handed this object. onStateChanged updates the add-card form in place when
 * the "__state__" value changes, finding views by the same ids the builder assigned. saveState
 * writes every field and each action's bundle under indexed keys, and the Bundle constructor reads
 * back exactly that shape. Shown screens and the outcome of a pending action are logged as events
 * through Statistics, and validators check card number, expiry, CVV and pattern-based fields.
 */
package payment.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import mobilepayment.Statistics;
import mp.lib.model.Action;
import mp.lib.model.ActionFactory;
import mp.lib.model.CardStep;
import mp.lib.model.ServiceInfo;

/**
 * One instance holds one step of the flow and remembers the dialog it last built, so
 * onStateChanged can reach back into that dialog's views after it has been shown.
 */
public class PaymentDialog
extends ActionBuilder
{	private static final String[] viewModes = {"main", "login", "password_confirm", "password_forgot", "options", "card_confirm", "create_account", "footer_view"};
	/**
	 * Last label passed to trackView. It is saved and restored with the rest of the state, so a
	 * recreated dialog showing the same screen does not log the view a second time.
	 */
	private String displayedName = null;
	/**
	 * Label that onSuccess and onFailure map to a result event. It is cleared after one result, so
	 * a second callback logs nothing until it is set again.
	 */
	String pendingAction = null;
	/**
	 * Set by createDialog and read by onStateChanged; it stays null until the first build, and in
	 * that case onStateChanged returns early.
	 */
	Dialog dialog = null;
	/**
	 * Drawable resource for the payment screen icon; -1 means none was given, and
	 * createPaymentDialog then falls back to the "cart" drawable.
	 */
	private int iconRes = -1;
	/**
	 * Selects the screen in createDialog and onDialogShown: 0 means the screen is chosen by name,
	 * and 1 to 7 each map to one fixed builder. It also indexes viewModes when events are tracked.
	 */
	int state = 0;
	/**
	 * Label for the terms link in the footer. When it is null the link shows footerUrl itself; the
	 * link is only added when footerUrl is not null.
	 */
	private String footerText = null;
	String footerUrl = null;
	/**
	 * HTML body passed to factory.buildFooter for the state 7 screen.
	 */
	String footerHtml = null;

	/**
	 * Each listener is built once per instance and keeps a reference to this, so the same objects
	 * serve every dialog rebuilt by createDialog.
	 */
	protected OnClickListener helpListener = new HelpTermsClickListener(this);
	protected OnClickListener verifyListener = new CvvClickListener(this);
	protected OnClickListener paymentListener = new SubmitClickListener(this);
	protected OnClickListener accountListener = new CreateAccountClickListener(this);
	protected OnClickListener cardListener = new AddCardClickListener(this);

	/**
	 * View name used by state 0 to pick a screen ("select_existing_card", "setup_account",
	 * "add_credit_card" or "verify_cvv") and sent as the "view" field in tracked events.
	 */
	String name;
	/**
	 * Actions keyed by Action.getName(). It stays null when none were given or restored;
	 * createAddCardDialog and onStateChanged look up the "confirm" entry.
	 */
	private Map actions;
	/**
	 * Never null once either constructor returns. Keys read in this class include "__success__",
	 * "email", "last4digits", "cardType", "price_amount" and "price_currency".
	 */
	HashMap params;


	/**
	 * Restores an instance from a Bundle written by saveState. Missing keys fall back to null, to
	 * -1 for the icon and to 0 for the state.
	 */
	public PaymentDialog(Context context, ServiceInfo serviceInfo, Bundle data)
	{
		name = data.getString("com.fortumo.android.key.NAME");
		displayedName = data.getString("com.fortumo.android.key.DISPLAYED");
		pendingAction = data.getString("com.fortumo.android.key.PENDING");
		iconRes = data.getInt("com.fortumo.android.key.ICON", -1);
		state = data.getInt("com.fortumo.android.key.STATE", 0);
		actions = null;
		// A Bundle without PARAMS yields null here; that case is replaced with an empty map below,
		// so the rest of the class can read params without a null check.
		params = (HashMap)data.getSerializable("com.fortumo.android.key.PARAMS");
		footerText = data.getString("com.fortumo.android.key.FOOTER_TEXT");
		footerUrl = data.getString("com.fortumo.android.key.FOOTER_URL");
		footerHtml = data.getString("com.fortumo.android.key.FOOTER_HTML");
		if (params == null) params = new HashMap();
		// Actions were saved under consecutive keys ACTION_0 up to ACTION_(count-1). For example,
		// a count of 2 reads ACTION_0 and ACTION_1, and a missing count reads none.
		int cnt = data.getInt("com.fortumo.android.key.ACTION_COUNT", 0);
		for (int i = 0; i < cnt; i++)
		{
			Bundle actionData = data.getBundle("com.fortumo.android.key.ACTION_" + i);
			Action action = ActionFactory.createAction(context, serviceInfo, actionData);
			// An action that ActionFactory cannot rebuild is skipped with a log line, so fewer
			// actions than the saved count may come back.
			if (action == null)
			{
				Logger.debug.info("Trying to deserialize CCB builder action but it is null");
				continue;
			}
			// The map is created only when the first action is restored, so actions stays null
			// when nothing was restored, which getAction allows for.
			if (actions == null) actions = new HashMap();
			// Keys come from the action's own name, so two restored actions with the same name
			// leave only the later one.
			actions.put(action.getName(), action);
		}
	}

	/**
	 * Builds a fresh instance at state 0 with no icon and no displayed name, taking its footer
	 * values from the service info.
	 */
	public PaymentDialog(ServiceInfo serviceInfo, String name, Map params, Map actions)
	{
		this.name = name;
		// The caller's map is stored as given, not copied, so later changes to it by the caller
		// are visible through getAction and saveState.
		this.actions = actions;
		// params is copied entry by entry into a new HashMap because saveState stores it as a
		// Serializable and the Bundle constructor casts it back to HashMap. A null argument leaves
		// the map empty.
		this.params = new HashMap();
		footerText = serviceInfo.getFooterText();
		footerUrl = serviceInfo.getFooterUrl();
		footerHtml = serviceInfo.getFooterHtml();
		if (params != null)
		{
			Set set = params.entrySet();
			for (Map.Entry tuple : (Set<Map.Entry>)set)
			{
				this.params.put(tuple.getKey(), tuple.getValue());
			}
		}
	}

	//
	// Static methods
	//

	static boolean isAmexNumber(String number)
	{
		// True only for exactly 15 characters starting with "34" or "37". For example,
		// "341234567890123" passes, while a 16-character string or one starting with "35" does
		// not. The characters themselves are not checked to be digits.
		return (number != null && number.length() == 15
				&& (number.startsWith("34") || number.startsWith("37")));
	}

	/**
	 * Returns the SHA-1 digest of the UTF-8 bytes of str as uppercase hex: 20 digest bytes give 40
	 * characters. It returns null if either exception is caught, and str must not be null.
	 */
	static String sha1Hex(String str)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] strBytes = str.getBytes("UTF-8");
			StringBuilder sb = new StringBuilder();
			md.update(strBytes, 0, strBytes.length);
			byte[] sha1Hash = md.digest();
			int len = sha1Hash.length;
			for(int i=0; i < len; i++){
				// %02X on a Byte prints the byte as two unsigned hex digits, so a byte of -1
				// becomes "FF" and a byte of 10 becomes "0A".
				sb.append(String.format("%02X", sha1Hash[i]));
			}
			return sb.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	//
	// Public methods
	//

	@Override
	public void setIcon(int iconRes)
	{
		// Only stores the resource id. It affects a payment screen built after this call, not one
		// already shown.
		this.iconRes = iconRes;
	}

	final Action getAction(String name)
	{
		// Returns null when no actions exist or the name is absent. Callers still check the
		// returned type themselves, as the add-card code does with CardStep.
		return (actions != null ? (Action)actions.get(name) : null);
	}

	// Builds the dialog for the current view name and state.
	@Override
	public Dialog createDialog(Context context, DialogFactory factory)
	{
		// Cleared first so that an unmatched name or state cannot leave the previous dialog in the
		// field.
		dialog = null;
		// A "__success__" entry in params takes priority over state and name, and its value
		// becomes the message of the done screen.
		if (params != null && params.get("__success__") != null)
		{
			dialog = createPaymentDoneDialog(context, factory, (String)params.get("__success__"));
		}
		else if (state == 0)
		{
			// In state 0 only these four names build a screen; any other name leaves dialog null
			// and falls through to the error dialog below.
			if (name.equals("select_existing_card") || name.equals("setup_account"))
			{
				dialog = createPaymentDialog(context, factory);
			}
			else if (name.equals("add_credit_card"))
			{
				dialog = createAddCardDialog(context, factory);
			}
			else if (name.equals("verify_cvv"))
			{
				dialog = createVerifyCvvDialog(context, factory);
			}
		}
		else if (state == 1)
		{
			dialog = createLoginDialog(context, factory);
		}
		else if (state == 2)
		{
			dialog = createPasswordConfirmDialog(context, factory);
		}
		else if (state == 3)
		{
			dialog = createRecoverPasswordDialog(context, factory);
		}
		else if (state == 4)
		{
			dialog = createChangeOptionsDialog(context, factory);
		}
		else if (state == 5)
		{
			dialog = createSignInDialog(context, factory);
		}
		else if (state == 6)
		{
			dialog = createNewAccountDialog(context, factory);
		}
		else if (state == 7)
		{
			dialog = createFooterDialog(context, factory);
		}

		// The fallback error dialog means createDialog returns a dialog even for an unknown name
		// or state, as long as factory.buildError returns one.
		if (dialog == null)
		{
			Logger.debug.warn("CcbActionDialogBuilder.createDialog() : dialog's name '" + name + "'/" + Integer.toString(state) + " isn't found");
			dialog = factory.buildError("Unknown dialog: " + name + "/" + Integer.toString(state), new UnknownDialogListener(this));
		}
		// Every dialog returned here, including the error dialog, gets the same cancel listener,
		// and it replaces any cancel listener the builder set.
		if (dialog != null) dialog.setOnCancelListener(new DialogCancelListener(this));
		return dialog;
	}

	// Tracks the shown view and runs its hook.
	@Override
	public void onDialogShown(Context context, Dialog dialog, DialogFactory factory)
	{
		// Mirrors the branch order of createDialog, so the hook and label always match the screen
		// that was just built for the same name, state and params.
		if (params != null && params.get("__success__") != null)
		{
			trackView("Payment successful displayed");
			onPaymentDoneShown(context, dialog, factory);
		}
		else if (state == 0)
		{
			if (name.equals("select_existing_card") || name.equals("setup_account"))
			{
				trackView("Payment dialog displayed");
				onPaymentDialogShown(context, dialog, factory);
			}
			else if (name.equals("add_credit_card"))
			{
				trackView("Add card displayed");
				onAddCardShown(context, dialog, factory);
			}
			else if (name.equals("verify_cvv"))
			{
				trackView("Payment cvv displayed");
				onVerifyCvvShown(context, dialog, factory);
			}
		}
		else if (state == 1)
		{
			// States 1, 2 and 5 share one label. Because trackView skips a label equal to
			// displayedName, moving from state 1 to 2 logs nothing new.
			trackView("Login view displayed");
			onLoginShown(context, dialog, factory);
		}
		else if (state == 2)
		{
			trackView("Login view displayed");
			onPasswordConfirmShown(context, dialog, factory);
		}
		else if (state == 3)
		{
			trackView("Forgot view displayed");
			onForgotShown(context, dialog, factory);
		}
		else if (state == 4)
		{
			// States 4 and 7 call their hooks without trackView, so showing them does not change
			// displayedName.
			onLoginFormShown(context, dialog, factory);
		}
		else if (state == 5)
		{
			trackView("Login view displayed");
			onSignInShown(context, dialog, factory);
		}
		else if (state == 6)
		{
			trackView("Create new Account displayed");
			onNewAccountShown(context, dialog, factory);
		}
		else if (state == 7)
		{
			onFooterShown(context, dialog, factory);
		}
	}

	@Override
	public Map getParams()
	{
		// Returns the live map rather than a copy, so changes made by the caller are seen by the
		// builders and by saveState.
		return params;
	}

	@Override
	public void onStateChanged(String key, String value)
	{
		// The superclass runs first for every key; only the "__state__" key goes on to update the
		// dialog in place.
		super.onStateChanged(key, value);
		if (key == null || !key.equals("__state__")) return;
		Dialog dlg = dialog;
		if (dlg == null) return;
		// These ids are the ones createAddCardDialog gives the state button (1005), the city field
		// (1006), the zip field (1007) and the address field (1008). Views missing from the
		// current dialog are found as null and skipped.
		Button stateButton = (Button)dlg.findViewById(1005);
		AutoCompleteTextView cityField = (AutoCompleteTextView)dlg.findViewById(1006);
		// The confirm action decides which of the zip, city and address fields may be shown;
		// without it none of their visibilities change below.
		Action action = getAction("confirm");
		// As in createAddCardDialog, a confirm action of any other type counts as absent.
		if (!(action instanceof CardStep)) action = null;
		// An empty state is shown as "N/A", matching the label createAddCardDialog uses for an
		// empty saved state.
		if (stateButton != null) stateButton.setText(value.length() == 0 ? "N/A" : value);
		if (cityField != null)
		{
			// A non-empty state picks a city list for the dropdown. When no list is found the
			// adapter is set to null, which clears suggestions left by an earlier state.
			CityCatalog catalog = (value != null && value.length() > 0 ? CityCatalog.find(value) : null);
			cityField.setAdapter( catalog != null && catalog.cities != null ? new ArrayAdapter(dialog.getContext(), android.R.layout.simple_dropdown_item_1line, catalog.cities) : null );
		}
		EditText zipField = (EditText)dlg.findViewById(1007);
		if (zipField != null && action != null)
		{
			CardStep card = (CardStep)action;
			if (card.getParam("card_holder_zip") != null || card.getParam("card_holder_zip_numeric") != null)
			{
				// The zip field uses INVISIBLE rather than GONE, so it keeps its half of the row
				// it shares with the state button.
				zipField.setVisibility(TextUtils.isEmpty(value) ? View.INVISIBLE : View.VISIBLE);
			}
		}
		// Finds the same view as cityField through the same id, this time through its EditText
		// type.
		EditText cityText = (EditText)dlg.findViewById(1006);
		if (cityText != null && action != null && ((CardStep)action).getParam("card_holder_city") != null)
		{
			// City and address are removed from layout with GONE while no state is set; views
			// anchored below them move up.
			cityText.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
		}
		EditText addressField = (EditText)dlg.findViewById(1008);
		if (addressField != null && action != null && ((CardStep)action).getParam("card_holder_address") != null)
		{
			addressField.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public Bundle saveState()
	{
		// Counts the actions written, so ACTION_COUNT matches the number of ACTION_ keys even when
		// the map is empty.
		int idx = 0;
		Bundle data = new Bundle();
		data.putString("com.fortumo.android.key.ATYPE", "CCB");
		data.putString("com.fortumo.android.key.NAME", name);
		data.putString("com.fortumo.android.key.DISPLAYED", displayedName);
		data.putString("com.fortumo.android.key.PENDING", pendingAction);
		data.putInt("com.fortumo.android.key.STATE", state);
		data.putInt("com.fortumo.android.key.ICON", iconRes);
		data.putString("com.fortumo.android.key.FOOTER_TEXT", footerText);
		data.putString("com.fortumo.android.key.FOOTER_URL", footerUrl);
		data.putString("com.fortumo.android.key.FOOTER_HTML", footerHtml);
		// Stored as a Serializable, which the Bundle constructor casts back to HashMap.
		if (params != null) data.putSerializable("com.fortumo.android.key.PARAMS", params);
		if (actions != null)
		{
			Set actionsSet = actions.entrySet();
			// Indexes follow the map's iteration order, which can differ from one save to the
			// next; only the set of bundles and their contiguous numbering matter to the Bundle
			// constructor.
			for (Map.Entry tuple : (Set<Map.Entry>)actionsSet)
			{
				Action action = (Action)tuple.getValue();
				Bundle actionData = action.getBundle();
				data.putBundle("com.fortumo.android.key.ACTION_" + idx, actionData);
				idx++;
			}
		}
		// Written even when there are no actions, so a restore reads 0 and skips the loop.
		data.putInt("com.fortumo.android.key.ACTION_COUNT", idx);
		return data;
	}

	//
	// Dialog creators
	//

	private Dialog createVerifyCvvDialog(Context context, DialogFactory factory)
	{
		// Single-field screen with a numeric input. The cancel label is passed only when
		// factory.hasCancel() is true and null otherwise.
		Dialog dlg = factory.buildDialog(Localizer.getString(context, "cc_verify_ccv_title"), null, null, Localizer.getString(context, "cc_verify_ccv"), InputType.TYPE_CLASS_NUMBER, Localizer.getString(context, "cc_verify_ccv_confirm_action"), null, (factory.hasCancel() ? Localizer.getString(context, "cancel") : null), verifyListener);
		return dlg;
	}
	
	/**
	 * Only the first of the three button labels is set; the CancelClickListener handles clicks on
	 * it.
	 */
	private Dialog createFooterDialog(Context context, DialogFactory factory)
	{
		OnClickListener listener = new CancelClickListener(this);
		String[] buttons = new String[] {Localizer.getString(context, "back"), null, null};
		return factory.buildFooter(footerHtml, buttons, listener);
	}
	
	
	/**
	 * Done screen: the title (id 1000), the message (id 1) and the finish button (id 4) are
	 * stacked by BELOW rules, so each id must be set before the next view refers to it.
	 */
	private Dialog createPaymentDoneDialog(Context context, DialogFactory factory, String message)
	{
		OnClickListener finishListener = new FinishClickListener(this);
		Dialog dialog = factory.newDialog();
		RelativeLayout layout = new RelativeLayout(context);
		{
			LinearLayout.LayoutParams sizeAll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			sizeAll.setMargins(Localizer.dpToPx(context, 12),  Localizer.dpToPx(context, 12),  Localizer.dpToPx(context, 12), Localizer.dpToPx(context, 10));
			layout.setLayoutParams(sizeAll);
		}
		TextView titleText = factory.titleView(true);
		{
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, Localizer.dpToPx(context, 15), 0, 0);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			titleText.setLayoutParams(layoutParams);
			titleText.setId(1000);
			titleText.setText(Localizer.getString(context, "cc_pay_done_title"));
			titleText.setGravity(Gravity.CENTER_HORIZONTAL);
		}
		layout.addView(titleText);
		TextView messageText = factory.messageView();
		{
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, Localizer.dpToPx(context, 15), 0, 0);
			layoutParams.addRule(RelativeLayout.BELOW, titleText.getId());
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			messageText.setLayoutParams(layoutParams);
			// Id 1 is the anchor for the finish button below it.
			messageText.setId(1);
			messageText.setText(message);
			messageText.setGravity(Gravity.CENTER_HORIZONTAL);
		}
		layout.addView(messageText);
		Button finishButton = factory.primaryButton();
		{
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(Localizer.dpToPx(context, 70), RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, Localizer.dpToPx(context, 20), 0, 0);
			layoutParams.addRule(RelativeLayout.BELOW, messageText.getId());
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			finishButton.setLayoutParams(layoutParams);
			finishButton.setOnClickListener(finishListener);
			finishButton.setId(4);
			finishButton.setText(Localizer.getString(context, "cc_pay_done_action"));
		}
		layout.addView(finishButton);
		// The footer is anchored below the finish button through its id 4.
		addFooter(context, factory, layout, finishButton.getId(), true);
		// The layout is shown through the factory here, before createDialog returns the dialog.
		factory.show(dialog, false, layout);
		return dialog;
	}

	private Dialog createPasswordConfirmDialog(Context context, DialogFactory factory)
	{
		// Same fields as createSignInDialog, with the saved email as the second argument; only the
		// click listener differs.
		OnClickListener listener = new ConfirmNewCardClickListener(this);
		Dialog dlg = factory.buildDialog(Localizer.getString(context, "cc_password_confirm_title"), (params != null ? (String)params.get("email") : null), null, Localizer.getString(context, "cc_password"), InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT, Localizer.getString(context, "cc_password_confirm_action"), Localizer.getString(context, "cc_password_forgot"), (factory.hasCancel() ? Localizer.getString(context, "cancel") : null), listener);
		return dlg;
	}

	private Dialog createSignInDialog(Context context, DialogFactory factory)
	{
		// Same layout and arguments as createPasswordConfirmDialog; the
		// ConfirmPasswordClickListener is the only difference.
		OnClickListener listener = new ConfirmPasswordClickListener(this);
		Dialog dlg = factory.buildDialog(Localizer.getString(context, "cc_password_confirm_title"), (params != null ? (String)params.get("email") : null), null, Localizer.getString(context, "cc_password"), InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT, Localizer.getString(context, "cc_password_confirm_action"), Localizer.getString(context, "cc_password_forgot"), (factory.hasCancel() ? Localizer.getString(context, "cancel") : null), listener);
		return dlg;
	}

	private Dialog createRecoverPasswordDialog(Context context, DialogFactory factory)
	{
		OnClickListener listener = new RecoverPasswordClickListener(this);
		// Unlike the two password screens, the saved email is passed as the third argument here,
		// and there is no second button label.
		Dialog dlg = factory.buildDialog(Localizer.getString(context, "cc_password_recover_title"), null, (params != null ? (String)params.get("email") : null), Localizer.getString(context, "cc_email"), InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT, Localizer.getString(context, "cc_password_recover_action"), null, (factory.hasCancel() ? Localizer.getString(context, "cancel") : null), listener);
		return dlg;
	}

	private Dialog createChangeOptionsDialog(Context context, DialogFactory factory)
	{
		// List positions 0, 1 and 2 follow this order: change card, change account, create
		// account.
		String[] items = new String[] {
			Localizer.getString(context, "cc_option_change_card"),
			Localizer.getString(context, "cc_option_change_account"),
			Localizer.getString(context, "cc_option_create_account")
		};
		// One null subtitle per item, so both arrays have the same length for OptionAdapter.
		String[] subtitles = new String[] {null, null, null};
		OptionAdapter adapter = new OptionAdapter(context, items, subtitles);
		// A checked item of -1 means no row starts selected.
		Dialog dlg = new AlertDialog.Builder(context)
			.setSingleChoiceItems(adapter, -1, new OptionsChoiceListener(this))
			.setOnCancelListener(new OptionsCancelListener(this))
			.create();
		// The no-title feature has to be requested before the dialog is shown, which is why it is
		// set right after create() and before the dialog is returned.
		dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dlg;
	}

	private Dialog createLoginDialog(Context context, DialogFactory factory)
	{
		// One listener serves the accept, cancel and forgot buttons; the ids 4, 5 and 6 are what
		// set them apart.
		OnClickListener loginListener = new LoginAccountClickListener(this);
		Dialog dialog = factory.newDialog();
		RelativeLayout layout = new RelativeLayout(context);
		{
			LinearLayout.LayoutParams sizeAll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			sizeAll.setMargins(Localizer.dpToPx(context, 12),  Localizer.dpToPx(context, 12),  Localizer.dpToPx(context, 12), Localizer.dpToPx(context, 10));
			layout.setLayoutParams(sizeAll);
		}
		TextView titleText = factory.titleView(false);
		{
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, Localizer.dpToPx(context, 4), 0, 0);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			titleText.setLayoutParams(layoutParams);
			titleText.setId(1000);
			titleText.setText(Localizer.getString(context, "cc_login_title"));
		}
		layout.addView(titleText);
		// Email (id 1010) and password (id 1011) are single-line inputs; the password variation
		// masks what is typed.
		EditText emailEdit = factory.inputField();
		{
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, Localizer.dpToPx(context, 10), 0, 0);
			layoutParams.addRule(RelativeLayout.BELOW, titleText.getId());
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			emailEdit.setHint(Localizer.getString(context, "cc_email"));
			emailEdit.setId(1010);
			emailEdit.setLayoutParams(layoutParams);
			emailEdit.setSingleLine(true);
			emailEdit.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
		}
		layout.addView(emailEdit);
		EditText passwordEdit = factory.inputField();
		{
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, Localizer.dpToPx(context, 10), 0, 0);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams.addRule(RelativeLayout.BELOW, emailEdit.getId());
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			passwordEdit.setHint(Localizer.getString(context, "cc_password"));
			passwordEdit.setId(1011);
			passwordEdit.setLayoutParams(layoutParams);
			passwordEdit.setSingleLine(true);
			passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		}
		layout.addView(passwordEdit);
		Button acceptButton = factory.primaryButton();
		{
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, Localizer.dpToPx(context, 20), 0, 0);
			layoutParams.addRule(RelativeLayout.BELOW, passwordEdit.getId());
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			acceptButton.setLayoutParams(layoutParams);
			acceptButton.setOnClickListener(loginListener);
			acceptButton.setId(4);
			acceptButton.setText(Localizer.getString(context, "confirm"));
		}
		layout.addView(acceptButton);
		// The cancel button is added only when the factory supports cancelling, and it sits to the
		// left of the accept button on the same row.
		if (factory.hasCancel())
		{
			Button cancelButton = factory.cancelButton();
			{
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(0, Localizer.dpToPx(context, 20), Localizer.dpToPx(context, 10), 0);
				layoutParams.addRule(RelativeLayout.LEFT_OF, acceptButton.getId());
				layoutParams.addRule(RelativeLayout.BELOW, passwordEdit.getId());
				cancelButton.setLayoutParams(layoutParams);
				cancelButton.setOnClickListener(loginListener);
				cancelButton.setId(5);
				cancelButton.setText(Localizer.getString(context, "cancel"));
			}
			layout.addView(cancelButton);
		}
		// The forgot button sits at the left edge on the baseline of the accept button, so it
		// shares that row.
		Button forgotButton = factory.forgotButton();
		{
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, Localizer.dpToPx(context, 12), 0, 0);
			layoutParams.addRule(RelativeLayout.ALIGN_BASELINE, acceptButton.getId());
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			forgotButton.setLayoutParams(layoutParams);
			forgotButton.setText(Localizer.getString(context, "cc_password_forgot"));
			forgotButton.setId(6);
			forgotButton.setOnClickListener(loginListener);
		}
		layout.addView(forgotButton);

		// The footer is anchored below the accept button's id.
		addFooter(context, factory, layout, acceptButton.getId(), true);

		factory.show(dialog, false, layout);
		return dialog;
	}

	private Dialog createPaymentDialog(Context context, DialogFactory factory)
	{
		// Each value is null when absent from params; a null last4digits is turned into "" below.
		String cardLast4 = (params != null ? (String)params.get("last4digits") : null);
		String cardType = (params != null ? (String)params.get("cardType") : null);
		String priceAmount = (params != null ? (String)params.get("price_amount") : null);
		String priceCurrency = (params != null ? (String)params.get("price_currency") : null);
		Dialog dialog = factory.newDialog();
		RelativeLayout layout = new RelativeLayout(context);
		{
			LinearLayout.LayoutParams sizeAll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			sizeAll.setMargins(Localizer.dpToPx(context, 12),  Localizer.dpToPx(context, 12),  Localizer.dpToPx(context, 12), Localizer.dpToPx(context, 10));
			layout.setLayoutParams(sizeAll);
		}
		// Making last4 non-null lets TextUtils.isEmpty decide between a saved card and a new one.
		if (cardLast4 == null) cardLast4 = "";
		Button linkButton = factory.linkButton();
		{
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.bottomMargin = Localizer.dpToPx(context, 10);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			linkButton.setLayoutParams(layoutParams);
			linkButton.setId(7);
			// The link button is hidden but still added with id 7, because the icon below is
			// placed with a BELOW rule that refers to it.
			linkButton.setVisibility(View.GONE);
			linkButton.setOnClickListener(paymentListener);
		}
		layout.addView(linkButton);
		ImageView iconImage = new ImageView(context);
		{
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.BELOW, linkButton.getId());
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			iconImage.setId(10);
			layoutParams.setMargins(0, Localizer.dpToPx(context, 2), Localizer.dpToPx(context, 12), 0);
			iconImage.setLayoutParams(layoutParams);
			// iconRes of -1 falls back to the "cart" drawable; any other value is loaded from the
			// app's resources.
			Drawable drawable = (iconRes != -1 ? context.getResources().getDrawable(iconRes) : Localizer.getDrawable(context, "cart"));
			iconImage.setImageDrawable(drawable);
		}
		layout.addView(iconImage);
		TextView textView = factory.titleView(true);
		{
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_TOP, iconImage.getId());
			layoutParams.addRule(RelativeLayout.RIGHT_OF, iconImage.getId());
			layoutParams.setMargins(0, 0, 0, 0);
			textView.setLayoutParams(layoutParams);
			textView.setId(8);
			// Both parts must be present: "9.99" with "EUR" gives "9.99 EUR", and if either is
			// null the title gets "-".
			String priceText = ((priceAmount != null && priceCurrency != null) ? priceAmount + " " + priceCurrency : "-");
			textView.setText(Localizer.getString(context, "cc_pay_title", priceText));
		}
		layout.addView(textView);
		String payText;
		String changeText;
		// With no saved card there is no change text and no click listener on the pay button, so
		// tapping it does nothing.
		if (TextUtils.isEmpty(cardLast4))
		{
			changeText = null;
			payText = Localizer.getString(context, "cc_pay_new");
		}
		else
		{
			// With a card type the detail string gets both last4 and type; otherwise only last4 is
			// used.
			payText = (cardType != null ? Localizer.getString(context, "cc_pay_detail", cardLast4, cardType) : Localizer.getString(context, "cc_pay", cardLast4));
			changeText = Localizer.getString(context, "cc_pay_change");
		}
		Button payButton = factory.choiceButton(payText, changeText);
		{
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.BELOW, textView.getId());
			layoutParams.addRule(RelativeLayout.ALIGN_LEFT, textView.getId());
			payButton.setLayoutParams(layoutParams);
			payButton.setId(6);
			if (!TextUtils.isEmpty(cardLast4)) payButton.setOnClickListener(paymentListener);
		}
		layout.addView(payButton);
		// With cancel, the two buttons share a row with accept to the right of cancel; without it,
		// accept is left-aligned with the title.
		if (factory.hasCancel())
		{
			Button cancelButton = factory.cancelButton();
			{
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(0, Localizer.dpToPx(context, 10), 0, 0);
				layoutParams.addRule(RelativeLayout.ALIGN_LEFT, textView.getId());
				layoutParams.addRule(RelativeLayout.BELOW, payButton.getId());
				cancelButton.setLayoutParams(layoutParams);
				cancelButton.setOnClickListener(paymentListener);
				cancelButton.setId(5);
				cancelButton.setText(Localizer.getString(context, "cancel"));
			}
			layout.addView(cancelButton);
			Button acceptButton = factory.primaryButton();
			{
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(Localizer.dpToPx(context, 10), Localizer.dpToPx(context, 10), 0, 0);
				layoutParams.addRule(RelativeLayout.BELOW, payButton.getId());
				layoutParams.addRule(RelativeLayout.RIGHT_OF, cancelButton.getId());
				acceptButton.setLayoutParams(layoutParams);
				acceptButton.setOnClickListener(paymentListener);
				acceptButton.setId(4);
				acceptButton.setText(Localizer.getString(context, "accept_and_buy"));
			}
			layout.addView(acceptButton);
		}
		else
		{
			Button acceptButton = factory.primaryButton();
			{
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(0, Localizer.dpToPx(context, 10), 0, 0);
				layoutParams.addRule(RelativeLayout.BELOW, payButton.getId());
				layoutParams.addRule(RelativeLayout.ALIGN_LEFT, textView.getId());
				acceptButton.setLayoutParams(layoutParams);
				acceptButton.setOnClickListener(paymentListener);
				acceptButton.setId(4);
				acceptButton.setText(Localizer.getString(context, "accept_and_buy"));
			}
			layout.addView(acceptButton);
		}
		// The literal 4 is the accept button's id, set in both branches above, so the footer goes
		// below it either way.
		addFooter(context, factory, layout, 4, true);
		factory.show(dialog, true, layout);
		return dialog;
	}

	private Dialog createNewAccountDialog(Context context, DialogFactory factory)
	{
		Dialog dialog = factory.newDialog();
		RelativeLayout layout = new RelativeLayout(context);
		{
			LinearLayout.LayoutParams sizeAll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			sizeAll.setMargins(Localizer.dpToPx(context, 12),  Localizer.dpToPx(context, 12),  Localizer.dpToPx(context, 12), Localizer.dpToPx(context, 10));
			layout.setLayoutParams(sizeAll);
		}
		TextView titleText = factory.titleView(false);
		{
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, Localizer.dpToPx(context, 4), 0, 0);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			titleText.setLayoutParams(layoutParams);
			titleText.setId(1000);
			titleText.setText(Localizer.getString(context, "cc_new_account_title"));
		}
		layout.addView(titleText);
		EditText emailEdit = factory.inputField();
		{
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, Localizer.dpToPx(context, 10), 0, 0);
			layoutParams.addRule(RelativeLayout.BELOW, titleText.getId());
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			emailEdit.setHint(Localizer.getString(context, "cc_email"));
			emailEdit.setId(1010);
			emailEdit.setLayoutParams(layoutParams);
			emailEdit.setSingleLine(true);
			emailEdit.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
		}
		layout.addView(emailEdit);
		// On large screens the two password fields sit side by side around a center divider.
		Resources res = context.getResources();
		boolean vertical = ((res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_LARGE);
		if (!vertical)
		{
			ImageView divider = new ImageView(context);
			{
				// A 1x1 view centered under the email field; its id 99 is the anchor the password
				// fields use for LEFT_OF and RIGHT_OF.
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(1, 1);
				layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				layoutParams.addRule(RelativeLayout.BELOW, emailEdit.getId());
				divider.setId(99);
				divider.setImageDrawable(new ColorDrawable(0xff4d4d4d));
				divider.setLayoutParams(layoutParams);
			}
			layout.addView(divider);
		}
		EditText passwordEdit = factory.inputField();
		{
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, Localizer.dpToPx(context, 10), 0, 0);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			if (vertical)
			{
				layoutParams.addRule(RelativeLayout.BELOW, emailEdit.getId());
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}
			else
			{
				// In the side-by-side layout the password field fills the space from the left edge
				// up to the divider.
				layoutParams.addRule(RelativeLayout.BELOW, 99);
				layoutParams.addRule(RelativeLayout.LEFT_OF, 99);
			}
			passwordEdit.setHint(Localizer.getString(context, "cc_password"));
			passwordEdit.setId(1011);
			passwordEdit.setLayoutParams(layoutParams);
			passwordEdit.setSingleLine(true);
			passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		}
		layout.addView(passwordEdit);
		EditText repeatPasswordEdit = factory.inputField();
		{
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, Localizer.dpToPx(context, 10), 0, 0);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			if (vertical)
			{
				layoutParams.addRule(RelativeLayout.BELOW, passwordEdit.getId());
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			}
			else
			{
				// The repeat field fills the space from the divider to the right edge, so the two
				// password fields split the row.
				layoutParams.addRule(RelativeLayout.BELOW, 99);
				layoutParams.addRule(RelativeLayout.RIGHT_OF, 99);
			}
			repeatPasswordEdit.setHint(Localizer.getString(context, "cc_password_repeat"));
			repeatPasswordEdit.setId(1012);
			repeatPasswordEdit.setLayoutParams(layoutParams);
			repeatPasswordEdit.setSingleLine(true);
			repeatPasswordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		}
		layout.addView(repeatPasswordEdit);
		TextView messageText = factory.messageView();
		{
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, Localizer.dpToPx(context, 10), 0, 0);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutParams.addRule(RelativeLayout.BELOW, repeatPasswordEdit.getId());
			messageText.setLayoutParams(layoutParams);
			messageText.setId(1);
			messageText.setText(Localizer.getString(context, "cc_new_account_hint"));
		}
		layout.addView(messageText);
		// Accept (id 4), cancel (id 5) and login (id 6) all use accountListener, which is handed
		// the clicked view.
		Button acceptButton = factory.primaryButton();
		{
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, Localizer.dpToPx(context, 20), 0, 0);
			layoutParams.addRule(RelativeLayout.BELOW, messageText.getId());
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			acceptButton.setLayoutParams(layoutParams);
			acceptButton.setOnClickListener(accountListener);
			acceptButton.setId(4);
			acceptButton.setText(Localizer.getString(context, "confirm"));
		}
		layout.addView(acceptButton);
		if (factory.hasCancel())
		{
			Button cancelButton = factory.cancelButton();
			{
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(0, Localizer.dpToPx(context, 20), Localizer.dpToPx(context, 10), 0);
				layoutParams.addRule(RelativeLayout.LEFT_OF, acceptButton.getId());
				layoutParams.addRule(RelativeLayout.BELOW, messageText.getId());
				cancelButton.setLayoutParams(layoutParams);
				cancelButton.setOnClickListener(accountListener);
				cancelButton.setId(5);
				cancelButton.setText(Localizer.getString(context, "cancel"));
			}
			layout.addView(cancelButton);
		}
		Button loginButton = factory.forgotButton();
		{
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, Localizer.dpToPx(context, 12), 0, 0);
			layoutParams.addRule(RelativeLayout.ALIGN_BASELINE, acceptButton.getId());
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			loginButton.setLayoutParams(layoutParams);
			loginButton.setText(Localizer.getString(context, "cc_login"));
			loginButton.setId(6);
			loginButton.setOnClickListener(accountListener);
		}
		layout.addView(loginButton);

		// The footer is anchored below the accept button.
		addFooter(context, factory, layout, acceptButton.getId(), true);

		factory.show(dialog, false, layout);
		return dialog;
	}

	private Dialog createAddCardDialog(Context context, DialogFactory factory)
	{
		Dialog dialog = factory.newDialog();
		RelativeLayout layout = new RelativeLayout(context);
		{
			LinearLayout.LayoutParams sizeAll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			sizeAll.setMargins(Localizer.dpToPx(context, 12),  Localizer.dpToPx(context, 12),  Localizer.dpToPx(context, 12), Localizer.dpToPx(context, 10));
			layout.setLayoutParams(sizeAll);
		}
		// A "confirm" entry that is missing or not a CardStep becomes null, and then every card
		// field stays visible; otherwise a field is hidden when the matching param is absent.
		Action confirmAction = getAction("confirm");
		if (!(confirmAction instanceof CardStep)) confirmAction = null;
		TextView titleText = factory.titleView(false);
		{
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, Localizer.dpToPx(context, 4), 0, 0);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			titleText.setLayoutParams(layoutParams);
			titleText.setId(1000);
			titleText.setText(Localizer.getString(context, "cc_card_title"));
		}
		layout.addView(titleText);
		EditText cardName = factory.inputField();
		{
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, Localizer.dpToPx(context, 10), 0, 0);
			layoutParams.addRule(RelativeLayout.BELOW, titleText.getId());
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			cardName.setHint(Localizer.getString(context, "cc_card_name"));
			cardName.setId(1001);
			cardName.setLayoutParams(layoutParams);
			cardName.setSingleLine(true);
			cardName.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
			// The name field is hidden only when a confirm action exists and does not ask for
			// "card_holder_name".
			if (confirmAction != null && ((CardStep)confirmAction).getParam("card_holder_name") == null) cardName.setVisibility(View.GONE);
		}
		layout.addView(cardName);
		EditText cardNumber = factory.inputField();
		{
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, Localizer.dpToPx(context, 10), 0, 0);
			layoutParams.addRule(RelativeLayout.BELOW, cardName.getId());
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			cardNumber.setHint(Localizer.getString(context, "cc_card_number"));
			cardNumber.setId(1002);
			cardNumber.setLayoutParams(layoutParams);
			cardNumber.setSingleLine(true);
			// The formatter inserts spaces as the number is typed, and DigitsKeyListener is given
			// a space as well so those inserted separators are accepted.
			cardNumber.addTextChangedListener(new SeparatorFormatWatcher(' ', new SeparatorFormatWatcher.Mask[] {
				new CardGroupRule(this, new int[] {4, 6, 5}),
				new SeparatorFormatWatcher.Mask(4, 4)
			}));
			cardNumber.addTextChangedListener(new CardNumberWatcher(this, cardNumber, 19));
			cardNumber.setKeyListener(new DigitsKeyListener(' '));
			cardNumber.setOnFocusChangeListener(new CardNumberFocusListener(this));
			// Hidden only when a confirm action exists and lacks "card_number"; validateCardNumber
			// still returns true for a null view.
			if (confirmAction != null && ((CardStep)confirmAction).getParam("card_number") == null) cardNumber.setVisibility(View.GONE);
		}
		layout.addView(cardNumber);
		EditText cardExpiration = factory.inputField();
		{
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, Localizer.dpToPx(context, 10), 0, 0);
			layoutParams.addRule(RelativeLayout.BELOW, cardNumber.getId());
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			cardExpiration.setHint(Localizer.getString(context, "cc_card_expires"));
			cardExpiration.setId(1003);
			cardExpiration.setLayoutParams(layoutParams);
			cardExpiration.setSingleLine(true);
			// validateExpiry splits this text on a single "/" into a month and a two-digit year,
			// and the formatter and key listener here supply that slash.
			cardExpiration.addTextChangedListener(new SeparatorFormatWatcher('/', 2, 2));
			cardExpiration.addTextChangedListener(new AutoFocusTextWatcher(cardExpiration, 5));
			cardExpiration.setKeyListener(new DigitsKeyListener('/'));
			// Expiry is checked when the field loses focus.
			cardExpiration.setOnFocusChangeListener(new ExpirationFocusListener(this, confirmAction, "card_expiration_date"));
			if (confirmAction != null && ((CardStep)confirmAction).getParam("card_expiration_date") == null) cardExpiration.setVisibility(View.GONE);
		}
		layout.addView(cardExpiration);
		EditText cvv = factory.inputField();
		{
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, Localizer.dpToPx(context, 10), 0, 0);
			layoutParams.addRule(RelativeLayout.BELOW, cardExpiration.getId());
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			cvv.setHint(Localizer.getString(context, "cc_card_cvv"));
			cvv.setId(1004);
			// Hidden only when a confirm action exists and lacks "card_cvv"; validateCvv accepts 3
			// or 4 characters.
			if (confirmAction != null && ((CardStep)confirmAction).getParam("card_cvv") == null) cvv.setVisibility(View.GONE);
			cvv.setLayoutParams(layoutParams);
			cvv.setSingleLine(true);
			cvv.setInputType(InputType.TYPE_CLASS_NUMBER);
			cvv.addTextChangedListener(new AutoFocusTextWatcher(cvv, 4));
			cvv.setOnFocusChangeListener(new CvvFocusListener(this));
		}
		layout.addView(cvv);
		LinearLayout stateZipLayout = new LinearLayout(context);
		{
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, Localizer.dpToPx(context, 10), 0, 0);
			layoutParams.addRule(RelativeLayout.BELOW, cvv.getId());
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			stateZipLayout.setLayoutParams(layoutParams);
			// The city field is placed BELOW this id, so the row needs an id even though it has no
			// other role.
			stateZipLayout.setId(4323);
		}
		Button stateButton = factory.stateButton();
		EditText zip = null;
		// "__state__" is read through the superclass, so a state chosen earlier is shown again
		// when the dialog is rebuilt.
		String state = getParam("__state__");
		{
			stateButton.setOnClickListener(cardListener);
			stateButton.setId(1005);
			// A null state shows the localized prompt, an empty state shows "N/A", and any other
			// value is shown as is.
			stateButton.setText(state == null ? Localizer.getString(context, "cc_card_state") : (state.length() > 0 ? state : "N/A"));
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
			stateButton.setLayoutParams(layoutParams);
			stateZipLayout.addView(stateButton);
			// Setting the local to null when the state is not requested stops the zip, city and
			// address checks below from hiding fields because the state is empty.
			if (confirmAction != null && ((CardStep)confirmAction).getParam("card_holder_state") == null)
			{
				stateButton.setVisibility(View.GONE);
				stateButton = null;
			}
		}
		zip = factory.inputField();
		{
			zip.setHint(Localizer.getString(context, "cc_card_zip"));
			zip.setId(1007);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f);
			zip.setLayoutParams(layoutParams);
			zip.setSingleLine(true);
			// The validator takes the pattern of the first of these two params present on the
			// action, so "card_holder_zip" wins when both exist.
			zip.setOnFocusChangeListener(new FieldValidator(confirmAction, new String[] {"card_holder_zip", "card_holder_zip_numeric"}));
			// GONE when neither zip param is requested; INVISIBLE when the state button is in use
			// and no state is chosen yet, which keeps the row's layout stable until onStateChanged
			// shows the field.
			if (confirmAction != null && ((CardStep)confirmAction).getParam("card_holder_zip") == null && ((CardStep)confirmAction).getParam("card_holder_zip_numeric") == null) zip.setVisibility(View.GONE);
			else if (stateButton != null && TextUtils.isEmpty(state)) zip.setVisibility(View.INVISIBLE);
		}
		// The numeric-zip param switches the keyboard to numbers, whether or not the plain zip
		// param is also present.
		if (confirmAction != null) if (((CardStep)confirmAction).getParam("card_holder_zip_numeric") != null) zip.setInputType(InputType.TYPE_CLASS_NUMBER);
		stateZipLayout.addView(zip);
		layout.addView(stateZipLayout);
		AutoCompleteTextView city = factory.cityField();
		{
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, Localizer.dpToPx(context, 10), 0, 0);
			layoutParams.addRule(RelativeLayout.BELOW, stateZipLayout.getId());
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			city.setHint(Localizer.getString(context, "cc_card_city"));
			city.setId(1006);
			city.setLayoutParams(layoutParams);
			city.setSingleLine(true);
			city.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			// IME NEXT moves focus on to the address field when it is requested; otherwise DONE
			// closes input at the city.
			if (confirmAction != null && ((CardStep)confirmAction).getParam("card_holder_address") != null) city.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			else city.setImeOptions(EditorInfo.IME_ACTION_DONE);
			// Set City adapter.
			CityCatalog catalog = (state != null && state.length() > 0 ? CityCatalog.find(state) : null);
			// The dropdown is filled only when a non-empty state matches a catalog with cities;
			// onStateChanged refreshes it later.
			if (catalog != null && catalog.cities != null) city.setAdapter(new ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, catalog.cities));
			// Hide if state is not set or city is not requested.
			if (stateButton != null && TextUtils.isEmpty(state) || (confirmAction != null && ((CardStep)confirmAction).getParam("card_holder_city") == null)) city.setVisibility(View.GONE);
		}
		layout.addView(city);
		EditText address = factory.inputField();
		{
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, Localizer.dpToPx(context, 10), 0, 0);
			layoutParams.addRule(RelativeLayout.BELOW, city.getId());
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			address.setHint(Localizer.getString(context, "cc_card_address"));
			address.setId(1008);
			address.setLayoutParams(layoutParams);
			address.setSingleLine(true);
			address.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			// Uses the same two conditions as the city field, but checks the "card_holder_address"
			// param.
			if (stateButton != null && TextUtils.isEmpty(state) || (confirmAction != null && ((CardStep)confirmAction).getParam("card_holder_address") == null)) address.setVisibility(View.GONE);
		}
		layout.addView(address);
		Button acceptButton = factory.primaryButton();
		{
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, Localizer.dpToPx(context, 20), 0, 0);
			layoutParams.addRule(RelativeLayout.BELOW, address.getId());
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			acceptButton.setLayoutParams(layoutParams);
			acceptButton.setOnClickListener(cardListener);
			acceptButton.setId(4);
			acceptButton.setText(Localizer.getString(context, "accept_and_buy"));
		}
		layout.addView(acceptButton);
		if (factory.hasCancel())
		{
			Button cancelButton = factory.cancelButton();
			{
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(0, Localizer.dpToPx(context, 20), Localizer.dpToPx(context, 10), 0);
				layoutParams.addRule(RelativeLayout.LEFT_OF, acceptButton.getId());
				layoutParams.addRule(RelativeLayout.BELOW, address.getId());
				cancelButton.setLayoutParams(layoutParams);
				cancelButton.setOnClickListener(cardListener);
				cancelButton.setId(5);
				cancelButton.setText(Localizer.getString(context, "cancel"));
			}
			layout.addView(cancelButton);
		}
		
		// The bank icon is optional. When the drawable exists it goes below the accept button, and
		// the footer anchors to it through id 1009 instead of the accept button's id 4.
		Drawable bankDrawable = Localizer.getDrawable(context, "bank");
		int footerId = 4;
		if (bankDrawable != null)
		{
			ImageView bankIcon = new ImageView(context);
			{
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.BELOW, acceptButton.getId());
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				footerId = 1009;
				bankIcon.setId(footerId);
				layoutParams.setMargins(0, Localizer.dpToPx(context, 10), 0, 0);
				bankIcon.setLayoutParams(layoutParams);
				bankIcon.setImageDrawable(bankDrawable);
			}
			layout.addView(bankIcon);
		}		

		addFooter(context, factory, layout, footerId, true);

		factory.show(dialog, false, layout);

		return dialog;		
	}

	//
	// Helper methods
	//

	private void addFooter(Context context, DialogFactory factory, RelativeLayout layout, int anchorId, boolean helpEnabled)
	{
		ImageView ruler = new ImageView(context);
		{
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 1);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutParams.addRule(RelativeLayout.BELOW, anchorId);
			layoutParams.topMargin = Localizer.dpToPx(context, 20);
			// Id 101 is the anchor for every other footer view, which all sit BELOW it.
			ruler.setId(101);
			ruler.setImageDrawable(new ColorDrawable(0xff4d4d4d));
			ruler.setLayoutParams(layoutParams);
		}
		layout.addView(ruler);
		if (helpEnabled)
		{
			Button help = factory.linkButton();
			{
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.BELOW, ruler.getId());
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				layoutParams.topMargin = Localizer.dpToPx(context, 10);
				help.setId(11);
				help.setText(Localizer.getString(context, "cc_help"));
				help.setOnClickListener(helpListener);
				help.setLayoutParams(layoutParams);
			}
			layout.addView(help);
			// The terms link is added only when footerUrl is set, to the right of help, and it
			// uses the same helpListener as help; the two are told apart by ids 11 and 1014.
			if (footerUrl != null)
			{
				Button terms = factory.linkButton();
				{
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.addRule(RelativeLayout.BELOW, ruler.getId());
					layoutParams.addRule(RelativeLayout.RIGHT_OF, help.getId());
					layoutParams.topMargin = Localizer.dpToPx(context, 10);
					terms.setId(1014);
					terms.setText(footerText != null ? footerText : footerUrl);
					terms.setOnClickListener(helpListener);
					terms.setLayoutParams(layoutParams);
				}
				layout.addView(terms);
			}
		}
		ImageView powered = new ImageView(context);
		{
			// A fixed 60x16 dp box with FIT_END keeps the image against the right edge whatever
			// the drawable's size.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(Localizer.dpToPx(context, 60), Localizer.dpToPx(context, 16));
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutParams.addRule(RelativeLayout.BELOW, ruler.getId());
			layoutParams.topMargin = Localizer.dpToPx(context, 12);
			layoutParams.rightMargin = Localizer.dpToPx(context, 6);
			powered.setLayoutParams(layoutParams);
			powered.setScaleType(ImageView.ScaleType.FIT_END);
			powered.setImageDrawable(Localizer.getDrawable(context, "powered"));
			powered.setId(1013);
		}
		layout.addView(powered);
		// The label is placed LEFT_OF the image and aligned with its top, so both share one line
		// at the right.
		TextView poweredLabel = factory.messageView();
		{
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, 0, Localizer.dpToPx(context, 5), 0);
			layoutParams.addRule(RelativeLayout.LEFT_OF, powered.getId());
			layoutParams.addRule(RelativeLayout.ALIGN_TOP, powered.getId());
			poweredLabel.setLayoutParams(layoutParams);
			poweredLabel.setText(Localizer.getString(context, "cc_powered_by"));
		}
		layout.addView(poweredLabel);
	}

	//
	// Internal methods
	//

	private void trackView(String view)
	{
		if (view == null || (displayedName != null && displayedName.equals(view))) return;
		displayedName = view;
		Statistics.logEvent(view);
	}

	final void trackEvent(String event)
	{
		// Same as trackEventWithFields with no "fields" entry.
		trackEventWithFields(event, null);
	}

	/**
	 * Every event carries the view name. For states 1 to 7 it also carries the viewModes entry,
	 * for example state 3 gives "password_forgot", and state 0 adds no view mode.
	 */
	void trackEventWithFields(String event, String fields)
	{
		Map fieldList = new HashMap();
		fieldList.put("view", name);
		// viewModes has eight entries, one for each state 0 to 7; the bound check drops any state
		// outside 1 to 7.
		if (state > 0 && state < viewModes.length) fieldList.put("view mode", viewModes[state]);
		if (fields != null) fieldList.put("fields", fields);
		Statistics.logEvent(event, fieldList);
	}

	// <overrides name="ActionBuilder">

	@Override
	public void onSuccess(String reason)
	{
		String event = null;
		if (pendingAction != null)
		{
			if (pendingAction.equals("Payment cvv displayed")) event = "Payment cvv successful";
			else if (pendingAction.equals("Create new Account displayed")) event = "New account created";
			else if (pendingAction.equals("Forgot view displayed")) event = "Forgot successful";
			else if (pendingAction.equals("Payment confirmation displayed")) event = "Payment confirmation accepted";
			else if (pendingAction.equals("Login view displayed")) event = "Login successful";
			else if (pendingAction.equals("Add card displayed")) event = "Add card completed";
			pendingAction = null;
		}
		if (event != null)
		{
			// The "reason" field is added only when a reason is given; otherwise the event goes
			// out with an empty field map.
			Map fields = new HashMap();
			if (reason != null)
			{
				fields.put("reason", reason);
			}
			Statistics.logEvent(event, fields);
		}
	}

	@Override
	public void onFailure(String reason)
	{
		String event = null;
		if (pendingAction != null)
		{
			if (pendingAction.equals("Payment cvv displayed")) event = "Payment cvv failed";
			else if (pendingAction.equals("Create new Account displayed")) event = "New account failed";
			else if (pendingAction.equals("Forgot view displayed")) event = "Forgot failed";
			else if (pendingAction.equals("Payment confirmation displayed")) event = "Payment confirmation declined";
			else if (pendingAction.equals("Login view displayed")) event = "Login failed";
			else if (pendingAction.equals("Add card displayed")) event = "Add card declined";
			pendingAction = null;
		}
		if (event != null)
		{
			Map fields = new HashMap();
			if (reason != null)
			{
				fields.put("reason", reason);
			}
			Statistics.logEvent(event, fields);
		}
	}

	// </overrides>

	//
	// <callbacks>
	//

	class FieldValidator implements OnFocusChangeListener
	{
		private Pattern pattern = null;

		public FieldValidator(Action action, String [] names)
		{
			// Returning early leaves pattern null, which turns onFocusChange into a no-op.
			if (action == null || names == null || names.length <= 0) return;
			for (String name : names)
			{
				// The action is cast to CardStep, so callers pass only a CardStep or null, as
				// createAddCardDialog does after its type check.
				Action.ActionParam param = ((CardStep)action).getParam(name);
				if (param == null) continue;
				// The first name whose param exists supplies the pattern, and later names are not
				// looked at.
				pattern = param.getPattern();
				break;
			}
		}
		public FieldValidator(Action action, String name)
		{
			this(action, new String[] {name});
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			// Checks run only on focus loss, and without moving focus back (setFocus false), so
			// the user can keep moving between fields.
			if (hasFocus || pattern == null) return;
			validateRegex((EditText)v, pattern, false);
		}
	}
	
	/**
	 * Hook run by onDialogShown for the CVV screen; it has no body, so only the tracking done by
	 * the caller happens.
	 */
	private void onVerifyCvvShown(Context context, Dialog dialog, DialogFactory factory)
	{
	}

	/**
	 * Hook run for state 7; with no body, showing the footer screen has no effect here.
	 */
	private void onFooterShown(Context context, Dialog dialog, DialogFactory factory)
	{
	}

	/**
	 * Hook run for the done screen after the "Payment successful displayed" label is tracked.
	 */
	private void onPaymentDoneShown(Context context, Dialog dialog, DialogFactory factory)
	{
	}

	/**
	 * Hook run for state 2; it has no body.
	 */
	private void onPasswordConfirmShown(Context context, Dialog dialog, DialogFactory factory)
	{
	}
	
	/**
	 * Hook run for state 5; it has no body.
	 */
	private void onSignInShown(Context context, Dialog dialog, DialogFactory factory)
	{
	}
	
	/**
	 * Hook run for state 3 after the forgot label is tracked.
	 */
	private void onForgotShown(Context context, Dialog dialog, DialogFactory factory)
	{
	}
	
	/**
	 * Hook run for state 4, which is not tracked by onDialogShown.
	 */
	private void onLoginFormShown(Context context, Dialog dialog, DialogFactory factory)
	{
	}
	
	/**
	 * Hook run for state 1 after the login label is tracked.
	 */
	private void onLoginShown(Context context, Dialog dialog, DialogFactory factory)
	{
	}

	/**
	 * Hook run for the payment screen in state 0.
	 */
	private void onPaymentDialogShown(Context context, Dialog dialog, DialogFactory factory)
	{
	}
	
	/**
	 * Hook run for state 6 after the new-account label is tracked.
	 */
	private void onNewAccountShown(Context context, Dialog dialog, DialogFactory factory)
	{
	}
	
	/**
	 * Hook run for the add-card screen in state 0.
	 */
	private void onAddCardShown(Context context, Dialog dialog, DialogFactory factory)
	{
	}

	//
	// </callbacks>
	//

	boolean validateRegex(TextView tv, Pattern pattern, boolean setFocus)
	{
		String value = tv.getText().toString();
		if (pattern != null && !pattern.matcher(value).matches())
		{
			tv.setError(Localizer.getString(tv.getContext(), "cc_error_regex_format"));
			if (setFocus) tv.requestFocus();
			return false;
		}
		return true;
	}

	boolean validateExpiry(TextView tv, boolean setFocus)
	{
		// A null view passes, so a field missing from the dialog does not block the other checks.
		if (tv == null) return true;
		String exp = tv.getText().toString();
		Calendar now = Calendar.getInstance();
		// Anything other than exactly one "/" leaves month at 0, which fails the month check below
		// with the length error.
		String [] tokens = exp.split("/");
		int month = 0;
		int year = 0;
		if (tokens.length == 2)
		{
			try
			{
				month = Integer.parseInt(tokens[0].trim());
				year = Integer.parseInt(tokens[1].trim());
			}
			catch (NumberFormatException nfe)
			{
				// A non-numeric part sets month to -1, so it too ends in the length error rather
				// than the past-date error.
				month = -1;
			}
		}
		if (month < 1 || month > 12)
		{
			tv.setError(Localizer.getString(tv.getContext(), "cc_error_expires_length"));
			if (setFocus) tv.requestFocus();
			return false;
		}
		// Only two-digit years of 13 or more are accepted, and 2000 is added to them; a smaller
		// year value always falls through to the past-date error.
		if (year >= 13)
		{
			year += 2000;
			int currentYear = now.get(Calendar.YEAR);
			// Calendar.MONTH counts from 0, so adding 1 lines it up with the typed 1-to-12 month.
			// The current month itself still passes.
			if (year > currentYear || (year == currentYear && month >= now.get(Calendar.MONTH) + 1)) return true;
		}
		tv.setError(Localizer.getString(tv.getContext(), "cc_error_expires_past"));
		if (setFocus) tv.requestFocus();
		return false;
	}

	boolean validateCvv(TextView tv, boolean setFocus)
	{
		// A null view passes. Only the length is checked, so 3 or 4 characters of any kind are
		// accepted.
		if (tv == null) return true;
		String value = tv.getText().toString();
		if (value.length() < 3 || value.length() > 4)
		{
			tv.setError(Localizer.getString(tv.getContext(), "cc_error_cvv_length"));
			if (setFocus) tv.requestFocus();
			return false;
		}
		return true;
	}

	boolean validateCardNumber(TextView tv, boolean setFocus)
	{
		if (tv == null) return true;
		// Spaces added by the formatter are removed before counting. "1234 5678 9012 3456" gives
		// 16 characters and passes, and a 15-character value passes only if it starts with 34 or
		// 37.
		String value = tv.getText().toString().replace(" ", "");
		if (value.length() != 16 && !isAmexNumber(value))
		{
			tv.setError(Localizer.getString(tv.getContext(), "cc_error_card_length"));
			if (setFocus) tv.requestFocus();
			return false;
		}
		return true;
	}
}
