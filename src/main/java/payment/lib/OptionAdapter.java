/*
 * Supplies single-choice list rows from a titles array and an optional parallel subtitles array.
 * getCount follows titles only, so subtitles may be shorter. A position with no subtitle yields
 * null and renders as a title-only row. Each row is the platform single-choice CheckedTextView
 * with extra padding and 18dp text. A ViewHolder tag remembers the last title and subtitle shown,
 * so a recycled row is rebuilt only when its text changes.
 */
package payment.lib;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

public class OptionAdapter extends BaseAdapter {
    private String[] titles;
    private String[] subtitles;
    private LayoutInflater inflater;
    private Context context;

    public OptionAdapter(Context context, String[] titles, String[] subtitles) {
        this.titles = titles;
        this.subtitles = subtitles;
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int i) {
        // The item is the title string, and the id is simply the position.
        return titles[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    private String getTitle(int position) {
        if (position >= 0 && position < titles.length) return titles[position];
        return null;
    }

    private String getSubtitle(int position) {
        if (position >= 0 && position < subtitles.length) return subtitles[position];
        return null;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A view without a holder tag is treated as new and inflated again rather than reused.
        if (view != null && view.getTag() != null) {
            holder = (ViewHolder) view.getTag();
        } else {
            view = inflater.inflate(android.R.layout.simple_list_item_single_choice, null);
            // 9dp left and right, 6dp top and bottom, converted to pixels for this device.
            view.setPadding(
                    Localizer.dpToPx(context, 9),
                    Localizer.dpToPx(context, 6),
                    Localizer.dpToPx(context, 9),
                    Localizer.dpToPx(context, 6));
            ((CheckedTextView) view).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

            holder = new ViewHolder();
            view.setTag(holder);
        }
        String title = getTitle(i);
        String subtitle = getSubtitle(i);
        // TextUtils.equals treats two nulls as equal. So a fresh holder still gets filled for any
        // row with a non-null title, and reusing a row that shows "A" with no subtitle for another
        // "A" row skips setText.
        if (!TextUtils.equals(title, holder.title) || !TextUtils.equals(subtitle, holder.subtitle)) {
            // A null or empty subtitle falls back to title-only markup.
            if (TextUtils.isEmpty(subtitle)) {
                ((CheckedTextView) view).setText(Html.fromHtml(String.format(
                        "<font color='#000000'>%s</font>", title)));
            } else {
                ((CheckedTextView) view).setText(Html.fromHtml(String.format(
                        "<font color='#000000'>%s</font><br><small><font color='#006010'>%s</small></font>", title, subtitle)));
            }
            holder.title = title;
            holder.subtitle = subtitle;
        }
        return view;
    }

    public static class ViewHolder {
        public String title;
        public String subtitle;
    }
}
