/*
 * Supplies autocomplete suggestions fetched from a remote lookup service. The Filter calls search
 * for each constraint on its worker thread, and search hits the route or stop lookup chosen by
 * searchType, turning each returned Title and SubTitle into an Option. publishResults then swaps
 * that list into the results field read by getCount, getItem and getView. The adapter serves these
 * items itself rather than from the ArrayAdapter's own storage. suppressFilter lets a caller skip
 * exactly one search and keep the current results.
 */
package com.cylafen.transit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.cylafen.transit.goog.R;
import com.cylafen.transit.settings.Option;
import com.cylafen.transit.settings.Preferences;
import com.cylafen.transit.util.ServiceUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AutoCompleteAdapter extends ArrayAdapter implements Filterable {
    /**
     * Null until the first filter pass publishes; getCount reports 0 while it is null.
     */
    private ArrayList<Option> results;
    private Context context;
    private String searchType;
    /**
     * When set, the next non-null filter pass skips the network search once and clears the flag.
     */
    public boolean suppressFilter = false;
    private Preferences settings;

    public AutoCompleteAdapter(String searchType, Context context, Preferences settings) {
        super(context, R.layout.autocomplete_layout);
        this.searchType = searchType;
        this.context = context;
        this.settings = settings;
    }

    /**
     * Returns an empty or partial list on any of the caught failures, which are only printed. A
     * searchType that is neither lookup leaves the response as the empty string.
     */
    private ArrayList<Option> search(String input) {
        String response = "";
        ArrayList<Option> objects = new ArrayList<>();
        try {
            if (this.searchType.equals("lookupRoute")) {
                // URLEncoder encodes the typed text as UTF-8, so Main St becomes Main+St; the
                // agency group is appended without encoding.
                response = ServiceUtils.callService("http://transit-service.example/svc/StopRest.svc/lookupRoute?agencygroup=" + this.settings.getAgencyGroup() + "&route=" + URLEncoder.encode(input, "UTF-8"), "lookupRoute", ServiceUtils.getAndroidId(this.context), this.settings);
            } else if (this.searchType.equals("lookupStop")) {
                response = ServiceUtils.callService("http://transit-service.example/svc/StopRest.svc/lookupStop?agencygroup=" + this.settings.getAgencyGroup() + "&stop=" + URLEncoder.encode(input, "UTF-8"), "lookupStop", ServiceUtils.getAndroidId(this.context), this.settings);
            }
            JSONArray optionsArray = ServiceUtils.parseJsonArray(response);
            for (int i = 0; i < optionsArray.length(); i++) {
                // A non-object entry throws JSONException, and the catch then returns the options
                // gathered before it.
                JSONObject obj = optionsArray.getJSONObject(i);
                Option option = new Option();
                option.name = obj.optString("Title").trim();
                option.description = obj.optString("SubTitle").trim();
                objects.add(option);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return objects;
    }

    /**
     * Returns the names in display order. It loops to getCount, so the list is empty before any
     * results exist.
     */
    public final ArrayList<String> getAllItems() {
        ArrayList<String> items = new ArrayList<>();
        for (int i = 0; i < getCount(); i++) {
            String entry = getResult(i).name;
            System.out.println("Adding '" + entry + "' to getAllItems()");
            items.add(entry);
        }
        return items;
    }

    @Override
    public final int getCount() {
        return this.results == null ? 0 : this.results.size();
    }

    @Override
    public final Object getItem(int index) {
        return getResult(index);
    }

    /**
     * Callers keep index below getCount; since getCount is 0 while results is null, loops bounded
     * by it never reach a null list.
     */
    private Option getResult(int index) {
        return this.results.get(index);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        Option option = getResult(position);
        // Inflates a new row on every call and does not reuse convertView.
        View autocomplete = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.autocomplete_layout, null);
        TextView title = (TextView) autocomplete.findViewById(R.id.Title);
        title.setText(option.name);
        // Rows without a subtitle leave the SubTitle view as the layout sets it and get 8 more
        // pixels of top and bottom padding.
        if (option.description.length() > 0) {
            TextView subTitle = (TextView) autocomplete.findViewById(R.id.SubTitle);
            subTitle.setText(option.description);
            subTitle.setVisibility(View.VISIBLE);
        } else {
            autocomplete.setPadding(autocomplete.getPaddingLeft(), autocomplete.getPaddingTop() + 8, autocomplete.getPaddingRight(), autocomplete.getPaddingBottom() + 8);
        }
        return autocomplete;
    }

    @Override
    public final Filter getFilter() {
        // Returns a new Filter on each call. The filter keeps no state of its own and reads and
        // writes the adapter's fields.
        return new Filter() {
            @Override
            protected final FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint keeps the current results with count 0, so publishResults
                // invalidates the list.
                filterResults.values = AutoCompleteAdapter.this.results;
                if (constraint != null) {
                    // A suppressed pass keeps the current results instead of searching again.
                    if (!AutoCompleteAdapter.this.suppressFilter) {
                        // Filter runs performFiltering off the UI thread, so this network call
                        // does not block the screen.
                        filterResults.values = AutoCompleteAdapter.this.search(constraint.toString());
                    } else {
                        // Clearing the flag here limits suppression to a single pass.
                        AutoCompleteAdapter.this.suppressFilter = false;
                    }
                    filterResults.count = ((ArrayList<Option>) filterResults.values).size();
                }
                return filterResults;
            }

            @Override
            protected final void publishResults(CharSequence constraint, FilterResults results) {
                // The list that getCount and getView read changes here, on the UI thread.
                AutoCompleteAdapter.this.results = (ArrayList<Option>) results.values;
                if (results == null || results.count <= 0) {
                    AutoCompleteAdapter.this.notifyDataSetInvalidated();
                } else {
                    AutoCompleteAdapter.this.notifyDataSetChanged();
                }
            }
        };
    }
}
