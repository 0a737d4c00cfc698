/*
 * Runs an in-app mobile payment as a translucent overlay made of managed dialogs. onCreate reads
 * product and price extras, restores saved or retained state, binds MpService and shows a loading
 * dialog until service info arrives. The fetcher's callbacks, onFetchSucceeded and onFetchFailed,
 * then pick the next step: the widget dialog, the card flow (service type 4), an auto-processed
 * payment, or the plain payment message dialog. Dialogs are built by id in onCreateDialog and
 * refreshed in onPrepareDialog, and separate listener classes call back into package-private
 * methods such as beginPayment, stopPayment and cycleProcessingMessages. Results go back through
 * setResult and a status broadcast, and onDestroy schedules status updates for payments still
 * pending.
 */
package mobilepayment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import payment.lib.ActionBuilder;
import payment.lib.ActionBuilderFactory;
import payment.lib.CityCatalog;
import payment.lib.DialogFactory;
import payment.lib.DialogFactoryImpl;
import payment.lib.Localizer;
import payment.lib.OptionAdapter;
import payment.lib.PaymentStore;
import payment.lib.ServiceException;
import payment.lib.TelephonyInfo;
import payment.lib.UrlUtil;
import mp.lib.model.CardStep;
import mp.lib.model.Offer;
import mp.lib.model.PaymentFlow;
import mp.lib.model.PaymentMessage;
import mp.lib.model.PaymentMessage.Builder;
import mp.lib.model.PendingPaymentQueue;
import mp.lib.model.OfflineFallbackServiceFetcher;
import mp.lib.model.ServiceInfo;
import mp.lib.model.Widget;

import static payment.lib.Localizer.dpToPx;
import static payment.lib.Logger.debug;
import static payment.lib.Logger.logError;
import static payment.lib.Logger.logInfo;
import static payment.lib.Logger.logWarning;
import static payment.lib.PrefsUtils.apply;
import static payment.lib.StringUtil.isBlank;

/**
 * Serves as the listener for both the service fetcher (onFetchSucceeded, onFetchFailed) and the
 * payment flow (onPaymentResult, onError, onActionDialogBuilt, onPaymentProcessed), so each screen
 * change is driven by one of these callbacks.
 */
public class MpActivity extends Activity implements PaymentFlow.FlowCallback, OfflineFallbackServiceFetcher.FetchListener {
	/**
	 * Intent extra keys the caller supplies; the service id and app secret must both be non-empty,
	 * or initServiceFetcher returns false.
	 */
	public static final String EXTRA_IN_APP_SECRET = "com.fortumo.android.extra.APP_SECRET";
	public static final String EXTRA_RESOURCE_PATH = "com.fortumo.android.extra.RESOURCE_PATH";
	public static final String EXTRA_UI_FINISH_KEY = "com.fortumo.android.extra.UI_FINISH_KEY";
	public static final String EXTRA_PRICE_AMOUNT = "com.fortumo.android.extra.PRICE_AMOUNT";
	public static final String EXTRA_PRICE_CURRENCY = "com.fortumo.android.extra.PRICE_CURRENCY";
	public static final String EXTRA_PRODUCT_NAME = "com.fortumo.android.extra.PRODUCT_NAME";
	public static final String EXTRA_PRODUCT_TYPE = "com.fortumo.android.extra.PRODUCT_TYPE";
	public static final String EXTRA_SERVICE_ID = "com.fortumo.android.extra.SERVICE_ID";

	/**
	 * The icon extra is read as an int, with -1 meaning none given; the credits multiplier
	 * defaults to 1.0, which onFetchSucceeded treats as no multiplier.
	 */
	public static final String EXTRA_DISPLAY_STRING = "com.fortumo.android.extra.DISPLAY_STRING";
	public static final String EXTRA_ICON_RESOURCE_ID = "com.fortumo.android.extra.LOGO_RESOURCE_ID";
	public static final String EXTRA_CREDITS_MULT = "com.fortumo.android.extra.CREDITS_MULT";

	/**
	 * Result extra keys; the finish methods here set only the billing status, product name and, in
	 * two of them, the service id.
	 */
	public static final String RESULT_MESSAGEID = "com.fortumo.android.result.MESSAGEID";
	public static final String RESULT_PAYMENT_CODE = "com.fortumo.android.result.PAYMENT_CODE";
	public static final String RESULT_PRICE_CURRENCY = "com.fortumo.android.result.PRICE_CURRENCY";
	public static final String RESULT_PRICE_AMOUNT = "com.fortumo.android.result.PRICE_AMOUNT";
	public static final String RESULT_CREDIT_NAME = "com.fortumo.android.result.CREDIT_NAME";
	public static final String RESULT_CREDIT_AMOUNT = "com.fortumo.android.result.CREDIT_AMOUNT";
	public static final String RESULT_USER_ID = "com.fortumo.android.result.USER_ID";
	public static final String RESULT_BILLINGSTATUS = "com.fortumo.android.result.BILLINGSTATUS";
	public static final String RESULT_PRODUCT_NAME = "com.fortumo.android.result.PRODUCT_NAME";
	public static final String RESULT_SERVICE_ID = "com.fortumo.android.result.SERVICE_ID";

	/**
	 * Static, so it is shared by every instance in the process; each onCreate takes the current
	 * value and increments it, which gives instances distinct ids starting at 1.
	 */
	static private int activityCounter = 1;

	String serviceId;
	String appSecret;
	String displayString;
	private String priceAmount;
	private String priceCurrency;
	String productName;
	int productType;
	private double creditsMultiplier;

