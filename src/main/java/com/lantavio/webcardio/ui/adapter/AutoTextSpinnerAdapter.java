/*
 * Shows a list of objects in the platform's simple one-line row layout. It replaces ArrayAdapter's
 * own filtering with a filter that ignores the typed constraint, so every item stays on offer
 * whatever text is entered.
 */
package com.lantavio.webcardio.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.List;

public class AutoTextSpinnerAdapter<T> extends ArrayAdapter<T> {

    /**
     * Objects shown by the adapter
     */
    private List<T> items;

    /**
     * No filter implement
     */
    private Filter filter = new NoFilter();

    public AutoTextSpinnerAdapter(Context context, List<T> list) {
        super(context, android.R.layout.simple_list_item_1, list);
        this.items = list;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * <p>
     * No additional filtering
     * </p>
     */
    private class NoFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = new FilterResults();
            // Returns the same list the adapter was built with, not a copy, so the count is that
            // list's size at the moment of filtering.
            result.values = items;
            result.count = items.size();
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            notifyDataSetChanged();
        }
    }
}
