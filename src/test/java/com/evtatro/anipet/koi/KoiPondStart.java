package com.evtatro.anipet.koi;

import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the wallpaper as the system would and plays the GL thread's part with RecordingGL, then
 * opens the settings screen; prints what each showed. Run: mvn -q test -Dtest=KoiPondStart
 */
@RunWith(RobolectricTestRunner.class)
public class KoiPondStart {

	@Test
	public void run() throws Exception {
		aniPet.PondEngine engine = startEngine(false);
		RecordingGL rec = startSurface(engine);
		List<List<Object>> calls = null;
		for (int frame = 1; frame <= 60; frame++) {
			if (frame == 11) {
				float[] water = openWater(calls, 0);
				System.out.printf("touch on the water at (%.0f, %.0f)%n", water[0], water[1]);
				touch(engine, MotionEvent.ACTION_DOWN, water[0], water[1]);
				touch(engine, MotionEvent.ACTION_UP, water[0], water[1]);
			}
			calls = drawFrame(engine, rec);
			if (frame % 5 == 1 || (frame > 10 && frame < 16)) {
				StringBuilder line = new StringBuilder("frame " + frame + ": fish at");
				for (float[] fish : fishDrawn(calls))
					line.append(String.format(" (%.2f, %.2f)", fish[0], fish[1]));
				int[] food = foodDrawn(calls);
				if (food != null)
					line.append(String.format("; food at (%.2f, %.2f) height %.2f", food[0] / 65536f, food[1] / 65536f, food[2] / 65536f));
				System.out.println(line.append("; food in the water: " + engine.mRenderer.mFish.hasFood()));
			}
		}
		engine.onDestroy();

		WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
		System.out.println("settings screen:");
		printRows(settings.getPreferenceScreen(), "  ");
	}

	private static void printRows(PreferenceGroup group, String indent) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference row = group.getPreference(i);
			System.out.println(indent + row.getTitle() + (row.getSummary() != null ? " | " + row.getSummary() : "") + (row.isEnabled() || row instanceof PreferenceGroup ? "" : " (greyed out)"));
			if (row instanceof PreferenceGroup)
				printRows((PreferenceGroup) row, indent + "  ");
		}
	}

	/** Creates, attaches and shows the engine as the system does, in the picker's preview or not. */
	static aniPet.PondEngine startEngine(boolean preview) throws Exception {
		aniPet service = Robolectric.setupService(aniPet.class);
		aniPet.PondEngine engine = (aniPet.PondEngine) service.onCreateEngine();
		// The system's attach sets this field, which isPreview reads.
		Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		Class<?> wrapperClass = Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper");
		Object wrapper = ((sun.misc.Unsafe) unsafeField.get(null)).allocateInstance(wrapperClass);
		Field isPreview = wrapperClass.getDeclaredField("mIsPreview");
		isPreview.setAccessible(true);
		isPreview.set(wrapper, preview);
		Field attach = WallpaperService.Engine.class.getDeclaredField("mIWallpaperEngine");
		attach.setAccessible(true);
		attach.set(engine, wrapper);
		engine.onCreate(engine.getSurfaceHolder());
		engine.onVisibilityChanged(true);
		return engine;
	}

	/** The GL thread's start on a 480 x 800 portrait surface. */
	static RecordingGL startSurface(aniPet.PondEngine engine) {
		RecordingGL rec = new RecordingGL();
		engine.mRenderer.onSurfaceCreated(rec.gl, null);
		engine.mRenderer.onSurfaceChanged(rec.gl, 480, 800);
		return rec;
	}

	/** One frame's GL calls. */
	static List<List<Object>> drawFrame(aniPet.PondEngine engine, RecordingGL rec) {
		rec.calls.clear();
		engine.mRenderer.onDrawFrame(rec.gl);
		return new ArrayList<>(rec.calls);
	}

	static void touch(aniPet.PondEngine engine, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		engine.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/**
	 * A screen point of the 480 x 800 portrait surface, with the camera at cameraX, that lies at
	 * least 1.5 units (more than a fish's length or a lotus's reach) from every fish head and lotus
	 * part drawn in the frame.
	 */
	static float[] openWater(List<List<Object>> calls, float cameraX) {
		List<float[]> taken = fishDrawn(calls);
		int binds = 0;
		for (List<Object> call : calls) {
			if (call.get(0).equals("glBindTexture"))
				binds++;
			else if (binds == 2 && call.get(0).equals("glTranslatex"))
				taken.add(new float[] { (Integer) call.get(1) / 65536f, (Integer) call.get(2) / 65536f });
		}
		for (float y = 80; y < 800; y += 40) {
			for (float x = 40; x < 480; x += 40) {
				boolean open = true;
				for (float[] at : taken)
					open &= Math.hypot((x / 480 - 0.5f) * 6 + cameraX - at[0], (0.5f - y / 800) * 10 - at[1]) > 1.5;
				if (open)
					return new float[] { x, y };
			}
		}
		throw new AssertionError("no open water");
	}

	/** Where each fish was drawn: the translation before each 150-index fish mesh. */
	static List<float[]> fishDrawn(List<List<Object>> calls) {
		List<float[]> fish = new ArrayList<>();
		float[] at = null;
		for (List<Object> call : calls) {
			if (call.get(0).equals("glTranslatef"))
				at = new float[] { (Float) call.get(1), (Float) call.get(2) };
			else if (call.get(0).equals("glDrawElements") && (Integer) call.get(2) == 150)
				fish.add(at);
		}
		return fish;
	}

	/** The food's translation in 16.16: the first after the frame's third texture bind, or null. */
	static int[] foodDrawn(List<List<Object>> calls) {
		int binds = 0;
		for (List<Object> call : calls) {
			if (call.get(0).equals("glBindTexture"))
				binds++;
			else if (binds == 3 && call.get(0).equals("glTranslatex"))
				return new int[] { (Integer) call.get(1), (Integer) call.get(2), (Integer) call.get(3) };
		}
		return null;
	}
}
