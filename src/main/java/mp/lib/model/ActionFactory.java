/*
 * Builds Action objects either from a Bundle, chosen by its type key, or from an XML pull parser
 * positioned on an action element. parseActionAt reads the element's attributes to pick and build
 * the concrete action, then walks its children, collecting params and nested actions, and attaches
 * the params last. Nested actions are parsed recursively through parseActions with response type
 * 3, and parseParam reads each param element. Errors during the child walk are logged and
 * swallowed, so a partly parsed action may still be returned.
 */
package mp.lib.model;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import payment.lib.DialogAction;
import payment.lib.Logger;
import payment.lib.MoAction;
import payment.lib.PaymentAction;
import payment.lib.PredefinedAction;
import payment.lib.PromptAction;
import payment.lib.TriggerAction;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ActionFactory {

	/**
	 * Matches the type key case-insensitively; a missing or unrecognised type throws
	 * IllegalArgumentException, because equalsIgnoreCase with a null argument returns false.
	 */
	public static Action createAction(Context context, ServiceInfo service, Bundle bundle) {
		String type = bundle.getString("com.fortumo.android.bundle.TYPE");
		if ("http_request".equalsIgnoreCase(type)) {
			return new CardStep(context, service, bundle);
		}
		if ("payment".equalsIgnoreCase(type)) {
			return new PaymentAction(bundle);
		}
		if ("trigger".equalsIgnoreCase(type)) {
			return new TriggerAction(context, service, bundle);
		}
		if ("mo".equalsIgnoreCase(type)) {
			return new MoAction(context, service, bundle);
		}
		if ("ui_prompt".equalsIgnoreCase(type)) {
			return new PromptAction(context, service, bundle);
		}
		if ("ui_dialog".equalsIgnoreCase(type)) {
			return new DialogAction(bundle);
		}
		if ("ui_predefined".equalsIgnoreCase(type)) {
			return new PredefinedAction(context, service, bundle);
		}
		throw new IllegalArgumentException("xpp contains an unknown action");
	}

	/**
	 * Starts with response type 1, which parseResponseType keeps unless the element's response
	 * attribute names another.
	 */
	public static Action parseAction(Context context, ServiceInfo service, XmlPullParser xpp) {
		return parseActionAt(context, service, xpp, 1);
	}

	/**
	 * Expects xpp on the action's START_TAG, and leaves it on the matching END_TAG or on
	 * END_DOCUMENT. responseType is the fallback, and only http_request elements use it.
	 */
	public static Action parseActionAt(Context context, ServiceInfo service, XmlPullParser xpp, int responseType) {
		Action action = null;
		List params = null;
		List actions = null;
		String type = xpp.getAttributeValue(null, "type");
		if ("http_request".equalsIgnoreCase(type)) {
			String url = xpp.getAttributeValue(null, "url");
			String method = xpp.getAttributeValue(null, "method");
			String name = xpp.getAttributeValue(null, "name");
			// For example, response="CCB_XML" gives 3, while a missing or unrecognised attribute
			// keeps the inherited responseType.
			responseType = parseResponseType(xpp.getAttributeValue(null, "response"), responseType);
			action = new CardStep(context, service, url, method, name, responseType);
		} else if ("payment".equalsIgnoreCase(type)) {
			String name = xpp.getAttributeValue(null, "name");
			String status = xpp.getAttributeValue(null, "status");
			action = new PaymentAction(name, status);
		} else if ("mo".equalsIgnoreCase(type)) {
			String name = xpp.getAttributeValue(null, "name");
			String shortcode = xpp.getAttributeValue(null, "shortcode");
			String content = xpp.getAttributeValue(null, "content");
			action = new MoAction(name, shortcode, content);
		} else if ("ui_prompt".equalsIgnoreCase(type)) {
			int inputType;
			String name = xpp.getAttributeValue(null, "name");
			String param = xpp.getAttributeValue(null, "param");
			String pattern = xpp.getAttributeValue(null, "pattern");
			String label = xpp.getAttributeValue(null, "label");
			String errorLabel = xpp.getAttributeValue(null, "error_label");
			String displayError = xpp.getAttributeValue(null, "display_error");
			String remember = xpp.getAttributeValue(null, "remember");
			// remember defaults to true. Any non-empty value other than "true" in any case turns
			// it off, because Boolean.parseBoolean yields false for such text.
			boolean mustRemember = true;
			if (!TextUtils.isEmpty(remember)) {
				mustRemember = Boolean.parseBoolean(remember);
			}
			// A missing or non-numeric input_type falls back to 1; for example, "abc" logs a
			// warning and yields 1.
			String inputTypeStringValue = xpp.getAttributeValue(null, "input_type");
			if (!TextUtils.isEmpty(inputTypeStringValue)) {
				try {
					inputType = Integer.parseInt(inputTypeStringValue);
				} catch (NumberFormatException ex) {
					Logger.debug.warn("invalid inputType:" + inputTypeStringValue, ex);
					inputType = 1;
				}
			} else {
				inputType = 1;
			}
			action = new PromptAction(name, param, pattern, label, errorLabel, displayError, mustRemember, inputType);
		} else if ("ui_dialog".equalsIgnoreCase(type)) {
			// DialogAction reads its own element from the parser and is returned at once, skipping
			// the child walk below. If its constructor throws, the exception is logged and action
			// stays null, so the walk still runs and null is returned.
			try {
				return new DialogAction(xpp);
			} catch (Exception e) {
				Logger.logException(e);
			}
		} else if ("ui_predefined".equalsIgnoreCase(type)) {
			String name = xpp.getAttributeValue(null, "name");
			// The list goes to PredefinedAction before it is filled, so nested actions that
			// parseActions adds below end up inside that action.
			actions = new ArrayList();
			action = new PredefinedAction(name, actions);
		} else {
			throw new IllegalArgumentException("xpp contains an unknown action " + type);
		}
		try {
			// Walks the direct children up to the closing tag. The params and actions helpers
			// consume their own subtrees, so the END_TAG that stops this loop is the action's own.
			for (int event = xpp.next(); event != XmlPullParser.END_DOCUMENT && event != XmlPullParser.END_TAG; event = xpp.next()) {
				if (xpp.getEventType() == XmlPullParser.START_TAG) {
					if (xpp.getName().equalsIgnoreCase("params")) {
						if (params == null) {
							params = new ArrayList();
						}
						parseParams(context, service, xpp, params);
					} else if (xpp.getName().equalsIgnoreCase("actions")) {
						if (actions == null) {
							actions = new ArrayList();
						}
						parseActions(context, service, xpp, actions);
					}
				}
			}
		} catch (Exception ex) {
			Logger.debug.error("ActionFactory.getAction: " + ex.getMessage());
		}
		// Params are attached only after the whole element is read, and in document order.
		if (action != null && params != null) {
			for (Object param : params) {
				action.addParam((Action.ActionParam) param);
			}
		}
		return action;
	}

	/**
	 * Consumes the children of an actions element up to its END_TAG; each action child is parsed
	 * recursively with response type 3.
	 */
	private static void parseActions(Context context, ServiceInfo service, XmlPullParser xpp, List actions) throws IOException, XmlPullParserException {
		int event = xpp.next();
		do {
			if (event == XmlPullParser.END_DOCUMENT || event == XmlPullParser.END_TAG) {
				break;
			}
			if (xpp.getEventType() == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("action")) {
				actions.add(parseActionAt(context, service, xpp, 3));
			}
			event = xpp.next();
		} while (true);
	}

	/**
	 * Has the same loop shape as parseActions, but for param children. parseParam consumes each
	 * param element through its END_TAG, so this loop stops only at the END_TAG of params.
	 */
	private static void parseParams(Context context, ServiceInfo service, XmlPullParser xpp, List params) throws IOException, XmlPullParserException {
		int event = xpp.next();
		do {
			if (event == XmlPullParser.END_DOCUMENT || event == XmlPullParser.END_TAG) {
				break;
			}
			if (xpp.getEventType() == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("param")) {
				parseParam(context, service, xpp, params);
			}
			event = xpp.next();
		} while (true);
	}

	private static void parseParam(Context context, ServiceInfo service, XmlPullParser xpp, List params) throws IOException, XmlPullParserException {
		Pattern pattern = null;
		String paramName = xpp.getAttributeValue(null, "name");
		String paramValue = xpp.getAttributeValue(null, "value");
		String requiredStr = xpp.getAttributeValue(null, "required");
		String regexStr = xpp.getAttributeValue(null, "regex");
		// An invalid regex is silently dropped, leaving the pattern null rather than failing the
		// whole action.
		if (!TextUtils.isEmpty(regexStr)) {
			try {
				pattern = Pattern.compile(regexStr);
			} catch (PatternSyntaxException ex) {
			}
		}
		// required is true only when the attribute reads "true" in any case; a missing attribute
		// or any other text gives false.
		params.add(new Action.ActionParam(paramName, paramValue, requiredStr != null && Boolean.parseBoolean(requiredStr), pattern));
		// Skips ahead to the param's END_TAG so the caller's loop does not take it for the end of
		// params.
		for (int event = xpp.next(); event != XmlPullParser.END_DOCUMENT && event != XmlPullParser.END_TAG; event = xpp.next()) {
		}
	}

	/**
	 * Reads the trigger name from the type attribute, not from name.
	 */
	public static TriggerAction parseTrigger(XmlPullParser xpp) {
		String name = xpp.getAttributeValue(null, "type");
		String pattern = xpp.getAttributeValue(null, "pattern");
		return new TriggerAction(name, pattern);
	}

	/**
	 * Maps the response name case-insensitively: DCB_XML gives 1, CCB_XML gives 3 and UNKNOWN
	 * gives 0. Null or any other name returns defaultType.
	 */
	private static int parseResponseType(String responseName, int defaultType) {
		if ("DCB_XML".equalsIgnoreCase(responseName)) {
			return 1;
		}
		if ("CCB_XML".equalsIgnoreCase(responseName)) {
			return 3;
		}
		if ("UNKNOWN".equalsIgnoreCase(responseName)) {
			return 0;
		} else {
			return defaultType;
		}
	}
}