	ServiceInfo service;
	/**
	 * Serves as the request code that onPaymentResult compares against; it is carried across
	 * configuration changes through RetainedState and set to 0 once a payment is handed to the
	 * service.
	 */
	int activityId;
	mp.lib.model.ServiceInfoFetcher serviceFetcher;
	PaymentMessage payment = null;
	ActionBuilder actionDialogBuilder;
	String[] processingMessages;
	/**
	 * Index of the selected offer; it stays 0 unless the service sells virtual credits, in which
	 * case onFetchSucceeded moves it to the second-to-last offer.
	 */
	int creditPriceIndex = 0;
	/**
	 * Null until the service connection supplies it; createPaymentRequest, trackPaymentAccepted
	 * and stopPayment check for null before using it.
	 */
	MpService mpService;	
	/**
	 * Declared volatile so a write made on one thread is seen by reads on others; it is saved in
	 * instance state and reset to false on a fresh start and when a fetch completes.
	 */
	volatile boolean fetching = false;
	/**
	 * Passed to the widget dialog: 0 after a successful fetch, the ServiceException code on a
	 * failure, and -1 for a plain IOException.
	 */
	private int fetchingErrorCode = 0;

	private DialogFactory dialogFactory;
	private Handler handler;
	/**
	 * When non-null, finish stores true under this key in shared preferences, and stopPayment
	 * leaves resultSent alone so that the later result path can still broadcast.
	 */
	private String uiFinishKey;
	/**
	 * Set after the first status broadcast from finishWithSuccess or cancelPayment, so those two
	 * broadcast at most once per instance.
	 */
	private boolean resultSent = false;

	/**
	 * Carries the running fetcher, the payment and the activity id into the next instance after a
	 * configuration change, so an in-flight fetch and a pending onPaymentResult match still reach
	 * the new activity.
	 */
	private class RetainedState {

		private mp.lib.model.ServiceInfoFetcher fetcher;
		private PaymentMessage payment;
		private int activityId;

		private RetainedState(mp.lib.model.ServiceInfoFetcher fetcher, PaymentMessage payment, int
				activityId) {
			this.fetcher = fetcher;
			this.payment = payment;
			this.activityId = activityId;
		}
	}

	/**
	 * Each listener is created once per instance and given this activity, so it acts on the
	 * current instance's fields.
	 */
	private ServiceConnection serviceConnection = new MpServiceConnection(this);
	private View.OnClickListener dialogButtonListener = new ConfirmClickListener(this);
	private View.OnClickListener actionButtonListener = new PaymentMenuClickListener(this);

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate for the window to take it; the ARGB
		// background is mostly opaque black and dims the app behind the dialogs.
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		getWindow().setBackgroundDrawable(new ColorDrawable(0xc1000000));
		super.onCreate(savedInstanceState);
		debug.log("MpActivity.onCreate");
		Statistics.startSession(this);
		// Post-increment: the first instance gets 1 and leaves the counter at 2. A retained state
		// may overwrite this value further down.
		activityId = activityCounter++;
		Localizer.load(this);
		Localizer.loadFallback(this);
		dialogFactory = new DialogFactoryImpl(this);

