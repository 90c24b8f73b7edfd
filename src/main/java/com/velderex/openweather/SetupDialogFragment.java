/*
 * Shows the settings dialog with these controls: a temperature-unit switch, single-choice groups
 * for UI type and icon type, two alarm toggles, a version label, icon preview buttons and a
 * store-page button. Initial choices come from the DbAdapter's "Setup" rows keyed by the KEY_*
 * constants. Every change is written back at once through setValue. The adapter, the result
 * listener and a KEY_EXIT argument are all used in onCreateView, so they must be provided before
 * the view is created. On dismissal the listener's onDismiss runs after the fragment's own.
 */
package com.velderex.openweather;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;

public class SetupDialogFragment extends DialogFragment {

	/**
	 * Argument key for a boolean that onCreateView passes to the result listener under the same
	 * name.
	 */
	public final static String KEY_EXIT = "Exit";

	/**
	 * These are the _Key values of Setup rows and also the indexes into the array from
	 * getInitValues; COUNT_VALUE is that array's size.
	 */
	public final static int KEY_UNIT_TEMP = 0;
	public final static int KEY_TYPE_UI = 1;
	public final static int KEY_TYPE_ICON = 2;
	public final static int KEY_ALARM_NEWS = 3;
	public final static int KEY_ALARM_WEATHER = 4;

	public final static int COUNT_VALUE = 5;

	private DialogDismissListener mResultListener;

	/**
	 * Non-null while an icon preview is open, so only one preview can be shown at a time.
	 */
	private DialogFragment mIconDlg;
	private Activity mActivity;
	private DbAdapter mDbAdapter;
	private int[] mIconIdTable;

