/*
 * A preference screen for the koi live wallpaper, plus static getters that read the same settings
 * back out of the shared preferences file named by aniPet.SHARED_PREFERENCES. onCreate finds each
 * preference, sets its summary from the matching getter and attaches a listener that rebuilds that
 * summary when the value changes. A background image is picked through a crop intent, saved to the
 * app-private file "background" in onActivityResult and decoded again by getBackground. The
 * "default background" checkbox turns the custom background and water controls on or off, both at
 * start and whenever it changes.
 */
package com.evtatro.anipet.koi;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class WallpaperSettings extends PreferenceActivity {

	/**
	 * Extra keys expected in the result of a fish-choice activity: the preference key to update,
	 * the value to store and the label to show as its summary.
	 */
	public static final String FISH_PREFERENCE_STRING = "FishPreferenceString";
	public static final String FISH_PREFERENCE_VALUE = "FishPreferenceValue";
	public static final String FISH_PREFERENCE_NAME = "FishPreferenceName";

	private static final int REQUEST_CHOOSE_BACKGROUND = 1; 
	private static final int REQUEST_CHOOSE_FISH = 2;
	/**
	 * Result code handled in onActivityResult to apply a fish choice returned in the extras.
	 */
	private static final int REQUEST_CHOOSE_FISH0 = 10;

	private ListPreference mPreferenceFishSelection;
	private SeekBarPreference mPreferenceFishSpeed;
	private SeekBarPreference mPreferenceLotusSpeed;
	private SeekBarPreference mPreferenceFishNumber;
	private ColorPreference mPreferenceWaterColor;
	private SeekBarPreference mPreferenceWaterTransparency;
	private Preference mPreferenceBackground;
	private SeekBarPreference mPreferenceBackgroundDarkness;
	private CheckBoxPreference mPreferenceBackgroundDefault;

	/**
	 * Fish speed is stored as a zero-based seek position; getFishSpeed adds this offset, so a
	 * stored 0 is reported and displayed as 1.
	 */
	public static final int FISH_SPEED_OFFSET = 1;
	public static final int FISH_SPEED_DEFAULT = 1;
	/**
	 * Stored speeds outside 0..FISH_SPEED_MAX are replaced by FISH_SPEED_DEFAULT rather than
	 * clamped to the nearest bound.
	 */
	public static final int FISH_SPEED_MAX = 9;
	
	/**
	 * ARGB colour with alpha 0xff, so the default water tint is fully opaque before the
	 * transparency percentage is applied.
	 */
	public static final int DEFAULT_WATER_COLOR = 0xff4080d0;
	/**
	 * Percentages, shown with a "%" suffix in the summaries.
	 */
	public static final int DEFAULT_WATER_TRANSPARENCY = 80;
	public static final int DEFAULT_BACKGROUND_DARKNESS = 65;

    @Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Must run before addPreferencesFromResource, so that the inflated preferences read and
		// write the same file the static getters use.
		getPreferenceManager().setSharedPreferencesName(aniPet.SHARED_PREFERENCES);
		addPreferencesFromResource(R.xml.wallpaper_settings);

		// Same five keys, in the same order, as the array in getFishType, so slot i here is index
		// i there.
		int[] fishTypePrefs = {R.string.preference_fish_1_type, R.string.preference_fish_2_type, R.string.preference_fish_3_type, R.string.preference_fish_4_type, R.string.preference_fish_5_type};
		for (int i=0;i<fishTypePrefs.length;i++){

			// The field is reused on each pass and ends up holding the last slot found; each
			// listener works on the preference passed to it, not on this field.
			mPreferenceFishSelection = (ListPreference) findPreference(getString(fishTypePrefs[i]));

			if (mPreferenceFishSelection != null){
				mPreferenceFishSelection.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						if (preference != null){
							ListPreference lp = (ListPreference) preference;
							// Maps the newly chosen value to its position in the entries so the
							// summary shows the human-readable label rather than the stored value.
							int index = lp.findIndexOfValue((String )newValue);
							preference.setSummary(lp.getEntries()[index]);
						}
						return true;
					}
				});
				// getEntry gives the label for the currently stored value, so the summary is
				// correct before any change.
				mPreferenceFishSelection.setSummary(mPreferenceFishSelection.getEntry());
			}
		}

		mPreferenceFishSpeed =  (SeekBarPreference) findPreference(getString(R.string.preference_fish_speed));
		if (mPreferenceFishSpeed != null) {

			// Display offset will show first value as '1' (rather than 0)
			mPreferenceFishSpeed.setDisplayOffset(FISH_SPEED_OFFSET);
			mPreferenceFishSpeed.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (preference != null){
						// The summary is read back through getFishSpeed, which adds the offset; a
						// stored position of 0 is shown as "1".
						preference.setSummary(Integer.toString(getFishSpeed(WallpaperSettings.this)));
					}
					return true;
				}
			});
			mPreferenceFishSpeed.setSummary(Integer.toString(getFishSpeed(this)));
		}

		mPreferenceLotusSpeed =  (SeekBarPreference) findPreference(getString(R.string.preference_lotus_speed));
		if (mPreferenceLotusSpeed != null) {

			// Lotus speed is shown raw; getLotusSpeed adds nothing, and its default is 2.
			mPreferenceLotusSpeed.setDisplayOffset(0);
			mPreferenceLotusSpeed.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (preference != null){
						preference.setSummary(Integer.toString(getLotusSpeed(WallpaperSettings.this)));
					}
					return true;
				}
			});
			mPreferenceLotusSpeed.setSummary(Integer.toString(getLotusSpeed(this)));
		}

		mPreferenceFishNumber =  (SeekBarPreference) findPreference(getString(R.string.preference_fish_number));
		if (mPreferenceFishNumber != null) {

			// Display offset will show first value as '1' (rather than 0)
			mPreferenceFishNumber.setDisplayOffset(1);
			mPreferenceFishNumber.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (preference != null){
						preference.setSummary(Integer.toString(getFishNumber(WallpaperSettings.this)));
					}
					return true;
				}
			});
			mPreferenceFishNumber.setSummary(Integer.toString(getFishNumber(this)));
		}

		// No listener; this field is only kept so the default-background checkbox can enable or
		// disable it.
		mPreferenceWaterColor =  (ColorPreference) findPreference(getString(R.string.preference_water_color));
		
		mPreferenceWaterTransparency =  (SeekBarPreference) findPreference(getString(R.string.preference_water_transparency));
		if (mPreferenceWaterTransparency != null) {

			mPreferenceWaterTransparency.setDisplayOffset(0);
			mPreferenceWaterTransparency.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (preference != null){
						preference.setSummary(Integer.toString(getWaterTransparency(WallpaperSettings.this))+"%");
					}
					return true;
				}
			});
			mPreferenceWaterTransparency.setSummary(Integer.toString(getWaterTransparency(this))+"%");
		}

        mPreferenceBackground = findPreference(getString(R.string.preference_background));
		if (mPreferenceBackground != null) {
            mPreferenceBackground.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					// Asks a content picker for an image cropped to a 1:1 square of 500x500 and
					// returned inline as a bitmap ("return-data"), which onActivityResult handles
					// under REQUEST_CHOOSE_BACKGROUND.
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
					intent.setType("image/*");
					intent.putExtra("crop", "true");
					intent.putExtra("aspectX", 1);
					intent.putExtra("aspectY", 1);
					intent.putExtra("outputX", 500);
					intent.putExtra("outputY", 500);
					intent.putExtra("noFaceDetection", true); // no face detection
					intent.putExtra("return-data", true);
					startActivityForResult(intent, REQUEST_CHOOSE_BACKGROUND);
					return true;
				}
            });
        }

		mPreferenceBackgroundDarkness =  (SeekBarPreference) findPreference(getString(R.string.preference_background_darkness));
		if (mPreferenceBackgroundDarkness != null) {

			mPreferenceBackgroundDarkness.setDisplayOffset(0);
			mPreferenceBackgroundDarkness.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (preference != null){
						preference.setSummary(Integer.toString(getBackgroundDarkness(WallpaperSettings.this))+"%");
					}
					return true;
				}
			});
			mPreferenceBackgroundDarkness.setSummary(Integer.toString(getBackgroundDarkness(this))+"%");
		}
		
		mPreferenceBackgroundDefault = (CheckBoxPreference) findPreference(getString(R.string.preference_background_default));
		if (mPreferenceBackgroundDefault != null) {
			mPreferenceBackgroundDefault.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (preference != null){
						// Checked means the built-in background is used, so the four controls that
						// only affect a custom background are disabled.
						boolean selectDefault = (Boolean)newValue;
						if (mPreferenceBackground != null) mPreferenceBackground.setEnabled(!selectDefault);
						if (mPreferenceBackgroundDarkness != null) mPreferenceBackgroundDarkness.setEnabled(!selectDefault);
						if (mPreferenceWaterColor != null) mPreferenceWaterColor.setEnabled(!selectDefault);
						if (mPreferenceWaterTransparency != null) mPreferenceWaterTransparency.setEnabled(!selectDefault);
					}
					return true;
				}
			});
		}
		// Applies the same enabled state once at start, so the screen matches the stored checkbox
		// before the user touches it.
		boolean selectDefault = mPreferenceBackgroundDefault.isChecked();
		if (mPreferenceBackground != null) mPreferenceBackground.setEnabled(!selectDefault);
		if (mPreferenceBackgroundDarkness != null) mPreferenceBackgroundDarkness.setEnabled(!selectDefault);
		if (mPreferenceWaterColor != null) mPreferenceWaterColor.setEnabled(!selectDefault);
		if (mPreferenceWaterTransparency != null) mPreferenceWaterTransparency.setEnabled(!selectDefault);
		
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Opens a chooser for setting a wallpaper; when the current live wallpaper has its own
	 * settings activity, that activity is added as an extra first option labelled with
	 * configure_wallpaper.
	 */
	private void startWallpaper() {
		final Intent pickWallpaper = new Intent(Intent.ACTION_SET_WALLPAPER);
		Intent chooser = Intent.createChooser(pickWallpaper,
				getText(R.string.chooser_wallpaper));
		WallpaperManager wm = (WallpaperManager) getSystemService(WALLPAPER_SERVICE);
		WallpaperInfo wi = wm.getWallpaperInfo();
		if (wi != null && wi.getSettingsActivity() != null) {
			LabeledIntent li = new LabeledIntent(getPackageName(),
					R.string.configure_wallpaper, 0);
			li.setClassName(wi.getPackageName(), wi.getSettingsActivity());
			chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
					new Intent[] { li });
		}
		startActivity(chooser);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, so the stored background and fish choices stay
		// as they were.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CHOOSE_BACKGROUND: {
				Bundle extras = data.getExtras();
				if (extras != null) {
					// The cropped image arrives under "data" because the request set
					// "return-data".
					Bitmap bitmap = (Bitmap) extras.getParcelable("data");
					if (bitmap != null){

			    		FileOutputStream os = null;
						try {
				            // Overwrites the private file read by getBackground; PNG is lossless,
				            // so the quality value of 100 has no effect, and any write error is
				            // silently ignored.
				            os = this.openFileOutput("background", MODE_PRIVATE);
				            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
				            os.flush();
				        } 
				    	catch (Exception e) {}
				    	finally {
				    		if (os != null) {
				    			try {os.close();}
				    			catch (IOException e1) {}
				    		}
				    	}
					}
				}
				break;
			}
			// The fish is applied only when all three extras are present and the key names an
			// existing ListPreference; setValue stores the value and the summary is set straight
			// from the returned name.
			case REQUEST_CHOOSE_FISH0: {
				Log.d("***", "WallpaperSettings.");
				Bundle extras = data.getExtras();
				if (extras != null) {
					String fishPreferenceString = extras.getString(FISH_PREFERENCE_STRING);
					String fishPreferenceValue = extras.getString(FISH_PREFERENCE_VALUE);
					String fishPreferenceName = extras.getString(FISH_PREFERENCE_NAME);
					if (fishPreferenceString != null && fishPreferenceValue != null && fishPreferenceName != null) {
						ListPreference preference = (ListPreference) findPreference(fishPreferenceString);
						if (preference != null) {
							preference.setValue(fishPreferenceValue);
							preference.setSummary(fishPreferenceName);
							Log.d("***", fishPreferenceName + "," + fishPreferenceValue);
						}
					}
				}
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Decodes the image saved from the background picker; it returns null when no image has been
	 * saved yet, because the open failure is caught, or when the file cannot be decoded.
	 */
	public static Bitmap getBackground(Context context){

		Bitmap bitmap = null;
    	FileInputStream is = null;
       	try {
            is = context.openFileInput("background");
            bitmap = BitmapFactory.decodeStream(is);
        } 
       	catch (Exception e) {
       	}
       	finally {
       		if (is != null) {
       			try {is.close();}
       			catch (IOException e) {}
       		}
       	}
        return bitmap;
	}
	    
	/**
	 * Defaults to true, so the built-in background is used until the user clears the checkbox.
	 */
	public static boolean getBackgroundDefault(Context context){
		SharedPreferences settings = context.getSharedPreferences(aniPet.SHARED_PREFERENCES, 0);
		boolean defaultBackground = settings.getBoolean(context.getString(R.string.preference_background_default), true);
		return defaultBackground;
	}

	/**
	 * Percentage with a default of 65 when nothing is stored; the value is not range-checked here.
	 */
	public static int getBackgroundDarkness(Context context){
		SharedPreferences settings = context.getSharedPreferences(aniPet.SHARED_PREFERENCES, 0);
		int darkness = settings.getInt(context.getString(R.string.preference_background_darkness), DEFAULT_BACKGROUND_DARKNESS);
		return darkness;
	}
	
	/**
	 * Defaults to true when the key has never been written.
	 */
	public static boolean getBackgroundMovable(Context context){
		SharedPreferences settings = context.getSharedPreferences(aniPet.SHARED_PREFERENCES, 0);
		boolean movable = settings.getBoolean(context.getString(R.string.preference_background_movable), true);
		return movable;
	}

	/**
	 * Butterflies and dragonflies default to hidden.
	 */
	public static boolean getShowButterfly(Context context){
		SharedPreferences settings = context.getSharedPreferences(aniPet.SHARED_PREFERENCES, 0);
		boolean show = settings.getBoolean(context.getString(R.string.preference_show_butterfly), false);
		return show;
	}

	public static boolean getShowDragonfly(Context context){
		SharedPreferences settings = context.getSharedPreferences(aniPet.SHARED_PREFERENCES, 0);
		boolean show =  settings.getBoolean(context.getString(R.string.preference_show_dragonfly), false);
		return show;
	}

	/**
	 * Returns the fish type for slot index 0..4, parsed from the string a ListPreference stores;
	 * an unstored slot uses its own default, e.g. slot 1 gives 6, and any index outside the range
	 * gives 0.
	 */
	public static int getFishType(Context context, int index) {

		final String DEFAULT_fish_type[] = { "0", "6", "7", "8", "10" };
		final int fish_type[] = { R.string.preference_fish_1_type, R.string.preference_fish_2_type, R.string.preference_fish_3_type, R.string.preference_fish_4_type, R.string.preference_fish_5_type };
		SharedPreferences settings = context.getSharedPreferences(aniPet.SHARED_PREFERENCES, 0);
		int raw = 0;
		if ((index >= 0) && (index < fish_type.length)) {
			raw = Integer.parseInt(settings.getString(context.getString(fish_type[index]), DEFAULT_fish_type[index]));
		}
		return raw;
	}

	public static int getWaterColor(Context context){
		SharedPreferences settings = context.getSharedPreferences(aniPet.SHARED_PREFERENCES, 0);
		int color = settings.getInt(context.getString(R.string.preference_water_color), DEFAULT_WATER_COLOR);
		return color;
	}

	public static int getWaterTransparency(Context context){
		SharedPreferences settings = context.getSharedPreferences(aniPet.SHARED_PREFERENCES, 0);
		int trans = settings.getInt(context.getString(R.string.preference_water_transparency), DEFAULT_WATER_TRANSPARENCY);
		return trans;
	}

	/**
	 * Stored as a zero-based seek position, hence the +1; with nothing stored this returns 4 + 1 =
	 * 5.
	 */
	public static int getFishNumber(Context context) {
		SharedPreferences settings = context.getSharedPreferences(aniPet.SHARED_PREFERENCES, 0);
		int number = settings.getInt(context.getString(R.string.preference_fish_number), 4);
		return number + 1;
	}

	/**
	 * The lotus is visible by default.
	 */
	public static boolean getLotusVisible(Context context){
		SharedPreferences settings = context.getSharedPreferences(aniPet.SHARED_PREFERENCES, 0);
		boolean show = settings.getBoolean(context.getString(R.string.preference_lotus_visible), true);
		return show;
	}

	public static int getLotusSpeed(Context context){
		SharedPreferences settings = context.getSharedPreferences(aniPet.SHARED_PREFERENCES, 0);
		int speed  = settings.getInt(context.getString(R.string.preference_lotus_speed), 2);
		return speed;
	}

	/**
	 * Returns the display speed, i.e. the stored position plus the offset: stored 5 gives 6, while
	 * an out-of-range stored 12 falls back to the default 1 and gives 2.
	 */
	public static int getFishSpeed(Context context){
		SharedPreferences settings = context.getSharedPreferences(aniPet.SHARED_PREFERENCES, 0);
		int speed  = settings.getInt(context.getString(R.string.preference_fish_speed), FISH_SPEED_DEFAULT);
		if (speed < 0) speed = FISH_SPEED_DEFAULT;
		else if (speed > FISH_SPEED_MAX) speed = FISH_SPEED_DEFAULT;
		speed  += FISH_SPEED_OFFSET;
		return speed;
	}

	/**
	 * Removes the offset again and maps each step to half a unit above 1: stored 0 gives 1.0, the
	 * default 1 gives 1.5 and the maximum 9 gives 5.5.
	 */
	public static float getFishSpeedScale(Context context){
		float scale = 1;
		int speed  = getFishSpeed(context);
		scale += (speed - FISH_SPEED_OFFSET) / 2.0f;
		return scale;
	}

	/**
	 * Touch vibration is on unless the user has turned it off.
	 */
	public static boolean getFishTouchVibration(Context context){
		SharedPreferences settings = context.getSharedPreferences(aniPet.SHARED_PREFERENCES, 0);
		boolean enable = settings.getBoolean(context.getString(R.string.preference_fish_touch_vibration), true);
		return enable;
	}

}