		// determine service ID to use
		try {
			handler = new Handler();
			// displayString comes from saved state first and falls back to the intent; the other
			// product extras are always read from the intent, which survives recreation.
			if (savedInstanceState != null) {
				displayString = savedInstanceState.getString(EXTRA_DISPLAY_STRING);
			}
			if (displayString == null) {
				displayString = getIntent().getStringExtra(EXTRA_DISPLAY_STRING);
			}
			priceAmount = getIntent().getStringExtra(EXTRA_PRICE_AMOUNT);
			priceCurrency = getIntent().getStringExtra(EXTRA_PRICE_CURRENCY);
			productName = getIntent().getStringExtra(EXTRA_PRODUCT_NAME);
			productType = getIntent().getIntExtra(EXTRA_PRODUCT_TYPE, 0);
			creditsMultiplier = getIntent().getDoubleExtra(EXTRA_CREDITS_MULT, 1.0);
			uiFinishKey = getIntent().getStringExtra(EXTRA_UI_FINISH_KEY);
			// The service is rebuilt before the action dialog builder because
			// ActionBuilderFactory.create receives the restored service.
			if (savedInstanceState != null) {
				fetching = savedInstanceState.getBoolean("com.fortumo.android.key.FETCHING");
				fetchingErrorCode = savedInstanceState.getInt("com.fortumo.android.key.FETCHING_ERROR_CODE", 0);
				serviceId = savedInstanceState.getString(EXTRA_SERVICE_ID);
				appSecret = savedInstanceState.getString(EXTRA_IN_APP_SECRET);
				Bundle serviceBundle =
					savedInstanceState.getBundle("com.fortumo.android.bundle.SERVICE");
				if (serviceBundle != null) {
					service = new ServiceInfo(MpActivity.this, serviceBundle);
				}
				creditPriceIndex = savedInstanceState.getInt("com.fortumo.android.key.CREDIT_PRICE_INDEX");
				Bundle actionDialogBuilderBundle =
					savedInstanceState.getBundle("com.fortumo.android.bundle.ACTION_DIALOG_BUILDER");
				if (actionDialogBuilderBundle != null) {
					actionDialogBuilder =
						ActionBuilderFactory.create(this, service, actionDialogBuilderBundle);
				}
			}
			Statistics.setParam("product name", productName);
			Statistics.setParam("product type", productType == 0 ? "consumable" : "non-consumable");
			Statistics.setParam("price amount", priceAmount);
			Statistics.setParam("price currency", priceCurrency);
			Statistics.setParam("display string", displayString);
			Statistics.setParam("multiplier", Double.toString(creditsMultiplier));
			bindService(new Intent(this, MpService.class), serviceConnection, BIND_AUTO_CREATE);
			// A retained state takes precedence over the intent. The fetcher is re-pointed at this
			// instance so its callbacks land here, and activityId is restored so result matching
			// keeps working.
			final Object retainedState = getLastNonConfigurationInstance();
			if (retainedState != null && retainedState instanceof RetainedState) {
				final RetainedState state = (RetainedState) retainedState;
				debug.log("Resuming from lastNonConfInstance: ");
				debug.log("serviceFetcher null? " + (state.fetcher == null));
				debug.log("message null? " + (state.payment == null));
				if (state.fetcher != null) {
					serviceFetcher = state.fetcher;
					serviceFetcher.setListener(this);
				}
				payment = state.payment;
				activityId = state.activityId;
			} else {
				fetching = false;
				serviceId = getIntent().getStringExtra(EXTRA_SERVICE_ID);
				appSecret = getIntent().getStringExtra(EXTRA_IN_APP_SECRET);
			}
		} catch (Exception e) {
			logError(e);
			onPaymentProcessed(payment);
		}
		// The WebView is created only to read the platform's default user agent string into
		// UrlUtil.userAgent.
		WebView wv = new WebView(this);
		WebSettings settings = wv.getSettings();
		UrlUtil.userAgent = settings.getUserAgentString();
		// A restored service skips the loading dialog, because the next step has already been
		// reached.
		if (service == null) {
			// show generic loading dialog while service is loading
			showDialog(DIALOG_LOADING);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		debug.log("MpActivity.onStart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		debug.log("MpActivity.onResume");
	}

	@Override
	protected void onPause() {
		debug.log("MpActivity.onPause");
		super.onPause();
	}

	@Override
	protected void onStop() {
		debug.log("MpActivity.onStop");
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		debug.log("MpActivity.onRestart");
	}

	@Override
	protected void onDestroy() {
		debug.log("MpActivity.onDestroy");
		try {
			// isFinishing is false during a configuration change, so teardown and the session end
			// run only on a real exit; the session end runs on its own thread.
			if (isFinishing()) {
				// wrap up
				tearDown();
				(new Thread(new SessionEndRunnable(this))).start();
			}
			// The pending queue is rebuilt on every destroy, and when at least one payment is
			// pending, StatusUpdateService is scheduled so status checks continue after the
			// activity is gone.
			PendingPaymentQueue pendingQueue = new PendingPaymentQueue(this);
			pendingQueue.rebuildQueue();
			if (pendingQueue.getPendingCount() > 0) {
				StatusUpdateService.schedule(this);
			}
			// The binding is released on every destroy, including configuration changes, because
			// the next instance binds again in onCreate.
			unbindService(serviceConnection);
			// disassociate ourselves from service fetcher
			if (serviceFetcher != null) {
				serviceFetcher.setListener(null);
				if (fetching) {
					removeDialog(DIALOG_PROCESSING);
				}
			}
		} catch (Exception e) {
			logError(e);
		}
		super.onDestroy();
	}

	/**
	 * Always creates a fresh fetcher and attaches this activity, even when the ids are missing; it
	 * returns false if either serviceId or appSecret is null or empty, and true otherwise.
	 */
	protected boolean initServiceFetcher() {
		serviceFetcher = new OfflineFallbackServiceFetcher();
		debug.log("new fetcher: " + serviceFetcher.getClass().getSimpleName());
		serviceFetcher.setListener(this);
		if (TextUtils.isEmpty(serviceId) || TextUtils.isEmpty(appSecret)) {
			logWarning("No valid serviceId/appsecret found in bundled res or intent extras");
			return false;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key presses go first to the shared dialog key listener, called with a null dialog;
		// default handling runs only when that listener returns false.
		return dialogKeyListener.onKey(null, keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		debug.log("onRetainNonConfigurationInstance");
		// The framework hands this object to the next instance's getLastNonConfigurationInstance
		// call in onCreate.
		return new RetainedState(serviceFetcher, payment, activityId);
	}

	/**
	 * A single static listener, shared by every dialog of every instance.
	 */
	static final DialogInterface.OnKeyListener dialogKeyListener = new SearchKeyListener();

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == DIALOG_LOADING) {
			dialog = createLoadingDialog();
		} else if (id == DIALOG_PAYMENT_MESSAGE) {
			dialog = createIconDialog(); 
		} else if (id == DIALOG_PROCESSING) {
			dialog = createProcessingDialog();
		} else if (id == DIALOG_TERMS) {
			dialog = createTermsDialog();
		} else if (id == DIALOG_PAYCONFIRM) {
			// A cancel returns to the terms dialog. Its id is not DialogInterface.BUTTON_POSITIVE
			// (-1), so the normal button texts are kept.
			dialog = createPaymentDialog(DIALOG_TERMS);
		} else if (id == DIALOG_CREDITCHOICE) {
			dialog = createCreditChoiceDialog();
		} else if (id == DIALOG_LEGAL) {
			dialog = createLegalDialog();
		} else if (id == DIALOG_BRIEFPAY) {
			// The brief-pay dialog shows the pending text resolved by getPendingMessage.
			dialog = createTextDialog(getPendingMessage());
		} else if (id == DIALOG_PAYMENT_FAILED) {
			dialog = createMessageDialog("payment_failed");
		} else if (id == DIALOG_ACTION) {
			dialog = createActionDialog();
		} else if (id == DIALOG_WIDGET) {
			// The widget dialog receives the payment, the caller's price and the last fetch error
			// code; 0 means the widget was chosen by a successful fetch of service type 3.
			dialog = Widget.createDialog(this, 
					payment, priceAmount, priceCurrency, displayString,
					creditsMultiplier, fetchingErrorCode);
		} else if (id == DIALOG_CARDSTATE) {
			dialog = createCardStateDialog();
		}

		if (dialog != null) {
			dialog.setOnKeyListener(dialogKeyListener);
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == DIALOG_PAYMENT_MESSAGE) {
			// update dialog texts with new payment message fetched
			updatePaymentDialog(dialog);
		} else if (id == DIALOG_ACTION) {
			setupActionDialog(dialog);
		} else if (id == DIALOG_WIDGET) {
			Widget.bindDialog(dialog, payment, this, service);
		} else {
			super.onPrepareDialog(id, dialog);
		}
	}

	/**
	 * Fills view 8 with the localized price text for the selected offer. The terms button is
	 * hidden only when both the English and localized terms are blank. For virtual credits, the
	 * more-credits button is shown with the selected offer's credit text. The service must already
	 * be set.
	 */
	private void updatePaymentDialog(Dialog dialog) {
		TextView paymentMessage = (TextView) dialog.findViewById(8);
		paymentMessage.setText(buildPaymentMessage(this, service, creditPriceIndex));
		if (isBlank(service.getEnglishTerms()) && isBlank(service.getTerms())) {
			Button termsButton = (Button) dialog.findViewById(6);
			if (termsButton != null) {
				termsButton.setVisibility(View.GONE);
			}
		}
		Button moreCreditsButton = (Button) dialog.findViewById(7);
		if (service.isVirtualCredits()) {
			moreCreditsButton.setVisibility(View.VISIBLE);
			moreCreditsButton.setText(service.getOffer(creditPriceIndex).getCreditText());
		}
	}

	/**
	 * Lets the builder bind its dialog and then attaches the payment, cancel and navigation
	 * listeners. Without a builder, it only logs a warning and leaves the dialog as created.
	 */
	private void setupActionDialog(Dialog dialog) {
		if (actionDialogBuilder != null) {
			actionDialogBuilder.onDialogShown(this, dialog, dialogFactory);
			// show the display string as alternative title for service type 4
			if (service != null && service.getServiceType() == 4 &&
					payment != null && displayString != null) {
				// The alternative title is shown only for service type 4 when a payment and a
				// display string both exist, and only if view 2 is a TextView.
				View altTitle = dialog.findViewById(2);
				if (altTitle != null && altTitle instanceof TextView) {
					((TextView)altTitle).setText(displayString);
					altTitle.setVisibility(View.VISIBLE);
				}
			}
			actionDialogBuilder.addActionListener(new PaymentActionListener(this));
			actionDialogBuilder.addActionListener(new CancelActionListener(this));
			actionDialogBuilder.addActionListener(new NavigationActionListener(this));
		} else {
			debug.warn("actionDialog is null.");
		}
	}

	/**
	 * Tries the service's pending message, then its fallback message, and then the localized
	 * "payment_pending" string. An empty string counts as missing at each step.
	 */
	private String getPendingMessage() {
		String pendingMessage = null;
		if (service != null) {
			pendingMessage = service.getPendingMessage();
			if (TextUtils.isEmpty(pendingMessage)) {
				pendingMessage = service.getPendingFallbackMessage();
			}
		}
		if (TextUtils.isEmpty(pendingMessage)) {
			pendingMessage = Localizer.getString(this, "payment_pending");
		}
		return pendingMessage;
	}

	/**
	 * Returns null without a builder, which makes onCreateDialog fall back to super.
	 */
	private Dialog createActionDialog() {
		debug.log("activity.createActionDialog()");
		if (actionDialogBuilder != null) {
			return actionDialogBuilder.createDialog(this, dialogFactory);
		}
		return null;
	}
    
	/**
	 * The label is the offer's product name, or else amount and currency joined by a space, such
	 * as "0.99 EUR". The "pay" format is used when offer 0 is enabled; otherwise "pay_vat" is used
	 * with the service's VAT info. The check always looks at offer 0, not at offerIndex.
	 */
	private static String buildPaymentMessage(
			Context context, ServiceInfo service, int offerIndex) {
		final Offer offer = service.getOffer(offerIndex);
		String amountCurrency = offer.getProductName();
		if (TextUtils.isEmpty(amountCurrency)) {
			amountCurrency = offer.getPriceAmount() + " " + offer.getPriceCurrency(); 
		}
		if (service.getOffer(0).isEnabled()) {
			return String.format(Localizer.getString(context, "pay"), amountCurrency);
		} else {
			return String.format(Localizer.getString(context, "pay_vat"), amountCurrency, service.getVatInfo());
		}
	}

	/**
	 * Back or cancel on the loading dialog is handled by LoadingCancelListener.
	 */
	private Dialog createLoadingDialog() {
		Dialog dialog = dialogFactory.createProgressDialog(Localizer.getString(this, "loading"));
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new LoadingCancelListener(this));
		return dialog;
	}

