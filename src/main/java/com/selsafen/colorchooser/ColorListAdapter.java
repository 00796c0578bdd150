/*
 * Turns ColorItem objects into list rows built from the platform's one-line text layout. A header
 * row gets bold text and cannot be selected. Any other row shows its title with a swatch of its
 * colour drawn on the right. The constructor adds no items, so callers fill the adapter through
 * ArrayAdapter's add methods.
 */
package com.selsafen.colorchooser;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Rows of ColorItems: a header as bold text, the others with a swatch of their colour.
 */
public final class ColorListAdapter extends ArrayAdapter<ColorItem> {

    public ColorListAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers report themselves as disabled, so the list ignores taps on them.
        return !getItem(position).isHeader;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) LayoutInflater.from(getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false);
        ColorItem item = getItem(position);
        row.setText(item.titleRes);
        if (item.isHeader) {
            row.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            GradientDrawable swatch = new GradientDrawable();
            swatch.setColor(item.color);
            swatch.setSize(48, 48);
            row.setCompoundDrawablesWithIntrinsicBounds(null, null, swatch, null);
        }
        return row;
    }
}
