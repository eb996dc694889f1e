/*
 * Feeds a list with one or two header rows, followed by the saved login history entries for
 * patrons other than the current one. The history snapshot and the header count are both fixed at
 * construction. getItem, getItemId and getView each shift the position by headerCount to reach an
 * entry. Header rows have no item, and getView tells them apart by getItem returning null.
 */
package ca.caltedor.meescan;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class HistoryAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private Context context;
    /**
     * This is 1 when no current patron code is set and 2 otherwise; the second header names the
     * current patron.
     */
    private int headerCount = 0;

    /**
     * Filled from getOtherEntries, so any entry whose code matches the current patron code is left
     * out.
     */
    private final ArrayList entries;

    HistoryAdapter(Context context) {

        this.entries = LoginHistory.getInstance().getOtherEntries();
        this.inflater = LayoutInflater.from(context);
        this.context = context;

        this.headerCount = TextUtils.isEmpty(AppState.getInstance().getPatronCodeOrEmpty()) ? 1 : 2;
    }

    @Override
    public PatronEvent getItem(int position) {

        // With headerCount 2, position 3 maps to entries index 1.
        if (position >= headerCount)
            return (PatronEvent) entries.get(position - headerCount);
        return null;
    }

    @Override
    public int getCount() {
        return headerCount + entries.size();
    }

    @Override
    public long getItemId(int position) {

        // Entries get ids counting up from 0 and headers get negative ids, so the two never
        // collide: position 0 gives -1 and position 1 gives -2.
        if(position >= headerCount)
            return position - headerCount;
        return -1 - position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Rows are reused, so both branches below set the subtitle and divider visibility rather
        // than relying on the inflated defaults.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.list_row, parent, false);

        TextView title = convertView.findViewById(R.id.list_row_title);
        TextView subtitle = convertView.findViewById(R.id.list_row_subtitle);
        ImageView imageView = convertView.findViewById(R.id.list_row_icon);
        View divider = convertView.findViewById(R.id.list_divider_bottom);

		PatronEvent p = getItem(position );

        if (p != null) {

            title.setText(p.name);

            String code = p.label;
            // The subtitle prefers the entry's label and falls back to its code when the label is
            // null or empty.
            if(TextUtils.isEmpty(code))
                code = p.code;

            subtitle.setText(code);
            subtitle.setVisibility(View.VISIBLE);

            imageView.setImageResource(R.drawable.ic_person_grey_24dp);

            divider.setVisibility(View.GONE);
        }
        else {

            Resources r = context.getResources();

            // The name falls back from the patron name to the display code, then to the raw patron
            // code.
            String name = AppState.getInstance().getPatronName();
            if(TextUtils.isEmpty(name)) {
                name = AppState.getInstance().getDisplayCode();
                if (TextUtils.isEmpty(name))
                    name = AppState.getInstance().getPatronCodeOrEmpty();
            }

            title.setText((position == 0) ? r.getString(R.string.profile_menu_current) : r.getString(R.string.profile_menu_other_patron, name));
            subtitle.setVisibility(View.GONE);

            imageView.setImageResource((position == 0) ? R.drawable.ic_scan : R.drawable.ic_manual);
            // The divider separates the last header from the first entry, and it is hidden when
            // there are no entries.
            if(position == headerCount - 1 && entries.size() > 0)
                divider.setVisibility(View.VISIBLE);
            else
                divider.setVisibility(View.GONE);
        }
        return convertView;
    }
}