	private Dialog createProcessingDialog() {
		Dialog dialog = dialogFactory.createProgressDialog(Localizer.getString(this, "processing1"));
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new ProcessingCancelListener(this));
		// Starts the message rotation at index 0 as soon as the dialog is built.
		cycleProcessingMessages(dialog, 0);
		return dialog;
	}

	/**
	 * The message list is built once per instance, so the service type seen on the first call
	 * decides it: empty for type 4, two localized messages otherwise. Each call posts the cycler
	 * 5000 ms later on the UI handler.
	 */
	final void cycleProcessingMessages(Dialog dialog, int messageIndex) {
		if (processingMessages == null) {
			if ((service != null) && (service.getServiceType() == 4)) {
				processingMessages = new String[] {};
			} else {
				processingMessages = new String[] {
						Localizer.getString(this, "processing2"),
						Localizer.getString(this, "processing3"),
				};
			}
		}
		handler.postDelayed(new ProcessingMessageCycler(this, dialog, messageIndex), 5000);
	}

	/**
	 * The null middle entry leaves that button slot empty. The body uses the primary text, falling
	 * back to the fallback text when it is null or empty. If both are missing, the WebView loads
	 * nothing.
	 */
	private Dialog createLegalDialog() {
		final String[] buttonTexts = new String[] { 
				Localizer.getString(this, "ok"),
				null,
				Localizer.getString(this, "no")
			};
		String legalText;
		legalText = service.getPrimaryBody();
		if (TextUtils.isEmpty(legalText)) {
			legalText = service.getFallbackBody();
		}
		WebView wv = new WebView(this);
		wv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		wv.setBackgroundColor(Color.TRANSPARENT);
		if (legalText != null) {
			// render the text in the dark theme's primary text color
			int primaryTextColor = getResources().getColor(android.R.color.primary_text_dark);
			// Wraps the HTML in a div colored with the theme's primary text color split into
			// components; for example, an opaque white color gives "rgb(255,255,255)".
			wv.loadDataWithBaseURL("", "<div style=\"color: rgb(" + Color.red(primaryTextColor) +
					"," + Color.green(primaryTextColor) + "," + Color.blue(primaryTextColor) +
					")\">" + legalText + "</div>", "text/html", "UTF-8", "");
		}
		// Link clicks inside the legal text go to WebViewUrlClient.
		wv.setWebViewClient(new WebViewUrlClient(this));
		FrameLayout wvLayout = new FrameLayout(this);
		// 260 dp is converted to pixels for the current screen density, so the width stays the
		// same physical size on different devices.
		wv.setMinimumWidth(dpToPx(this, 260.0F));
		wvLayout.addView(wv);
		Dialog dialog = dialogFactory.createCustomDialog(
				null, buttonTexts, wvLayout, dialogButtonListener);
		dialog.setOnCancelListener(new ConfirmationCancelListener(this));
		return dialog;
	}

    
	private Dialog createMessageDialog(String messageId) {
		return createTextDialog(Localizer.getString(this, messageId));
	}

	private Dialog createTextDialog(String messageText) {
		DialogInterface.OnClickListener listener = new StatusMessageClickListener(this);
		Dialog dialog = dialogFactory.createTextDialog(messageText, listener);
		dialog.setOnCancelListener(new StatusMessageCancelListener(this));
		return dialog;
	}

	/**
	 * The footer and alt-button features are set on the shared factory before the dialog is
	 * created, so they apply to this dialog. The icon comes from the caller's resource id, or from
	 * the "cart" drawable when none was given. The service must be non-null.
	 */
	private Dialog createIconDialog() {
		dialogFactory.setFeature("DialogFactory.FEATURE_FOOTER_TEXT", service.getFooterText());
		dialogFactory.setFeature("DialogFactory.FEATURE_ALT_BUTTON_TEXT", service.getAltButtonText());
		Drawable productIcon = null;
		final int resId = getIntent().getIntExtra(EXTRA_ICON_RESOURCE_ID, -1);
		if (resId != -1) {
			productIcon = getResources().getDrawable(resId);
			Statistics.setParam("custom icon", true);
		} else {
			productIcon = Localizer.getDrawable(this, "cart");
			Statistics.setParam("custom icon", false);
		}
		Dialog dialog = dialogFactory.createIconDialog(
				displayString, productIcon, actionButtonListener);
		dialog.setOnCancelListener(new PaymentMenuCancelListener(this));
		return dialog;
	}

	/**
	 * The first button reads "back" for service type 4 and "accept_and_buy" otherwise. The English
	 * terms replace the localized ones when present and when either the localized terms are null
	 * or the device language is "en". For example, language "de" with localized terms set keeps
	 * the localized terms.
	 */
	private Dialog createTermsDialog() {
		View.OnClickListener listener = new PaymentInfoClickListener(this);
		String[] buttonTexts = new String[] {
				Localizer.getString(this, (service != null && service.getServiceType() == 4) ? "back" :"accept_and_buy"),
				Localizer.getString(this, "terms_and_conditions"),
				null,
		};
		String language =
			getResources().getConfiguration().locale.getLanguage();
		String termsText = service.getTerms();
		if ((service.getEnglishTerms() != null) &&
			((termsText == null) || ("en".equals(language)))) {
			termsText = service.getEnglishTerms();
		}
		Dialog dialog = dialogFactory.createOptionsDialog(termsText, buttonTexts, listener);
		dialog.setOnCancelListener(new TermsCancelListener(this));
		return dialog;
	}

	/**
	 * Passing DialogInterface.BUTTON_POSITIVE (-1) removes all three button texts. The back button
	 * appears only when the factory supports cancel. The title follows the same
	 * English-or-localized rule as the terms, and returnTo goes to the cancel listener.
	 */
	Dialog createPaymentDialog(int returnTo) {
		View.OnClickListener listener = new PaymentOptionsClickListener(this);
		String[] buttonTexts = new String[] {
				Localizer.getString(this, (service != null && service.getServiceType() == 4) ? "ok" :"accept_and_buy"),
				null,
				dialogFactory.hasCancel() ? Localizer.getString(this, "back") : null
		};
		if (returnTo == DialogInterface.BUTTON_POSITIVE) {
			buttonTexts = new String[] {
					null,
					null,
					null,
			};
		}
		String language =
			getResources().getConfiguration().locale.getLanguage();
		String payTitle = service.getPayTitle();
		if ((service.getEnglishPayTitle() != null) &&
			((payTitle == null) || ("en".equals(language)))) {
			payTitle = service.getEnglishPayTitle();
		}
		Dialog dialog = dialogFactory.createOptionsDialog(payTitle, buttonTexts, listener);
		dialog.setOnCancelListener(new PayConfirmCancelListener(this, returnTo));
		return dialog;
	}

	/**
	 * Item 0 is the localized "not applicable" choice and cities fill items 1 to n, with all
	 * summaries null. The preselection is the first city whose code matches the builder's
	 * "__state__" value, ignoring case. If none matches and the value is "", item 0 is chosen;
	 * otherwise nothing is selected (-1). For example, with three cities and a value matching the
	 * second, selected is 2.
	 */
	private Dialog createCardStateDialog() {

		CityCatalog[] cities = CityCatalog.getAll();

		String currentValue = null;

		if (actionDialogBuilder != null) {
			currentValue = actionDialogBuilder.getParam("__state__");
		}

		String[] items = new String[cities.length + 1];
		String[] summaries = new String[cities.length + 1];

		items[0] = Localizer.getString(this, "cc_card_state_na");
		int selected = -1;
		int ix = 0;
		for (CityCatalog city : cities) {
			items[++ix] = city.getName();
			if ((selected == -1) && (currentValue != null) && (currentValue.equalsIgnoreCase(city.code))) {
				selected = ix;
			}
		}

		if ((selected == -1) && (currentValue != null) && (currentValue.equals(""))) {
			selected = 0;
		}

		OptionAdapter adapter = new OptionAdapter(this,
			items, summaries);

		Dialog dialog = new AlertDialog.Builder(this)
			.setSingleChoiceItems(adapter, selected, new StatePickerClickListener(this))
			.setOnCancelListener(new StatePickerCancelListener(this))
			.create();
		// requestFeature is called after create but before the dialog is shown, and it removes the
		// dialog's title bar.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	/**
	 * Lists each offer's credit text with its opt-in message as the summary. The preselection is
	 * the second-to-last offer, clamped at 0: 4 offers give 2, 1 offer gives 0.
	 */
	private Dialog createCreditChoiceDialog() {
		String[] items = new String[service.getOfferCount()];
		String[] summaries = new String[service.getOfferCount()];
		for (int i = 0; i < service.getOfferCount(); i++) {
			final Offer offer = service.getOffer(i);
			items[i] = offer.getCreditText();
			summaries[i] = offer.getOptinMessage();
		}
		final int selectedIndex = Math.max(0, service.getOfferCount() - 2);
		OptionAdapter adapter = new OptionAdapter(this,
				items, summaries);
		Dialog dialog = new AlertDialog.Builder(this)
		.setSingleChoiceItems(adapter, selectedIndex, new CreditChoiceClickListener(this))
		.setOnCancelListener(new CreditChoiceCancelListener(this))
		.create();
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	/**
	 * Maps the failure to a user message and a statistics event. If the device is online, the
	 * widget is initialized and the device is not roaming, the failure becomes a widget request
	 * instead. Otherwise the user sees a toast and the activity finishes with failure.
	 */
	@Override
	public void onFetchFailed(final IOException e) {
		debug.log("MpActivity.onServiceFetchFailure");
		fetching = false;
		String msg = null;
		int errorCode = -1;
		final Map<String, String> params = new HashMap<String, String>();
		// Codes -74, 1 and 2 set a message without logging an event. Codes -2 and the default case
		// replace the "Reason" entry with getReason(). Code -9 and the exception-message cases
		// show server-provided text instead of a localized string.
		if (e instanceof ServiceException) {
			ServiceException se = (ServiceException) e;
			errorCode = se.getCode();
			params.put("Reason", se.getMessage());
			switch (errorCode) {
			case -72:
				Statistics.logEvent("Fetching failed (airplane mode)", params);
				msg = Localizer.getString(this, "fetching_fail_airplane_mode_enabled");
				break;

			case -9:
				Statistics.logEvent("Fetching failed (disabled country)", params);
				msg = se.getReason();
				break;

			case 5:
			case 6:
			case 31:
			case 51:
				Statistics.logEvent("Fetching failed (unsupported country)", params);
				msg = Localizer.getString(this, "fetching_fail_unsupported_country");
				break;

			case 7:
			case 72:
				Statistics.logEvent("Fetching failed (unsupported network)", params);
				msg = Localizer.getString(this, "fetching_fail_unsupported_network");
				break;

			case -74:
				msg = Localizer.getString(this, "fetching_fail_no_data");
				break;

			case -2:
				params.put("Reason", se.getReason());
				Statistics.logEvent("Fetching failed (no data)", params);
				msg = Localizer.getString(this, "fetching_fail_no_data");
				break;

			case 21:
				Statistics.logEvent("Fetching failed (forced widget fallback)", params);
				msg = se.getMessage();
				break;

			case 1:
			case 2:
				msg = se.getMessage();
				break;

			default:
				params.put("Reason", se.getReason());
				Statistics.logEvent("Fetching failed (generic)", params);
				msg = Localizer.getString(this, "fetching_fail_generic");
				break;
			}
			logError("Service fetch failed: "
					+ se.getReason(), se);
		} else {
			params.put("Reason", "IO error: " + e.getMessage());
			Statistics.logEvent("Fetching failed (generic)", params);
			msg = Localizer.getString(this, "fetching_fail_generic");
			logWarning("Service fetch failed", e);
		}
		debug.log("onServiceFetchFailure params: "+params.toString());
		// In the widget fallback, the fetched service is replaced by a widget request, and the
		// error code is kept for the widget dialog.
		if (TelephonyInfo.isOnline(this) && Widget.initialized &&
				!TelephonyInfo.isRoaming()) {
			service = Widget.createRequest(serviceId, appSecret);
			fetchingErrorCode = errorCode;
			showWidgetDialog();
		} else {
			removeDialog(DIALOG_LOADING);
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			params.put("Error message", "no widget fallback + " + msg);
			Statistics.logEvent("Fetching failed", params);
			finishWithFailure();
		}
	}

	@Override
	public void onFetchSucceeded(final ServiceInfo service) {
		debug.log("MpActivity.onServiceFetched");
		this.service = service;
		fetching = false;
		fetchingErrorCode = 0;
		// get rid of loading dialog
		removeDialog(DIALOG_LOADING);
		// show widget if service uses them
		if (service.getServiceType() == 3) {
			showWidgetDialog();
		} else {
			// set price multiplier if we have one (not the default 1.0)
			if (creditsMultiplier != 1.0) {
				logInfo(String.format("Set credits multiplier to %.2f", creditsMultiplier));
				Offer offer;
				for (int i = 0; i < service.getOfferCount(); i++) {
					offer = service.getOffer(i);
					offer.setMultiplier(creditsMultiplier);
				}
			}
			// startService keeps the service running independently of the binding, and the extra
			// gives it the fetched service info.
			startService(new Intent(this, MpService.class)
					.putExtra("com.fortumo.android.extra.SERVICE", service.toBundle()));
			// set default credit price to the second-to-last offer
			if (service.isVirtualCredits()) {
				// For example, 5 offers give index 3, and 1 offer gives index 0.
				creditPriceIndex = Math.max(0, service.getOfferCount() - 2);
			}
			// productType 1 is the non-consumable case, which is rejected for virtual-credit
			// services; the activity closes through onPaymentProcessed with the current payment.
			if (service.isVirtualCredits() && (productType == 1)) {
				// not supported; dismiss
				logWarning("Could not make payment since non-consumable payments are not supported for services with virtual credit sales");
				onPaymentProcessed(payment);
				return;
			}
			// determine which payment type to determine
			if (service.getOfferCount() > 0) {
				// The card flow builds the payment request right away and starts the card steps
				// 500 ms later. Auto-processed services show the processing dialog and start after
				// the same delay.
				if (service.getServiceType() == 4) {
					showDialog(DIALOG_PROCESSING);
					createPaymentRequest();
					handler.postDelayed(new CardPaymentStarter(this), 500);
				} else if (service.isAutoProcessed()) {
					// show "please wait" dialog
					showDialog(DIALOG_PROCESSING);
					handler.postDelayed(new AutoPaymentStarter(this), 500);
				} else {
					// show simple payment information dialog
					logInfo("Show payment dialog");
					// The button-order feature must be on the factory before showDialog builds the
					// payment message dialog.
					dialogFactory.setFeature("DialogFactory.FEATURE_REVERSE_BUTTON_ORDER",
							String.valueOf(service.isReverseButtonOrder()));
					removeDialog(DIALOG_LOADING);
					showDialog(DIALOG_PAYMENT_MESSAGE);
					Statistics.logEvent("Payment dialog displayed", getServiceParams());
				}
			} else {
				debug.warn("Price count is "+service.getOfferCount());
			}
		}
	}

	@Override
	public void finish() {
		// leave feedback on app state if settings dictate it to our requestor
		if (uiFinishKey != null) {
			SharedPreferences.Editor ed = getSharedPreferences("com.fortumo.android.PREFS", MODE_PRIVATE).edit();
			ed.putBoolean(uiFinishKey, true);
			apply(ed);		
		}
		super.finish();
	}

	/**
	 * Appends a zero-priced placeholder offer to the service, builds a payment message for it,
	 * saves the message to the payment store's database, closes the store and shows the widget.
	 * The service must be non-null.
	 */
	private void showWidgetDialog() {
		// add a zero-priced placeholder offer
		final Offer offer = new Offer();
		offer.setPricecode("0");
		offer.setCreditBase("0");
		offer.setPriceCurrency("EUR");
		offer.setPriceAmount("0.00");
		offer.setEnabled(true);
		offer.setKeyword("unknown");
		offer.setShortcode("unknown");
		service.addOffer(offer);
		// create payment message
		final Builder builder = new Builder(service);
		builder.withUserId(TelephonyInfo.getUserId(this));
		builder.withProduct(productName, productType);
		builder.withOffer(offer);
		payment = builder.build();
		// store payment message
		final PaymentStore store = PaymentStore.getInstance(getApplicationContext());
		final SQLiteDatabase db = store.getDatabase();
		payment.save(db);
		store.close();
		// show widget UI
		showDialog(DIALOG_WIDGET);
	}

	@Override
	public void onPaymentProcessed(PaymentMessage message) {
		debug.log("activity.onPaymentProcessed(message)");
		removeDialog(DIALOG_PROCESSING);
		if (message != null) {
			Statistics.setParam("message status", Integer.toString(message.getBillingStatus()));
		}
		runOnUiThread(new PaymentResultRunnable(this, message));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("com.fortumo.android.key.FETCHING", fetching);
		outState.putInt("com.fortumo.android.key.FETCHING_ERROR_CODE", fetchingErrorCode);
		outState.putString(EXTRA_SERVICE_ID, serviceId);		
		outState.putString(EXTRA_IN_APP_SECRET, appSecret);
		outState.putString(EXTRA_DISPLAY_STRING, displayString);
		if (service != null) {
			outState.putBundle("com.fortumo.android.bundle.SERVICE", service.toBundle());
			outState.putInt("com.fortumo.android.key.CREDIT_PRICE_INDEX", creditPriceIndex);
		}
		if (actionDialogBuilder != null) {
			outState.putBundle("com.fortumo.android.bundle.ACTION_DIALOG_BUILDER",
					actionDialogBuilder.saveState());
		}
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		debug.log("configuration changed");
	}

	/**
	 * Reports the "use alternative method" status with RESULT_OK, and broadcasts it only if no
	 * status broadcast was sent before.
	 */
	public void finishWithSuccess() {
		removeDialog(DIALOG_WIDGET);
		final Intent result = new Intent();
		result.putExtra(RESULT_BILLINGSTATUS, MpUtils.MESSAGE_STATUS_USE_ALTERNATIVE_METHOD);
		result.putExtra(RESULT_PRODUCT_NAME, productName);
		result.putExtra(RESULT_SERVICE_ID, serviceId);
		setResult(RESULT_OK, result);
		if (!resultSent){
			PaymentMessage.broadcastStatusChange(this, MpUtils.MESSAGE_STATUS_USE_ALTERNATIVE_METHOD,
					serviceId, productName);
			resultSent = true;
		}
		finish();
	}

	/**
	 * Reports NOT_SENT with RESULT_CANCELED, and broadcasts only if resultSent is still false.
	 */
	public void cancelPayment() {
		removeDialog(DIALOG_WIDGET);
		final Intent result = new Intent();
		result.putExtra(RESULT_BILLINGSTATUS, MpUtils.MESSAGE_STATUS_NOT_SENT);
		result.putExtra(RESULT_PRODUCT_NAME, productName);
		result.putExtra(RESULT_SERVICE_ID, serviceId);
		setResult(RESULT_CANCELED, result);
		debug.log("activity.cancel()");
		if (!resultSent){
			PaymentMessage.broadcastStatusChange(this, MpUtils.MESSAGE_STATUS_NOT_SENT, 
					serviceId, productName);
			resultSent = true;
		}
		finish();
	}

	/**
	 * Reports NOT_SENT under RESULT_OK without a service id extra. It broadcasts without checking
	 * or setting resultSent.
	 */
	public void finishWithFailure() {
		removeDialog(DIALOG_WIDGET);
		setResult(RESULT_OK, new Intent().putExtra(RESULT_PRODUCT_NAME, productName)
				.putExtra(RESULT_BILLINGSTATUS, MpUtils.MESSAGE_STATUS_NOT_SENT));
		PaymentMessage.broadcastStatusChange(this, MpUtils.MESSAGE_STATUS_NOT_SENT,
				serviceId, productName);
		finish();
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	/**
	 * With a payment and a bound service, cancellation is delegated to the service; when there is
	 * no finish key, resultSent is preset so a later cancelPayment or finishWithSuccess does not
	 * broadcast again. Otherwise, it cancels locally through cancelPayment.
	 */
	final void stopPayment() {
		if ((payment != null) && (mpService != null)) {
			if (uiFinishKey==null){
				resultSent = true;
			}
			mpService.cancelPayment(payment);
		} else {
			cancelPayment();
		}
	}
	
	/**
	 * Detaches the fetcher. The service is stopped only if its current listener has this
	 * activity's hash code, so a service serving another listener keeps running.
	 */
	final void tearDown() {
		debug.log("MpActivity.tearDown()");
		removeDialog(DIALOG_LOADING);

		if (serviceFetcher != null) {
			serviceFetcher.setListener(null);
			serviceFetcher = null;
		}

		if (mpService != null && mpService.getListener() != null &&
				mpService.getListener().hashCode() == hashCode()) {
			mpService.setListener(null);
			mpService.stopSelf();
			mpService = null;
		}
	}

	@Override
	public void onPaymentResult(CardStep response, PaymentMessage message, int requestCode) {
		if (activityId == requestCode) {
			removeDialog(DIALOG_LOADING);
			if (response.getNextIntent() != null) {
				if (actionDialogBuilder != null) {
					actionDialogBuilder.setStatusMessage(null);
				}
				removeDialog(DIALOG_ACTION);
				mpService.handleCommand(response.getNextIntent());
			} else if (response.getPrompt() != null) {
				if (actionDialogBuilder != null) {
					actionDialogBuilder.setStatusMessage(null);
				}
				removeDialog(DIALOG_ACTION);
				if (payment.getBillingStatus() == MpUtils.MESSAGE_STATUS_BILLED) {
					if (actionDialogBuilder != null) {
						// pass the success message to the action dialog through its state map
						actionDialogBuilder.getParams().put("__success__", response.getPrompt());
						showDialog(DIALOG_ACTION);
					}
				} else {
					Toast.makeText(this, response.getPrompt(), Toast.LENGTH_LONG).show();				
					finish();
				}
			} else if (response.getHint() != null) {
				if (actionDialogBuilder != null) {
					actionDialogBuilder.showError(response.getHint());					
				}
				Toast.makeText(this, response.getHint(), Toast.LENGTH_LONG).show();
			} else if (message != null) {
				if (actionDialogBuilder != null) {
					actionDialogBuilder.setStatusMessage(null);
				}
				finish();
			} else {
				if (actionDialogBuilder != null) {
					actionDialogBuilder.showError("network");
				}
			}
		}
	}

	@Override
	public void onError(ServiceException e) {
		String msgId;
		switch (e.getCode()) {
			case -73:
			case -2:
				msgId = "cc_connection_error";
				break;
			case -72:
				msgId = "fetching_fail_airplane_mode_enabled";
				break;
			default:
				msgId = "cc_unknown_error";
				break;
		}
		Toast.makeText(this, Localizer.getString(this, msgId), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onActionDialogBuilt(final ActionBuilder actionDialogBuilder) {
		this.actionDialogBuilder = actionDialogBuilder;
		int logoResId = getIntent().getIntExtra(MpActivity.EXTRA_ICON_RESOURCE_ID, -1);
		if (logoResId != -1) {
			this.actionDialogBuilder.setIcon(logoResId);
		}
		// remove old dialogs
		if(service.getServiceType() == 4) {
			removeDialog(DIALOG_PROCESSING);
		}
		removeDialog(DIALOG_ACTION);
		// show action dialog
		showDialog(DIALOG_ACTION);
	}

	/**
	 * Managed-dialog ids; onCreateDialog and onPrepareDialog branch on them, so each value must be
	 * unique.
	 */
	static final int
	DIALOG_LOADING           = 0,
	DIALOG_ACTION            = 1,
	DIALOG_PAYMENT_MESSAGE   = 2,
	DIALOG_PROCESSING        = 3,
	DIALOG_TERMS             = 4,
	DIALOG_PAYCONFIRM        = 5,
	DIALOG_CREDITCHOICE      = 6,
	DIALOG_LEGAL             = 7,
	DIALOG_BRIEFPAY          = 8,
	DIALOG_PAYMENT_FAILED    = 9,
	DIALOG_WIDGET            = 13,
	DIALOG_CARDSTATE         = 16;

	/**
	 * Returns a new map on each call, so callers can add their own entries without affecting each
	 * other.
	 */
	final Map<String, String> getServiceParams() {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("service id", serviceId);
		return params;
	}

	/**
	 * Returns without building anything when MpService is not bound, leaving payment as it was. A
	 * missing display string defaults to the selected offer's service id. For type 4, the caller's
	 * price is applied if either the amount or the currency was given.
	 */
	private void createPaymentRequest() {
		if (mpService == null) {
			return;
		}
		// create payment message
		final Builder builder = new Builder(service);
		builder.withOfferIndex(creditPriceIndex);
		builder.withUserId(TelephonyInfo.getUserId(this));
		builder.withProduct(productName, productType);
		// pass display name from products
		if (displayString == null) {
			displayString = service.getOffer(creditPriceIndex).getServiceId();
		}
		if (service.getServiceType() == 4) {
			if (priceAmount != null || priceCurrency != null) {
				builder.withPrice(priceAmount, priceCurrency);
			}
		}
		payment = builder.build();
	}

	/**
	 * Resets activityId to 0 before handing the payment to the service, so onPaymentResult
	 * afterwards reacts only to request code 0. The "Payment accepted" event is skipped for
	 * service type 4, while the statistics params are set for every type.
	 */
	final void trackPaymentAccepted() {
		if (mpService != null) {
			if(payment != null) {
				activityId = 0;
				mpService.processPayment(payment);
				Statistics.setParam("currency", payment.getPriceCurrency());
				Statistics.setParam("user id", payment.getUserId());
				Statistics.setParam("virtual credits", service.isVirtualCredits());
				String doubleOptIn = Boolean.toString(payment.getOptinStatus() != 0);
				TelephonyInfo.CarrierInfo carrier = TelephonyInfo.getCarrierInfo(this);
				String mobileCountryCode = carrier.getMcc();
				String mobileNetworkCode = carrier.getMnc();

				Map<String, String> params = getServiceParams();
				params.put("Double opt-in", doubleOptIn);
				params.put("mcc", mobileCountryCode);
				params.put("mnc", mobileNetworkCode);
				if(!(service.getServiceType() == 4)) {
					Statistics.logEvent("Payment accepted", params);
				}
			}
		}
	}

	/**
	 * Builds the request, then hands it over; if MpService is not bound, both steps skip their
	 * work.
	 */
	final void beginPayment() {
		createPaymentRequest();
		trackPaymentAccepted();
	}

}
