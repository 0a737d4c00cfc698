package payment.lib;

import android.content.Context;
import android.widget.ArrayAdapter;

/** The labels of a select pane's options. */
class SpinnerAdapter extends ArrayAdapter<String> {
    final SelectPane pane;

    /**
     * resource is the row layout used for each label.
     */
    SpinnerAdapter(SelectPane pane, Context context, int resource, String[] labels) {
        super(context, resource, labels);
        this.pane = pane;
    }
}
