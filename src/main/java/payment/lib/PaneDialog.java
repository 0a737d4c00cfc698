package payment.lib;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobilepayment.Statistics;
import mp.lib.model.Action;
import mp.lib.model.ActionFactory;
import mp.lib.model.ServiceInfo;

/**
 * The dialog of a server-defined step (a prompt or a dialog action): its panes, an OK button
 * that sends the step's action with the values entered, and a cancel button that ends the payment.
 */
public class PaneDialog extends ActionBuilder implements View.OnClickListener, WebPaneListener {
    /**
     * Keys are prefixed so they don't clash with other entries in the same bundle.
     */
    private static final String KEY = PrefsUtils.SDK_PREFIX + ".key.";

    private final String title;
    private final List<Pane> panes;
    private final Action action;
    private final HashMap<String, String> params = new HashMap<String, String>();
    private int iconRes = -1;
    private View content;

    public PaneDialog(String title, List<Pane> panes, Action action) {
        this.title = title;
        this.panes = panes;
        this.action = action;
    }

    /**
     * Rebuilds the dialog from a saveState bundle, so both must use the same keys.
     */
    @SuppressWarnings("unchecked")
    PaneDialog(Context context, ServiceInfo service, Bundle state) {
        title = state.getString(KEY + "TITLE");
        iconRes = state.getInt(KEY + "ICON", -1);
        panes = new ArrayList<Pane>();
        // A missing count reads as 0, which gives a dialog with no panes.
        for (int i = 0; i < state.getInt(KEY + "PANE_COUNT"); i++) {
            panes.add(Pane.restore(state.getString(KEY + "KIND_" + i), state.getBundle(KEY + "PANE_" + i)));
        }
        action = ActionFactory.createAction(context, service, state.getBundle(KEY + "ACTION"));
        // Unchecked cast: saveState stores the params HashMap<String, String>.
        Map saved = (Map) state.getSerializable(KEY + "PARAMS");
        if (saved != null) {
            params.putAll(saved);
        }
    }

    @Override
    public void setIcon(int iconRes) {
        this.iconRes = iconRes;
    }

    @Override
    public Dialog createDialog(Context context, DialogFactory factory) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (iconRes != -1) {
            ImageView icon = new ImageView(context);
            icon.setImageResource(iconRes);
            layout.addView(icon);
        }
        for (Pane pane : panes) {
            // Web panes report link clicks through onUrl, which navigates to the URL.
            if (pane instanceof WebPane) {
                ((WebPane) pane).setListener(this);
            }
            layout.addView(pane.createView(context, factory));
        }
        // Kept so onClick and saveState can find the pane views inside it.
        content = layout;
        // Button slots are OK, none and cancel.
        return factory.createCustomDialog(title, new String[] {Localizer.getString(context, "ok"), null,
                Localizer.getString(context, "cancel")}, layout, this);
    }

    @Override
    public void onDialogShown(Context context, Dialog dialog, DialogFactory factory) {
        Statistics.logEvent("Dialog step displayed");
    }

    @Override
    public void onClick(View v) {
        // Id 5 ends the payment without validating or sending anything.
        if (v.getId() == 5) {
            navigate("sdk:finish");
            return;
        }
        boolean valid = true;
        for (Pane pane : panes) {
            // &= instead of && so every pane's validate runs, not just those before the first
            // failure.
            valid &= pane.validate(content);
        }
        if (!valid) {
            return;
        }
        // Values are added only after every pane passed. A pane with a null param only shows
        // content.
        for (Pane pane : panes) {
            String param = pane.getParam();
            if (param != null) {
                String value = pane.getValue(content);
                // Kept in params too, so getParams and saveState carry the entered values.
                params.put(param, value);
                action.addParam(new Action.ActionParam(param, value, true, null));
                if (pane.isRemembered()) {
                    PaneUtils.storeValue(v.getContext(), param, value);
                }
            }
        }
        sendAction(action);
    }

    @Override
    public void onUrl(String url) {
        navigate(url);
    }

    @Override
    public Map getParams() {
        return params;
    }

    @Override
    public Bundle saveState() {
        Bundle b = new Bundle();
        b.putString(KEY + "ATYPE", "PANES");
        b.putString(KEY + "TITLE", title);
        b.putInt(KEY + "ICON", iconRes);
        b.putInt(KEY + "PANE_COUNT", panes.size());
        for (int i = 0; i < panes.size(); i++) {
            Pane pane = panes.get(i);
            b.putString(KEY + "KIND_" + i, Pane.kindOf(pane));
            // Before createDialog there are no views, so the pane's own bundle stands in for
            // entered values.
            b.putBundle(KEY + "PANE_" + i, content != null ? pane.collectState(content) : pane.toBundle());
        }
        b.putBundle(KEY + "ACTION", action.getBundle());
        b.putSerializable(KEY + "PARAMS", params);
        return b;
    }

    @Override
    public void onSuccess(String reason) {
        Statistics.logEvent("Dialog step successful");
    }

    @Override
    public void onFailure(String reason) {
        Map<String, String> fields = new HashMap<String, String>();
        if (reason != null) {
            fields.put("reason", reason);
        }
        Statistics.logEvent("Dialog step failed", fields);
    }
}
