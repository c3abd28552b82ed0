/*
 * Robolectric tests that open the WallpaperSettings activity and work its rows the way a user
 * would: clicking rows, pressing dialog buttons, choosing list items, touching the colour view and
 * returning activity results. They check what the static WallpaperSettings getters read back,
 * along with the row summaries and enabled states. Starting values are written with
 * aniPetTest.store before the activity opens. The helpers look rows up by string-resource key and
 * idle the main looper after each action, so posted dialog and close handling runs before the
 * asserts.
 */
package com.evtatro.anipet.koi;

import static com.evtatro.anipet.koi.aniPetTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WallpaperSettingsTest {

	private WallpaperSettings open() {
		// setup() takes the activity through create, start and resume, so the preference screen is
		// built and bound.
		return Robolectric.buildActivity(WallpaperSettings.class).setup().get();
	}

	private static Preference row(WallpaperSettings settings, int key) {
		// Preference keys are string resources, so a row is found through its resolved string.
		return settings.findPreference(settings.getString(key));
	}

	private static void click(WallpaperSettings settings, int key) {
		row(settings, key).performClick(settings.getPreferenceScreen());
		// Dialog creation is posted to the main looper, so the dialog exists only after this idle.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void pressDialogButton(Preference preference, int button) {
		((AlertDialog) ((DialogPreference) preference).getDialog()).getButton(button).performClick();
		// Idling lets the dialog's close handling run, including onDialogClosed and the persisting
		// of the value.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Walks the view tree depth-first and returns the first view of the given type, or null when
	 * none matches.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void opensWithTheFiveCategoriesAndStoredValuesInSummaries() {
		// The stored fish number 2 is shown as "3", so the summary displays the stored value plus
		// one. Transparency is shown as a percentage.
		store(R.string.preference_fish_number, 2, R.string.preference_water_transparency, 30);
		WallpaperSettings settings = open();

		assertEquals(5, settings.getPreferenceScreen().getPreferenceCount());
		String[] categories = { "Fish", "Lotus", "Water", "Background", "Butterfly" };
		for (int i = 0; i < categories.length; i++)
			assertEquals(categories[i], settings.getPreferenceScreen().getPreference(i).getTitle());
		assertEquals("3", row(settings, R.string.preference_fish_number).getSummary());
		assertEquals("30%", row(settings, R.string.preference_water_transparency).getSummary());
		// These rows had nothing stored, so they show their defaults.
		assertEquals("2", row(settings, R.string.preference_fish_speed).getSummary());
		assertEquals("2", row(settings, R.string.preference_lotus_speed).getSummary());
		assertEquals("65%", row(settings, R.string.preference_background_darkness).getSummary());
		assertEquals("Red head", row(settings, R.string.preference_fish_2_type).getSummary());
	}

	@Test
	public void seekBarDialogStoresOnOkOnlyAndTheSummaryShowsTheNewValue() {
		WallpaperSettings settings = open();
		Preference fishNumber = row(settings, R.string.preference_fish_number);

		click(settings, R.string.preference_fish_number);
		SeekBar seekBar = find(((DialogPreference) fishNumber).getDialog().getWindow().getDecorView(), SeekBar.class);
		// With nothing stored, the bar starts at 4, its maximum, and the getter reports 5: the
		// getter also adds one to the stored value.
		assertEquals(4, seekBar.getMax());
		assertEquals(4, seekBar.getProgress());
		seekBar.setProgress(1);
		// Cancel leaves the stored value untouched even though the bar was moved.
		pressDialogButton(fishNumber, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(5, WallpaperSettings.getFishNumber(settings));

		click(settings, R.string.preference_fish_number);
		find(((DialogPreference) fishNumber).getDialog().getWindow().getDecorView(), SeekBar.class).setProgress(1);
		pressDialogButton(fishNumber, DialogInterface.BUTTON_POSITIVE);
		// Progress 1 is stored and read back as 2 fish, and the summary shows 2.
		assertEquals(2, WallpaperSettings.getFishNumber(settings));
		assertEquals("2", fishNumber.getSummary());
	}

	@Test
	public void fishListStoresTheChosenTypeAndShowsItsName() {
		WallpaperSettings settings = open();
		click(settings, R.string.preference_fish_3_type);
		ListPreference fish3 = (ListPreference) row(settings, R.string.preference_fish_3_type);
		// The fish-type list has 12 entries, and item 11 is named "Tricolour".
		assertEquals(12, fish3.getEntries().length);

		shadowOf((AlertDialog) fish3.getDialog()).clickOnItem(11);
		shadowOf(Looper.getMainLooper()).idle();
		// The getter's index is zero-based, so the third fish is index 2.
		assertEquals(11, WallpaperSettings.getFishType(settings, 2));
		assertEquals("Tricolour", fish3.getSummary());
	}

	@Test
	public void colourDialogBarsSetTheWaterColourAndTheRowShowsIt() {
		// The default background is switched off first, because while it is on the water colour
		// row is disabled.
		store(R.string.preference_background_default, false);
		WallpaperSettings settings = open();
		click(settings, R.string.preference_water_color);
		Preference water = row(settings, R.string.preference_water_color);
		ColorSelectionView colours = ((DialogPreference) water).getDialog().findViewById(R.id.color_selection);
		assertEquals(WallpaperSettings.DEFAULT_WATER_COLOR, colours.getColor());

		// Bars at density 1: red around y = 60, green 95, blue 130; x = 11 is 0, x = 267 is 255.
		long now = SystemClock.uptimeMillis();
		// A drag keeps adjusting the bar it started on. Red goes to 0 at x = 11, then the move to
		// x = 300, past 267, pins red at 255 even though y is now on the green bar's row.
		colours.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 11, 60, 0));
		colours.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 300, 95, 0));
		colours.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 300, 95, 0));
		// Green is set to 0. Blue at x = 139 is halfway: (139 - 11) / 256 * 255 is about 127,
		// which is 0x7f, giving 0xffff007f.
		colours.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 11, 95, 0));
		colours.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 139, 130, 0));
		assertEquals(0xffff007f, colours.getColor());

		pressDialogButton(water, DialogInterface.BUTTON_POSITIVE);
		assertEquals(0xffff007f, WallpaperSettings.getWaterColor(settings));
		// getView binds the row again, so the swatch reflects the colour saved through onBindView.
		View swatch = water.getView(null, settings.getListView()).findViewById(R.id.color_box);
		assertEquals(0xffff007f, ((ColorDrawable) swatch.getBackground()).getColor());
	}

	@Test
	public void defaultBackgroundGreysOutItsFourRowsOnOpeningAndOnEachChange() {
		WallpaperSettings settings = open();
		int[] rows = { R.string.preference_background, R.string.preference_background_darkness,
				R.string.preference_water_color, R.string.preference_water_transparency };
		// The checkbox starts checked, and each click flips it. In every round, the four dependent
		// rows are enabled exactly when it is unchecked.
		for (boolean checked : new boolean[] { true, false, true }) {
			assertEquals(checked, ((CheckBoxPreference) row(settings, R.string.preference_background_default)).isChecked());
			for (int key : rows)
				assertEquals(!checked, row(settings, key).isEnabled());
			click(settings, R.string.preference_background_default);
		}
	}

	@Test
	public void backgroundRowPicksAnImageAndSavesTheReturnedBitmap() {
		// The background row is enabled only when the default background is off.
		store(R.string.preference_background_default, false);
		WallpaperSettings settings = open();
		click(settings, R.string.preference_background);
		ShadowActivity.IntentForResult sent = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, sent.intent.getAction());
		assertEquals("image/*", sent.intent.getType());
		assertEquals("true", sent.intent.getStringExtra("crop"));
		assertEquals(500, sent.intent.getIntExtra("outputX", 0));
		assertTrue(sent.intent.getBooleanExtra("return-data", false));

		Intent picked = new Intent().putExtra("data", Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888));
		// A cancelled result saves nothing, even though a bitmap is attached.
		shadowOf(settings).receiveResult(sent.intent, Activity.RESULT_CANCELED, picked);
		assertNull(WallpaperSettings.getBackground(settings));
		// An OK result saves the "data" bitmap, which reads back at its 500-pixel width.
		shadowOf(settings).receiveResult(sent.intent, Activity.RESULT_OK, picked);
		Bitmap saved = WallpaperSettings.getBackground(settings);
		assertNotNull(saved);
		assertEquals(500, saved.getWidth());
	}

	@Test
	public void checkBoxesStoreWhatTheGettersRead() {
		WallpaperSettings settings = open();
		// A single click flips each checkbox from its default. The first three start on and end
		// off; butterfly and dragonfly start off and end on.
		click(settings, R.string.preference_lotus_visible);
		click(settings, R.string.preference_background_movable);
		click(settings, R.string.preference_fish_touch_vibration);
		click(settings, R.string.preference_show_butterfly);
		click(settings, R.string.preference_show_dragonfly);
		assertFalse(WallpaperSettings.getLotusVisible(settings));
		assertFalse(WallpaperSettings.getBackgroundMovable(settings));
		assertFalse(WallpaperSettings.getFishTouchVibration(settings));
		assertTrue(WallpaperSettings.getShowButterfly(settings));
		assertTrue(WallpaperSettings.getShowDragonfly(settings));
	}
}
