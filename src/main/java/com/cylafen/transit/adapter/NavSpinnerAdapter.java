/*
 * Backs a navigation spinner. Its closed view always shows the header and subtitle given to the
 * constructor, whatever is selected, while the drop-down lists fixed entries from a static table.
 * The adapter is handed an array of nulls sized to that table so the item count matches; the
 * labels come from the table, not from those items.
 */
package com.cylafen.transit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cylafen.transit.goog.R;

public final class NavSpinnerAdapter extends ArrayAdapter<String> {
    /**
     * Index 0 is the placeholder entry. Positions index straight into this table, and its length
     * sets the item count.
     */
    private static String[][] menuItems = {{"", ""}, {"Schedule", "Public Transportation"}, {"Favorites", "Public Transportation"}};
    private Context context;
    private String header;
    private String subtitle;

    public NavSpinnerAdapter(Context context, String header, String subtitle) {
        super(context, R.layout.nav_spinner, new String[menuItems.length]);
        this.context = context;
        this.header = header;
        this.subtitle = subtitle;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Ignores position and convertView and inflates a fresh view each time.
        View nav = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.nav_spinner, parent, false);
        ((TextView) nav.findViewById(R.id.NavSpinnerHeader)).setText(this.header);
        ((TextView) nav.findViewById(R.id.NavSpinnerSub)).setText(this.subtitle);
        return nav;
    }

    // The first entry is a placeholder and shows an empty view.
    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (position > 0) {
            View navMenu = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.nav_spinner_menu, parent, false);
            ((TextView) navMenu.findViewById(R.id.NavSpinnerHeader)).setText(menuItems[position][0]);
            ((TextView) navMenu.findViewById(R.id.NavSpinnerSub)).setText(menuItems[position][1]);
            return navMenu;
        }
        // A bare View with no content stands in for position 0 in the drop-down.
        return new View(this.context);
    }
}
