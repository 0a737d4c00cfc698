/*
 * Action that groups other actions under one name and, when executed, hands them to the flow
 * callback as a PaymentDialog together with the values collected through addParam. It is rebuilt
 * from a Bundle and written back to one with the same keys, storing nested actions as numbered
 * sub-bundles next to a count. The actions list may be null, so every method that walks it first
 * turns null into a count of zero.
 */
package payment.lib;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mp.lib.model.ActionFactory;
import mp.lib.model.Action;
import mp.lib.model.PaymentFlow.FlowCallback;
import mp.lib.model.PaymentMessage;
import mp.lib.model.ServiceInfo;

public class PredefinedAction implements Action {

	private final String name;
	private Map results;
	private final List actions;

	public PredefinedAction(String name, List actions) {
		this.name = name;
		this.actions = actions;
		this.results = new HashMap();
	}
	
	public PredefinedAction(Context context, ServiceInfo serviceInfo, Bundle bundle) {
		results = new HashMap();
		// A missing or non-positive count leaves actions null rather than empty; getBundle then
		// writes no count, so the null state survives a round trip.
		int count = bundle.getInt("com.fortumo.android.bundle.ACTION_COUNT", 0);
		name = bundle.getString("com.fortumo.android.bundle.NAME");
		if (count > 0) {
			actions = new ArrayList();
			for (int i = 0; i < count; i++) {
				Bundle action = bundle.getBundle("com.fortumo.android.bundle.ACTION_"
						+ i);
				Action a = ActionFactory.createAction(context, serviceInfo, action);
				// Entries the factory cannot rebuild are skipped, so the list can end up shorter
				// than the stored count, and getBundle will then write the smaller count.
				if (a != null) {
					Logger.debug.debug("Adding " + a.getName()
							+ " to predefined actions");
					actions.add(a);
				} else {
					Logger.debug.debug("Trying to deserialize CCB action but it is null");
				}
			}
		} else {
			actions   = null;
		}
	}
	
	/**
	 * Actions are keyed by name; if two share a name the later one replaces the earlier.
	 */
	private Map actionMap() {
		int count = actions != null ? actions.size() : 0;
		
		Map actionMap = new HashMap();
		for (int i = 0; i < count; i++) {
			final Action action = (Action) actions.get(i);
			actionMap.put(action.getName(), action);
		}
		return actionMap;
	}

	@Override
	public Bundle getBundle() {
		int count = actions != null ? actions.size() : 0;

		Bundle b = new Bundle();
		b.putString("com.fortumo.android.bundle.TYPE", "ui_predefined");
		b.putString("com.fortumo.android.bundle.NAME", name);
		if (count > 0) {
			b.putInt("com.fortumo.android.bundle.ACTION_COUNT", count);
			for (int i = 0; i < count; i++) {
				final Action action = (Action) actions.get(i);
				b.putBundle("com.fortumo.android.bundle.ACTION_" + i,
						action.getBundle());
			}
		}
		Logger.debug.debug("bundle: " + b.toString());
		return b;
	}
	
	@Override
	public void addParam(Action.ActionParam param) {
		// Params with a null name or value are dropped; a repeated name overwrites the earlier
		// value.
		if (param != null && param.getName() != null && param.getValue() != null) {
			results.put(param.getName(), param.getValue());
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		int count = actions != null ? actions.size() : 0;
		
		String names = "";
		for (int i = 0; i < count; i++) {
			if (names.length() != 0) {
				names += ",";
			}
			names += ((Action) actions.get(i)).getName();
		}
		return getName() + " actions: [" + names + "]";
	}

	@Override
	public void execute(ServiceInfo serviceInfo, PaymentMessage message,
			Map params, FlowCallback callback) {
		callback.onActionDialogBuilt(new PaymentDialog(serviceInfo, name, results, actionMap()));
	}
}
