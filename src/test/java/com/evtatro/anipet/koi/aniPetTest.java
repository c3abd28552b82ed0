/*
 * Robolectric tests that start the wallpaper engine through the KoiPondStart helpers, play frames
 * into RecordingGL, and assert on the recorded GL calls and their arguments. Settings are written
 * with store, either before the engine starts or while it runs, and the engine's preference
 * listener passes each change on to the renderer. Fish positions, food, lotus translations and the
 * camera shift are recovered from the call stream by their place among the texture binds. The
 * other checks cover touches, scrolling, the ripple mesh, the picker preview and the creatures.
 */
package com.evtatro.anipet.koi;

import static com.evtatro.anipet.koi.KoiPondStart.drawFrame;
import static com.evtatro.anipet.koi.KoiPondStart.fishDrawn;
import static com.evtatro.anipet.koi.KoiPondStart.foodDrawn;
import static com.evtatro.anipet.koi.KoiPondStart.openWater;
import static com.evtatro.anipet.koi.KoiPondStart.startEngine;
import static com.evtatro.anipet.koi.KoiPondStart.startSurface;
import static com.evtatro.anipet.koi.KoiPondStart.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.view.MotionEvent;

import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class aniPetTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** Stores settings as the settings screen does: pairs of key and value. */
	static void store(Object... pairs) {
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferences.Editor editor = context.getSharedPreferences(aniPet.SHARED_PREFERENCES, 0).edit();
		// Arguments come in pairs: a string-resource id for the key, then a value. A Boolean is
		// stored with putBoolean, and anything else is cast to Integer.
		for (int i = 0; i < pairs.length; i += 2) {
			String key = context.getString((Integer) pairs[i]);
			if (pairs[i + 1] instanceof Boolean)
				editor.putBoolean(key, (Boolean) pairs[i + 1]);
			else
				editor.putInt(key, (Integer) pairs[i + 1]);
		}
		// commit writes before it returns, so a frame drawn right after store sees the new
		// setting.
		editor.commit();
	}

	/**
	 * Counts the calls whose leading elements equal the arguments given. For example,
	 * ("glDrawElements", 5) matches every glDrawElements whose mode is 5, GL_TRIANGLE_STRIP,
	 * whatever its other arguments are.
	 */
	private static int count(List<List<Object>> calls, Object... call) {
		int n = 0;
		for (List<Object> c : calls)
			if (c.subList(0, Math.min(c.size(), call.length)).equals(Arrays.asList(call)))
				n++;
		return n;
	}

	/** Lotus draws: the green tint marks the lotus being moved. */
	private static final Object[] LOTUS_GREY = { "glColor4f", 0.7f, 0.7f, 0.7f, 1.0f };
	private static final Object[] LOTUS_PICKED = { "glColor4f", 0.0f, 1.0f, 0.0f, 0.9f };

	@Test
	public void eachFrameDrawsBackgroundFishWaterAndLotusesFromTheSettings() throws Exception {
		// Stored fish number 1 means two fish are drawn. Darkness 30 leaves 70% brightness.
		// Transparency 25 gives a water alpha of 75%.
		store(R.string.preference_fish_number, 1, R.string.preference_background_default, false,
				R.string.preference_background_darkness, 30, R.string.preference_water_color, 0xff102030,
				R.string.preference_water_transparency, 25);
		aniPet.PondEngine engine = startEngine(false);
		RecordingGL rec = startSurface(engine);
		List<List<Object>> first = drawFrame(engine, rec);
		List<List<Object>> second = drawFrame(engine, rec);

		assertEquals(1, count(second, "glColor4x", 0x10000 * 70 / 100, 0x10000 * 70 / 100));
		// 33 rows of vertices give 32 strips.
		assertEquals(32, count(second, "glDrawElements", 5)); // the rippling background, one strip a row
		assertEquals(2, fishDrawn(first).size());
		assertEquals(2, fishDrawn(second).size());
		// Each fish moves between frames, so its y position differs.
		assertNotEquals(fishDrawn(first).get(0)[1], fishDrawn(second).get(0)[1], 0);
		IntBuffer tint = null;
		for (List<Object> call : second)
			if (call.get(0).equals("glColorPointer"))
				tint = (IntBuffer) call.get(4);
		assertNotNull(tint);
		// Each 8-bit channel becomes 16.16 by multiplying by 256: red 0x10 gives 0x1000, and blue
		// 0x30 gives 0x3000.
		assertEquals(0x1000, tint.get(0));
		assertEquals(0x3000, tint.get(2));
		assertEquals(65536 * 75 / 100, tint.get(3));
		assertEquals(1, count(second, LOTUS_GREY));
		assertNotEquals(lotusTranslations(first), lotusTranslations(second)); // drifting at lotus speed 2
	}

	@Test
	public void portraitAndLandscapeKeepTheirOwnLotusLayouts() throws Exception {
		// Lotus speed 0 keeps the lotuses still, so any change in layout comes from the
		// orientation alone.
		store(R.string.preference_lotus_speed, 0);
		aniPet.PondEngine engine = startEngine(false);
		RecordingGL rec = startSurface(engine);
		String portrait = lotusTranslations(drawFrame(engine, rec));
		engine.mRenderer.onSurfaceChanged(rec.gl, 800, 480);
		String landscape = lotusTranslations(drawFrame(engine, rec));
		engine.mRenderer.onSurfaceChanged(rec.gl, 480, 800);
		assertNotEquals(portrait, landscape);
		// Returning to portrait restores the portrait layout exactly.
		assertEquals(portrait, lotusTranslations(drawFrame(engine, rec)));
	}

	/**
	 * Collects the glTranslatex calls made after the second texture bind, which covers the
	 * fish-texture draws through to the food bind.
	 */
	private static String lotusTranslations(List<List<Object>> calls) {
		StringBuilder s = new StringBuilder();
		int binds = 0;
		for (List<Object> call : calls) {
			if (call.get(0).equals("glBindTexture"))
				binds++;
			else if (binds == 2 && call.get(0).equals("glTranslatex"))
				s.append(call);
		}
		return s.toString();
	}

	@Test
	public void touchOnOpenWaterRipplesAndDropsFoodThatSinksAndIsEaten() throws Exception {
		// The highest fish speed, so the food is eaten within the 20000-frame cap below.
		store(R.string.preference_fish_speed, 9);
		aniPet.PondEngine engine = startEngine(false);
		RecordingGL rec = startSurface(engine);
		float[] water = openWater(drawFrame(engine, rec), 0);
		touch(engine, MotionEvent.ACTION_DOWN, water[0], water[1]);
		assertTrue(engine.mRenderer.mFish.hasFood());

		List<List<Object>> calls = drawFrame(engine, rec);
		int[] food = foodDrawn(calls);
		// Drawn where the finger is: scene x at height z projects back to the touch point.
		assertEquals((water[0] / 480 - 0.5f) * 6, food[0] / 65536f * 5 / (5 - food[2] / 65536f), 0.01);
		int ripple = 0;
		// The 33 x 33 grid holds three ints per vertex. Each z component is ORed together, so the
		// result is nonzero if any vertex lies off zero.
		for (List<Object> call : calls)
			if (call.get(0).equals("glVertexPointer") && ((IntBuffer) call.get(4)).capacity() == 33 * 33 * 3)
				for (int i = 2; i < 33 * 33 * 3; i += 3)
					ripple |= ((IntBuffer) call.get(4)).get(i);
		assertNotEquals(0, ripple);

		int frames = 0;
		int height = food[2];
		// The height may only stay the same or fall, and it must reach 0 by the time the food is
		// gone.
		while (engine.mRenderer.mFish.hasFood() && frames++ < 20000) {
			food = foodDrawn(drawFrame(engine, rec));
			if (food != null) {
				assertTrue(food[2] <= height);
				height = food[2];
			}
		}
		assertEquals(0, height);
		assertFalse(engine.mRenderer.mFish.hasFood());
	}

	@Test
	public void aRippleWavesAroundTheMeshDepthAndSettlesBackOnIt() {
		Ripple ripple = new Ripple();
		// A mesh depth of 0.5 is 32768 in 16.16. Every z must stay within 16384 of that depth.
		ripple.createMesh(2, 1, 0.5f);
		ripple.drop(0, 0, 0);
		RecordingGL rec = new RecordingGL();
		for (int frame = 0; frame < 100; frame++) {
			rec.calls.clear();
			ripple.draw(rec.gl);
			IntBuffer vertices = (IntBuffer) rec.calls.get(0).get(4);
			for (int i = 2; i < 33 * 33 * 3; i += 3)
				assertEquals(32768, vertices.get(i), 16384);
		}
		IntBuffer vertices = (IntBuffer) rec.calls.get(0).get(4);
		// After 100 frames the first vertex is back exactly on the mesh depth.
		assertEquals(32768, vertices.get(2));
	}

	@Test
	public void thePickersPreviewHasNoRipple() throws Exception {
		aniPet.PondEngine engine = startEngine(true);
		RecordingGL rec = startSurface(engine);
		List<List<Object>> calls = drawFrame(engine, rec);
		// The preview draws no rippled strips at all.
		assertEquals(0, count(calls, "glDrawElements", 5));
	}

	@Test
	public void touchOnAFishMakesItDashAndVibratesOnlyWhenEnabled() throws Exception {
		// Fish number 0 leaves a single fish, and the lotuses are hidden, so a touch can only land
		// on the fish or on open water.
		store(R.string.preference_fish_number, 0, R.string.preference_lotus_visible, false,
				R.string.preference_fish_touch_vibration, false);
		aniPet.PondEngine engine = startEngine(false);
		RecordingGL rec = startSurface(engine);
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

		touchFish(engine, rec);
		// A touch on a fish drops no food.
		assertFalse(engine.mRenderer.mFish.hasFood());
		assertEquals(0, shadowOf(vibrator).getMilliseconds());

		// The change reaches the running engine through its preference listener before the next
		// touch.
		store(R.string.preference_fish_touch_vibration, true);
		float[] before = touchFish(engine, rec);
		float[] after = fishDrawn(drawFrame(engine, rec)).get(0);
		// The fish moved more than 0.1 units in a single frame.
		assertTrue(Math.hypot(after[0] - before[0], after[1] - before[1]) > 0.1);
		assertEquals(100, shadowOf(vibrator).getMilliseconds());
	}

	/** Touches the fish's head as drawn in a new frame; returns where it was. */
	private static float[] touchFish(aniPet.PondEngine engine, RecordingGL rec) {
		float[] fish = fishDrawn(drawFrame(engine, rec)).get(0);
		// The inverse of the renderer's touch mapping on the 6 x 10 frustum; for example, a fish
		// at (0, 0) is touched at (240, 400).
		touch(engine, MotionEvent.ACTION_DOWN, (fish[0] / 6 + 0.5f) * 480, (0.5f - fish[1] / 10) * 800);
		return fish;
	}

	@Test
	public void touchOnALotusPicksItUpDragMovesItAndLiftingLetsGo() throws Exception {
		store(R.string.preference_lotus_speed, 0);
		aniPet.PondEngine engine = startEngine(false);
		RecordingGL rec = startSurface(engine);
		List<List<Object>> calls = drawFrame(engine, rec);
		// The third lotus is drawn in one piece, translated to its centre.
		int seen = 0;
		int[] centre = null;
		for (List<Object> call : calls.subList(calls.indexOf(Arrays.asList(LOTUS_GREY)), calls.size()))
			if (call.get(0).equals("glTranslatex") && ++seen == 7)
				centre = new int[] { (Integer) call.get(1), (Integer) call.get(2) };
		float x = (centre[0] / 65536f / 6 + 0.5f) * 480;
		float y = (0.5f - centre[1] / 65536f / 10) * 800;

		touch(engine, MotionEvent.ACTION_DOWN, x, y);
		aniPetFish.Lotus lotus = engine.mRenderer.mFish.mLotusMoving;
		assertNotNull(lotus);
		assertFalse(engine.mRenderer.mFish.hasFood());
		assertEquals(1, count(drawFrame(engine, rec), LOTUS_PICKED));
		int startX = lotus.x;
		int startY = lotus.y;
		// Moving 48 px right and 80 px down is 0.6 units right and 1.0 unit down. The screen y
		// axis is flipped, so y drops by 1.0. The tolerance of 2 absorbs truncation to int.
		touch(engine, MotionEvent.ACTION_MOVE, x + 48, y + 80);
		assertEquals(startX + 0.6 * 65536, lotus.x, 2);
		assertEquals(startY - 1.0 * 65536, lotus.y, 2);

		touch(engine, MotionEvent.ACTION_UP, x + 48, y + 80);
		assertNull(engine.mRenderer.mFish.mLotusMoving);
		assertEquals(0, count(drawFrame(engine, rec), LOTUS_PICKED));
	}

	@Test
	public void butterfliesAndDragonfliesFlyOnlyWhenEnabled() throws Exception {
		aniPet.PondEngine engine = startEngine(false);
		RecordingGL rec = startSurface(engine);
		int creatures = 0;
		// Creatures are drawn as 12-index GL_TRIANGLES, mode 4, and the defaults draw none.
		for (int i = 0; i < 100; i++)
			creatures += count(drawFrame(engine, rec), "glDrawElements", 4, 12);
		assertEquals(0, creatures);

		store(R.string.preference_show_butterfly, true, R.string.preference_show_dragonfly, true);
		for (int i = 0; i < 100; i++)
			creatures += count(drawFrame(engine, rec), "glDrawElements", 4, 12);
		assertTrue(creatures > 0);
	}

	@Test
	public void scrollingMovesTheViewWhenMovableAndTouchesFollowTheOffset() throws Exception {
		aniPet.PondEngine engine = startEngine(false);
		RecordingGL rec = startSurface(engine);
		// Offset 0 puts cameraX at -3, so the scene is translated by +3.
		engine.onOffsetsChanged(0.0f, 0, 0.25f, 0, 0, 0);
		List<List<Object>> calls = drawFrame(engine, rec);
		assertEquals(3.0f, cameraShift(calls), 0);

		float[] water = openWater(calls, -3);
		touch(engine, MotionEvent.ACTION_DOWN, water[0], water[1]);
		int[] food = foodDrawn(drawFrame(engine, rec));
		// Adding 3 to the food's x turns it back into a position relative to the camera before it
		// is projected.
		assertEquals((water[0] / 480 - 0.5f) * 6, (food[0] / 65536f + 3) * 5 / (5 - food[2] / 65536f), 0.01);

		engine.onOffsetsChanged(1.0f, 0, 0.25f, 0, 0, 0);
		assertEquals(-3.0f, cameraShift(drawFrame(engine, rec)), 0);
		// With the background not movable, the camera returns to 0 whatever the offset is.
		store(R.string.preference_background_default, false, R.string.preference_background_movable, false);
		assertEquals(0.0f, cameraShift(drawFrame(engine, rec)), 0);
	}

	/** The frame's first translation moves the scene against the camera. */
	private static float cameraShift(List<List<Object>> calls) {
		for (List<Object> call : calls)
			if (call.get(0).equals("glTranslatef"))
				return (Float) call.get(1);
		throw new AssertionError("no camera");
	}

	@Test
	public void aSettingsChangeReachesTheRunningWallpaper() throws Exception {
		aniPet.PondEngine engine = startEngine(false);
		RecordingGL rec = startSurface(engine);
		List<List<Object>> calls = drawFrame(engine, rec);
		assertEquals(5, fishDrawn(calls).size());
		assertEquals(1, count(calls, LOTUS_GREY));
		// The textures were set up during startSurface, and the recording was cleared after that,
		// so no filter calls appear here.
		assertEquals(0, count(calls, "glTexParameterf"));

		store(R.string.preference_fish_number, 1, R.string.preference_lotus_visible, false);
		calls = drawFrame(engine, rec);
		assertEquals(2, fishDrawn(calls).size());
		assertEquals(0, count(calls, LOTUS_GREY));
		// One reload sets the minification and magnification filters, which makes two calls.
		assertEquals(2, count(calls, "glTexParameterf")); // the background texture loaded again

		engine.onDestroy();
		store(R.string.preference_fish_number, 3);
		// The listener was removed, so the new fish number never reaches the renderer.
		assertEquals(2, fishDrawn(drawFrame(engine, rec)).size());
	}
}
