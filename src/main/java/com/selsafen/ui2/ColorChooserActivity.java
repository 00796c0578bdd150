/*
 * Lets the user pick four theme colors (action bar header, navigation menu header, call button,
 * dial pad) from a fixed palette and stores each in default SharedPreferences. loadColors fills
 * the four color fields from preferences, and setupList turns them into list rows. A row click
 * records selectedPosition and opens a ColorPickerDialog wired to the matching listener. Each
 * listener writes the picked color to its field, the row's ColorItem and preferences, then
 * refreshes the list, and resetColors drives the same listeners with resource defaults.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.imoplushd.demo.R;
import com.selsafen.colorchooser.ColorPickerDialog;
import com.selsafen.colorchooser.ColorPickerDialog.ColorSelectedListener;
import com.selsafen.colorchooser.ColorItem;
import com.selsafen.colorchooser.ColorListAdapter;
import com.selsafen.ui2.generic.AppConfig;
import com.selsafen.utils.MiscUtils;

public class ColorChooserActivity extends Activity {

	ColorListAdapter adapter;

	ListView listView;
	/**
	 * Index of the row last clicked; the listeners read it after the dialog returns, so it must be
	 * set before any listener runs.
	 */
	int selectedPosition;

	/**
	 * Hold the current colors; the type constants are only placeholders until loadColors replaces
	 * them in onCreate.
	 */
	int headerColor = COLOR_HEADER;
	int callButtonColor = COLOR_CALL_BUTTON;
	int menuHeaderColor = COLOR_MENU_HEADER;
	private int dialPadColor = COLOR_DIAL_PAD;

	/**
	 * Row type tags matched against ColorItem.type in the click switch; as compile-time constants
	 * they may be used by the field initializers above.
	 */
	private final static int COLOR_HEADER = 1;
	private final static int COLOR_CALL_BUTTON = 2;
	private final static int COLOR_MENU_HEADER = 3;
	private final static int COLOR_DIAL_PAD = 4;

	/**
	 * Each of the four listeners follows this pattern for its own field and preference key; the
	 * field is updated even when no row exists at selectedPosition, but the preference is only
	 * saved when one does.
	 */
	ColorSelectedListener headerListener = new ColorSelectedListener() {
		@Override
		public final void onColorSelected(int pickedColor) {
			headerColor = pickedColor;
			ColorItem item = adapter.getItem(selectedPosition);
			if (item != null) {
				item.color = pickedColor;
				saveColor(AppConfig.actionbarColorKey, pickedColor);
			}
			adapter.notifyDataSetChanged();
		}
	};

	ColorSelectedListener callButtonListener = new ColorSelectedListener() {
		@Override
		public final void onColorSelected(int pickedColor) {
			callButtonColor = pickedColor;
			ColorItem item = adapter.getItem(selectedPosition);
			if (item != null) {
				item.color = pickedColor;
				saveColor(AppConfig.callButtonColorKey, pickedColor);
			}
			adapter.notifyDataSetChanged();
		}
	};

	ColorSelectedListener menuHeaderListener = new ColorSelectedListener() {
		@Override
		public final void onColorSelected(int pickedColor) {
			menuHeaderColor = pickedColor;
			ColorItem item = adapter.getItem(selectedPosition);
			if (item != null) {
				item.color = pickedColor;
				saveColor(AppConfig.menuColorKey, pickedColor);
			}
			adapter.notifyDataSetChanged();
		}
	};

	ColorSelectedListener dialPadListener = new ColorSelectedListener() {
		@Override
		public final void onColorSelected(int pickedColor) {
			dialPadColor = pickedColor;
			ColorItem item = adapter.getItem(selectedPosition);
			if (item != null) {
				item.color = pickedColor;
				saveColor(AppConfig.dialpadColorKey, pickedColor);
			}
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		loadColors();
	}

	private void loadColors() {
		SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(this);
		// Each getInt falls back to the matching color resource when that key has never been
		// saved.
		headerColor = prefs.getInt(AppConfig.actionbarColorKey, getResources().getColor(R.color.primary_app_color));
		menuHeaderColor = prefs.getInt(AppConfig.menuColorKey, getResources().getColor(R.color.navigation_menu_header_color));
		callButtonColor = prefs.getInt(AppConfig.callButtonColorKey, getResources().getColor(R.color.call_button_color));
		dialPadColor = prefs.getInt(AppConfig.dialpadColorKey, getResources().getColor(R.color.dialPadBG));

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_colorchooser);

		listView = (ListView) findViewById(R.id.color_list_view);

		loadColors();
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(new ColorDrawable(MiscUtils.getThemeColor()));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ColorItem item = adapter.getItem(position);
				selectedPosition = position;
				if (item != null) {
					// The palette is rebuilt from the string array on every click;
					// Color.parseColor throws IllegalArgumentException on an entry it cannot
					// parse, and an empty array leaves availableColors null.
					String[] availableColorStrings = getResources().getStringArray(R.array.default_color_choice_values);
					int[] availableColors = null;
					if (availableColorStrings != null && availableColorStrings.length > 0) {
						availableColors = new int[availableColorStrings.length];
						for (int i = 0; i < availableColorStrings.length; i++) {
							availableColors[i] = Color.parseColor(availableColorStrings[i]);
						}
					}
					ColorPickerDialog dialog = null;

					switch (item.type) {
					case COLOR_CALL_BUTTON:
						dialog = ColorPickerDialog.newInstance(availableColors, callButtonColor);
						dialog.setOnColorSelectedListener(callButtonListener);
						dialog.show(getFragmentManager(), "callbutton");
						break;
					case COLOR_MENU_HEADER:
						dialog = ColorPickerDialog.newInstance(availableColors, menuHeaderColor);
						dialog.setOnColorSelectedListener(menuHeaderListener);
						dialog.show(getFragmentManager(), "menu");
						break;
					case COLOR_DIAL_PAD:
						dialog = ColorPickerDialog.newInstance(availableColors, dialPadColor);
						dialog.setOnColorSelectedListener(dialPadListener);
						dialog.show(getFragmentManager(), "dialpad");
						break;
					case COLOR_HEADER:
					// COLOR_HEADER and any unrecognised type both open the header picker.
					default:
						dialog = ColorPickerDialog.newInstance(availableColors, headerColor);
						dialog.setOnColorSelectedListener(headerListener);
						dialog.show(getFragmentManager(), "header");
						break;
					}

				}

			}
		});


		// onResume calls setupList again, so on first start the list is built twice.
		setupList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setupList();
	}

	private void setupList() {
		// A fresh adapter is built each time so rows reflect the current color fields; the order
		// of adds fixes the positions resetColors relies on: 0 is the section header, then header,
		// menu header, call button, dial pad.
		adapter = new ColorListAdapter(this);
		adapter.add(new ColorItem(R.string.ns_menu_main_header_dash, -1, true, -1));

		ColorItem item = new ColorItem(R.string.actionbar_color_title, headerColor, COLOR_HEADER);

		adapter.add(item);

		item = new ColorItem(R.string.menu_header_color_title, menuHeaderColor, COLOR_MENU_HEADER);
		adapter.add(item);

		item = new ColorItem(R.string.callbutton_color_title, callButtonColor, COLOR_CALL_BUTTON);
		adapter.add(item);
		item = new ColorItem(R.string.dialPad_color_title, dialPadColor, COLOR_DIAL_PAD);
		adapter.add(item);

		listView.setDividerHeight(1);
		listView.setAdapter(adapter);
	}

	public final void saveColor(String key, int intVal) {
		SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, intVal);
		// The value is committed synchronously and then also queued with apply; only a change to
		// the action bar key re-applies the bar background.
		editor.commit();
		editor.apply();

		if (key.equals(AppConfig.actionbarColorKey)) {
			getActionBar().setBackgroundDrawable(new ColorDrawable(MiscUtils.getThemeColor()));
		}
	}

	public void resetColors(View v) {
		// positions of the items in the list; position 0 is the section header
		int defaultColor = getResources().getColor(R.color.primary_app_color);
		// Setting selectedPosition before each call makes the listener update the matching row as
		// well as save the default.
		selectedPosition = 1;
		headerListener.onColorSelected(defaultColor);

		defaultColor = getResources().getColor(R.color.navigation_menu_header_color);
		selectedPosition = 2;
		menuHeaderListener.onColorSelected(defaultColor);

		defaultColor = getResources().getColor(R.color.call_button_color);
		selectedPosition = 3;
		callButtonListener.onColorSelected(defaultColor);

		defaultColor = getResources().getColor(R.color.dialPadBG);
		selectedPosition = 4;
		dialPadListener.onColorSelected(defaultColor);
	}

}
