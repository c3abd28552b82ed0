package com.evtatro.anipet.koi;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * An int setting chosen in a dialog with a seek bar from 0 to the XML's android:max.
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private int mMax;
	private int mValue = 0;
	private int mDisplayOffset = 0;
	private SeekBar mSeekBar;
	private TextView mValueText;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMax = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
	}

	/**
	 * The number shown is the stored value plus this offset.
	 */
	public void setDisplayOffset(int offset) {
		mDisplayOffset = offset;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		mValue = restoreValue ? getPersistedInt(mValue) : (Integer) defaultValue;
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		// DialogPreference shows android:dialogMessage in the view with this id.
		TextView message = new TextView(getContext());
		message.setId(android.R.id.message);
		layout.addView(message);
		mValueText = new TextView(getContext());
		mValueText.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.addView(mValueText);
		mSeekBar = new SeekBar(getContext());
		mSeekBar.setMax(mMax);
		mSeekBar.setOnSeekBarChangeListener(this);
		layout.addView(mSeekBar);
		return layout;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		mSeekBar.setProgress(mValue);
		onProgressChanged(mSeekBar, mValue, false);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// Stored before the change listener runs, since WallpaperSettings builds the summary
			// by reading the stored value back.
			mValue = mSeekBar.getProgress();
			persistInt(mValue);
			callChangeListener(mValue);
		}
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		mValueText.setText(Integer.toString(progress + mDisplayOffset));
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
