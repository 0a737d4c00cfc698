package mp.lib.model;

import android.os.Bundle;

import java.util.ArrayList;

import payment.lib.PrefsUtils;

/**
 * Name and parameters shared by the service's actions, and their Bundle form: the type and name
 * under the keys ActionFactory reads, the parameters as a list.
 */
public abstract class BaseAction implements Action {
    /**
     * Prefix for every bundle key, e.g. KEY + "NAME" for the name.
     */
    public static final String KEY = PrefsUtils.SDK_PREFIX + ".bundle.";

    private final String name;
    private final ArrayList<ActionParam> params = new ArrayList<ActionParam>();

    protected BaseAction(String name) {
        this.name = name;
    }

    @SuppressWarnings("unchecked")
    protected BaseAction(Bundle bundle) {
        this.name = bundle.getString(KEY + "NAME");
        // A bundle without a parameter list gives an action with no parameters. A missing name
        // gives null.
        ArrayList<ActionParam> saved = (ArrayList<ActionParam>) bundle.getSerializable(KEY + "PARAMS");
        if (saved != null) {
            params.addAll(saved);
        }
    }

    /** The type name ActionFactory builds this action from. */
    protected abstract String getType();

    @Override
    public String getName() {
        return name;
    }

    /** A parameter replaces an earlier one of the same name. */
    @Override
    public synchronized void addParam(ActionParam param) {
        for (int i = 0; i < params.size(); i++) {
            if (params.get(i).getName().equals(param.getName())) {
                // The replaced parameter keeps its position in the list.
                params.set(i, param);
                return;
            }
        }
        // New names go to the end, so the list keeps the order they were added in.
        params.add(param);
    }

    public synchronized ActionParam getParam(String name) {
        for (ActionParam p : params) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    public synchronized ArrayList<ActionParam> getParams() {
        // A copy, so callers can iterate it without holding the lock.
        return new ArrayList<ActionParam>(params);
    }

    @Override
    public Bundle getBundle() {
        Bundle b = new Bundle();
        // The type is written for ActionFactory. The Bundle constructor does not read it back.
        b.putString(KEY + "TYPE", getType());
        b.putString(KEY + "NAME", name);
        b.putSerializable(KEY + "PARAMS", getParams());
        return b;
    }
}