	private SelectGroup mIconSelectGroup;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mActivity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_NoTitleBar);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View bgview = inflater.inflate(R.layout.setup, container, false);

		// Preview images indexed 0 to 3, matching the IconA to IconD buttons.
		mIconIdTable = new int[] { R.drawable.img_weather_list_a, R.drawable.img_weather_list_b, R.drawable.img_weather_list_c, R.drawable.img_weather_list_d };

		setListenerWithLayout(bgview);

		setVersion(bgview);

		mResultListener.setValue(KEY_EXIT, getArguments().getBoolean(KEY_EXIT));

		return bgview;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Dialog dialog = getDialog();

		Window window = dialog.getWindow();
		window.getAttributes().windowAnimations = android.R.style.Animation_Dialog;
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The fragment's own handling removes it; then the result listener applies the setup.
		super.onDismiss(dialog);
		if (mResultListener != null) mResultListener.onDismiss(dialog);
	}

	private void setListenerWithLayout(View bgview) {

		View view = bgview.findViewById(R.id.CloseButton);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dismiss();
			}
		});

		final int[] iconids;

		// Holds the stored value for each key; a key with no stored row reads as 0.
		int[] values = getInitValues();

		SwitchView switchview = (SwitchView) bgview.findViewById(R.id.TempSwitchView);
		// The initial state is applied before the listeners are attached.
		switchview.select(values[KEY_UNIT_TEMP]);
		switchview.setOnSelectListener(new SwitchView.OnSelectListener() {

			@Override
			public void onSelect(int position) {
				setValue(KEY_UNIT_TEMP, position);
			}
		});

		int[] imageids = { R.id.UiAImageView, R.id.UiBImageView, R.id.UiCImageView };
		int[] textids = { R.id.UiATextView, R.id.UiBTextView, R.id.UiCTextView };
		SelectGroup group = new SelectGroup(bgview, imageids, textids, R.drawable.form_unchecked, R.drawable.form_checked);
		group.select(values[KEY_TYPE_UI]);
		group.setOnSelectListener(new SelectGroup.OnSelectListener() {

			@Override
			public void onSelect(int position) {
				setValue(KEY_TYPE_UI, position);
			}
		});

		int position, length = group.getViewLength();
		TextView textview;

		// UI 옵션 글자 크기 조정.
		for (position = 0; position < length; ++position) {
			textview = group.getTextView(position);
			String text = textview.getText().toString();
			Utils.setTextForSize(textview, text, 7, text.length(), 1.6F);
		}

		imageids = new int[] { R.id.IconAImageView, R.id.IconBImageView, R.id.IconCImageView, R.id.IconDImageView };
		textids = new int[] { R.id.IconATextView, R.id.IconBTextView, R.id.IconCTextView, R.id.IconDTextView };
		group = new SelectGroup(bgview, imageids, textids, R.drawable.form_unchecked, R.drawable.form_checked);
		group.select(values[KEY_TYPE_ICON]);
		group.setOnSelectListener(new SelectGroup.OnSelectListener() {

			@Override
			public void onSelect(int position) {
				setValue(KEY_TYPE_ICON, position);
			}
		});

		// Kept in a field because the preview button handlers read label text from this group.
		mIconSelectGroup = group;

		iconids = new int[] { R.id.IconAButton, R.id.IconBButton, R.id.IconCButton, R.id.IconDButton };
		length = iconids.length;

		for (position = 0; position < length; ++position) {
			view = bgview.findViewById(iconids[position]);
			// The index is stored as a string tag and parsed back in the shared handler. For
			// example, IconCButton has tag "2", so it previews with IconCTextView's text and
			// mIconIdTable[2].
			view.setTag("" + position);
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					int position = Integer.parseInt(v.getTag().toString());
					showIconDlg(mIconSelectGroup.getTextView(position).getText().toString(), mIconIdTable[position]);
				}
			});
		}

		int[] table = new int[] { R.drawable.btn_toggle_off, R.drawable.btn_toggle_on };
		// Index 0 of the table is the off image and index 1 the on image. A stored value of 1
		// starts the toggle on; any other value starts it off.
		new Toggle(bgview.findViewById(R.id.NewsImageButton), table, KEY_ALARM_NEWS, values[KEY_ALARM_NEWS] == 1);
		new Toggle(bgview.findViewById(R.id.WeatherImageButton), table, KEY_ALARM_WEATHER, values[KEY_ALARM_WEATHER] == 1);

		view = bgview.findViewById(R.id.AppLayoutButton);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.velderex.openweather"));
				try {
					mActivity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// No app-store client on the device: the tap does nothing.
				}
			}
		});

		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

				// Only ACTION_UP of the back key dismisses. Returning false leaves the event to
				// the default handling.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						dismiss();
					}
				}

				return false;
			}
		});
	}

	public void setResultListener(DialogDismissListener listener) {
		mResultListener = listener;
	}

	public void setDbAdapter(DbAdapter adapter) {
		mDbAdapter = adapter;
	}

	private void setVersion(View bgview) {
		try {
			((TextView) bgview.findViewById(R.id.VersionTextView)).setText("V" + mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), PackageManager.GET_SIGNATURES).versionName);
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private int[] getInitValues() {

		int[] values = new int[COUNT_VALUE];
		// Every value starts at 0. Rows whose _Key is COUNT_VALUE or higher are skipped.
		Arrays.fill(values, 0);

		Cursor c = mDbAdapter.fetchRow("Setup");
		if (c != null) {
			if (c.getCount() > 0) {
				int key;
				do {
					key = c.getInt(c.getColumnIndexOrThrow("_Key"));
					if (key < COUNT_VALUE)
						values[key] = c.getInt(c.getColumnIndexOrThrow("_ValueInt"));

				} while (c.moveToNext());
			}

			c.close();
		}

		return values;
	}

	private void setValue(int key, int value) {

		// Update first, and create the row only when the update reports false. For example, the
		// first toggle of the news alarm has no row yet, so the update fails and a row with key 3
		// is created.
		if (!mDbAdapter.updateSetup(key, value))
			mDbAdapter.createSetup(key, value);
	}

	private void showIconDlg(String text, int imageid) {

		// Taps are ignored while a preview is showing; IconDialogDismissListener clears the field
		// on dismissal so the next tap can open one again.
		if (mIconDlg == null) {

			Bundle bundle = new Bundle();
			bundle.putString("Text", text);
			bundle.putInt("ImageId", imageid);

			IconDialogFragment fragment = new IconDialogFragment();
			fragment.setResultListener(new IconDialogDismissListener());
			fragment.setArguments(bundle);

			// The child fragment manager nests the preview under this dialog fragment.
			fragment.show(getChildFragmentManager(), "Icon");
			mIconDlg = fragment;
		}
	}

	private class IconDialogDismissListener implements DialogInterface.OnDismissListener {
		@Override
		public void onDismiss(DialogInterface dialog) {
			mIconDlg = null;
		}
	}

	/**
	 * Keeps one on/off value for a view. The click listener holds the Toggle, so no field in the
	 * fragment is needed.
	 */
	private class Toggle {
		private int[] mImageIdTable;
		private boolean mValue;
		private int mKey;

		public Toggle(View view, int[] imageidtable, int key, boolean value) {
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Flips the state, redraws the image and stores the new value: 1 for on, 0 for
					// off.
					mValue = !mValue;
					action((ImageView) v);

					setValue(mKey, !mValue ? 0 : 1);
				}
			});

			mImageIdTable = imageidtable;
			mKey = key;
			mValue = value;

			// Draws the initial state without writing anything to the database.
			action((ImageView) view);
		}

		private void action(ImageView view) {
			view.setImageResource(mImageIdTable[mValue ? 1 : 0]);
		}
	}
}
