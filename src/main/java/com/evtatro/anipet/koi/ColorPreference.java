/*
 * Holds one colour as an int, edited in a dialog. mColor starts at the water default and is then
 * set from the stored value or the XML default. Binding the dialog copies mColor into the
 * ColorSelectionView. Only a positive close reads the colour back and persists it. Each bind of
 * the row paints the color_box swatch with mColor.
 */
package com.evtatro.anipet.koi;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

/**
 * A colour setting chosen in a dialog with a ColorSelectionView; the row shows the stored colour.
 */
public class ColorPreference extends DialogPreference {

	private int mColor = WallpaperSettings.DEFAULT_WATER_COLOR;
	private ColorSelectionView mColorSelection;

	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.change_color_dialog);
		setWidgetLayoutResource(R.layout.color_box);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The XML default is read as a colour; when it is absent, the water default is used.
		return a.getColor(index, WallpaperSettings.DEFAULT_WATER_COLOR);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// When restoring, the current mColor is the fallback if nothing has been stored yet.
		mColor = restoreValue ? getPersistedInt(mColor) : (Integer) defaultValue;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		view.findViewById(R.id.color_box).setBackgroundColor(mColor);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		mColorSelection = (ColorSelectionView) view.findViewById(R.id.color_selection);
		mColorSelection.setColor(mColor);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// mColorSelection is assigned only in onBindDialogView, so this line depends on the
			// dialog having been bound before it closes.
			mColor = mColorSelection.getColor();
			persistInt(mColor);
			// Binds the row again, so its swatch shows the new colour.
			notifyChanged();
		}
	}
}
