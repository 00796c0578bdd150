/*
 * Shows a dialog listing the colours passed to newInstance. Each row is painted in its own colour
 * and labelled with its hex code, and a tick follows the one equal to the selected colour. The
 * colours and the selection travel in the fragment's arguments bundle, so they come back when the
 * framework recreates the fragment. The listener is a plain field, so it has to be set again after
 * that. Tapping a row hands that row's colour to the listener when one is set.
 */
package com.selsafen.colorchooser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Lists the offered colours, each on its own colour with the current one ticked; a tap hands the
 * colour to the listener.
 */
public final class ColorPickerDialog extends DialogFragment {

    public interface ColorSelectedListener {
        void onColorSelected(int color);
    }

    private ColorSelectedListener listener;

    public static ColorPickerDialog newInstance(int[] colors, int selectedColor) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        Bundle args = new Bundle();
        args.putIntArray("colors", colors);
        args.putInt("selected", selectedColor);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnColorSelectedListener(ColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int[] colors = getArguments().getIntArray("colors");
        final int selected = getArguments().getInt("selected");
        String[] names = new String[colors.length];
        for (int i = 0; i < colors.length; i++) {
            // The mask drops the alpha byte, so only RGB is printed: 0xFF123456 becomes "#123456".
            // The tick needs an exact int match, alpha included.
            names[i] = String.format("#%06X", colors[i] & 0xFFFFFF) + (colors[i] == selected ? "  \u2713" : "");
        }
        ArrayAdapter<String> swatches = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setBackgroundColor(colors[position]);
                // Text is black on light colours (luminance above 0.5) and white on dark ones, so
                // the label stays readable on its own background.
                row.setTextColor(Color.luminance(colors[position]) > 0.5f ? Color.BLACK : Color.WHITE);
                return row;
            }
        };
        return new AlertDialog.Builder(getActivity())
                .setAdapter(swatches, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // which is the tapped row's position, and it indexes the same colors
                            // array the rows were built from.
                            listener.onColorSelected(colors[which]);
                        }
                    }
                }).create();
    }
}
