/*
 * Runs a live wallpaper whose engine hosts a GLSurfaceView on the engine's own surface holder,
 * with a PondRenderer that draws an aniPetFish scene. Engine events are forwarded to the renderer:
 * visibility pauses or resumes rendering, the horizontal home-screen offset moves the camera,
 * touches become food drops or lotus drags, and any preference change reloads the settings. The
 * renderer's entry points are synchronized on the renderer, so calls from the engine's thread
 * never interleave with the GLSurfaceView callbacks. A background change only raises a flag, and
 * the next frame uploads the texture while the GL context is current.
 */
package com.evtatro.anipet.koi;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The live wallpaper: its engine draws the pond with OpenGL ES on the wallpaper's surface.
 */
public class aniPet extends WallpaperService {

	/**
	 * The tests write their settings into this same SharedPreferences file.
	 */
	public static final String SHARED_PREFERENCES = "aniPetKoiSettings";

	@Override
	public Engine onCreateEngine() {
		return new PondEngine();
	}

	class PondEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
		/**
		 * Package-visible because the tests drive the renderer and inspect its scene directly.
		 */
		PondRenderer mRenderer;
		private PondSurfaceView mSurfaceView;
		private SharedPreferences mPreferences;

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// Without this call, onTouchEvent would receive no events.
			setTouchEventsEnabled(true);
			mRenderer = new PondRenderer(aniPet.this);
			// Before any setFrustumSize, so the ripple exists when the background mesh is built.
			mRenderer.mFish.noticePreviewState(isPreview());
			mSurfaceView = new PondSurfaceView();
			mSurfaceView.setRenderer(mRenderer);
			// Mode 0 is Context.MODE_PRIVATE.
			mPreferences = getSharedPreferences(SHARED_PREFERENCES, 0);
			mPreferences.registerOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Once the listener is unregistered, later settings changes no longer reach the
			// renderer.
			mPreferences.unregisterOnSharedPreferenceChangeListener(this);
			// Reaches the view's detach handling, which stops its GL thread.
			mSurfaceView.onDestroy();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			if (visible)
				mSurfaceView.onResume();
			else
				mSurfaceView.onPause();
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			// Only the horizontal offset, from 0 to 1, is used; the vertical offsets and step
			// values are ignored.
			mRenderer.setOffset(xOffset);
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			mRenderer.onTouch(event);
		}

		/**
		 * The key is not checked, so a change to any key reloads every setting and flags the
		 * background for reloading.
		 */
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			mRenderer.updatePreference();
		}

		/**
		 * Draws on the engine's surface rather than on a window of its own.
		 */
		class PondSurfaceView extends GLSurfaceView {
			PondSurfaceView() {
				super(aniPet.this);
			}

			@Override
			public SurfaceHolder getHolder() {
				// The GLSurfaceView renders into the wallpaper's surface instead of a window
				// surface of its own.
				return getSurfaceHolder();
			}

			void onDestroy() {
				super.onDetachedFromWindow();
			}
		}
	}

	static class PondRenderer implements GLSurfaceView.Renderer {
		// The eye sits CAMERA_Z units above the pond at z = 0, as aniPetFish.Food expects. Food
		// drops from z = 4, so the near plane lies closer than 1 unit.
		private static final float CAMERA_Z = 5.0f;
		private static final float NEAR = 0.5f;
		private static final float SHORT_SIDE = 6.0f;

		final aniPetFish mFish = new aniPetFish();
		private final Context mContext;
		// Background, fish and lotuses, food, creatures.
		private final int[] mTextures = new int[4];
		/**
		 * Set by updatePreference on the engine's thread and consumed by the next onDrawFrame on
		 * the GL thread.
		 */
		private boolean mBackgroundChanged = false;
		/**
		 * These starting values match a 480 x 800 surface until onSurfaceChanged reports the real
		 * size.
		 */
		private int mWidth = 480;
		private int mHeight = 800;
		private float mFrustumWidth = 6.0f;
		private float mFrustumHeight = 10.0f;
		/**
		 * An offset of 0.5 gives cameraX 0, so the view starts centred.
		 */
		private float mOffset = 0.5f;
		/**
		 * The last touch position in 16.16 scene units; ACTION_MOVE uses it to work out the drag
		 * delta.
		 */
		private int mTouchX = 0;
		private int mTouchY = 0;

		PondRenderer(Context context) {
			mContext = context;
			mFish.updatePreference(context);
		}

		synchronized void updatePreference() {
			mFish.updatePreference(mContext);
			mBackgroundChanged = true;
		}

		synchronized void setOffset(float offset) {
			mOffset = offset;
		}

		public synchronized void onSurfaceCreated(GL10 gl, EGLConfig config) {
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glEnable(GL10.GL_BLEND);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			// Four texture names, one for each slot listed in mTextures.
			gl.glGenTextures(mTextures.length, mTextures, 0);
			loadTexture(gl, 0, loadBackground());
			loadTexture(gl, 1, decode(R.drawable.fish_texture));
			loadTexture(gl, 2, decode(R.drawable.droid));
			loadTexture(gl, 3, decode(R.drawable.creatures));
			// The background was just loaded, so a change flagged earlier needs no second upload.
			mBackgroundChanged = false;
		}

		public synchronized void onSurfaceChanged(GL10 gl, int width, int height) {
			mWidth = width;
			mHeight = height;
			gl.glViewport(0, 0, width, height);
			// Scales the shorter side to 6 units. For example, 480 x 800 gives a scale of 0.0125
			// and a 6 x 10 frustum, and 800 x 480 gives 10 x 6.
			float scale = SHORT_SIDE / Math.min(width, height);
			mFrustumWidth = width * scale;
			mFrustumHeight = height * scale;
			mFish.setFrustumSize(mFrustumWidth, mFrustumHeight);

			// Frames exactly mFrustumWidth x mFrustumHeight at z = 0.
			float k = NEAR / CAMERA_Z / 2;
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			// For a width of 6, k is 0.05, so the near half-width is 0.3; at a distance of 5 that
			// widens to 3, which spans 6 units at z = 0. The far plane lies at 10.
			gl.glFrustumf(-mFrustumWidth * k, mFrustumWidth * k, -mFrustumHeight * k, mFrustumHeight * k, NEAR, CAMERA_Z * 2);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
		}

		public synchronized void onDrawFrame(GL10 gl) {
			// The upload happens here because only the GL thread has a current context.
			if (mBackgroundChanged) {
				mBackgroundChanged = false;
				loadTexture(gl, 0, loadBackground());
			}
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
			gl.glLoadIdentity();
			// Shifts the scene against the camera and moves it CAMERA_Z units back, so the pond
			// plane z = 0 lies at a distance of 5.
			gl.glTranslatef(-cameraX(), 0, -CAMERA_Z);

			// The draw order sets the layering, since each draw blends over the ones before it.
			// The fish texture also serves the water and lotus draws.
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextures[0]);
			mFish.drawBackground(gl);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextures[1]);
			mFish.draw(gl);
			mFish.drawWater(gl);
			mFish.drawLotuses(gl);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextures[2]);
			mFish.drawFood(gl);
			if (mFish.displayCreatures()) {
				gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextures[3]);
				mFish.drawCreatures(gl);
			}
		}

		/**
		 * Touches in scene units of 16.16, the same as aniPetFish's.
		 */
		synchronized void onTouch(MotionEvent event) {
			// For example, on a 480-wide surface with a 6-unit frustum, x = 240 gives 0 and x =
			// 480 gives 3.0 units, which is 196608. py flips the axis, so screen y = 0 maps to +5
			// units.
			int px = (int)((event.getX() / mWidth - 0.5f) * mFrustumWidth * 65536);
			int py = (int)((0.5f - event.getY() / mHeight) * mFrustumHeight * 65536);
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The camera shift is passed in 16.16 so the drop lands under the finger when the
				// view is scrolled.
				mFish.setFoodPosition(mContext, px, py, aniPetFish.FOOD_DROP_POSITION, (int)(cameraX() * 65536));
				break;
			case MotionEvent.ACTION_MOVE:
				// The delta is taken from the previous event, so the lotus follows the finger step
				// by step.
				if (mFish.mLotusMoving != null)
					mFish.mLotusMoving.onMove(px - mTouchX, py - mTouchY);
				break;
			case MotionEvent.ACTION_UP:
				mFish.mLotusMoving = null;
				break;
			}
			// These are updated for every action, so the first MOVE after a DOWN measures from the
			// DOWN point.
			mTouchX = px;
			mTouchY = py;
		}

		/**
		 * The pond is twice the screen wide; the home-screen offset 0..1 moves the camera across
		 * the width left over.
		 */
		private float cameraX() {
			// Offset 0 gives -3 and offset 1 gives +3 on a 6-wide frustum. When the background is
			// not movable, the camera stays at 0.
			return mFish.mbBackgroundMovable ? (mOffset - 0.5f) * mFrustumWidth : 0;
		}

		private Bitmap loadBackground() {
			Bitmap bitmap = null;
			// A custom image is used only when the default background is switched off, and the
			// fallback below covers a missing image.
			if (!WallpaperSettings.getBackgroundDefault(mContext))
				bitmap = WallpaperSettings.getBackground(mContext);
			if (bitmap == null)
				return decode(R.drawable.pebble_org);
			// OpenGL ES 1.0 takes power-of-two textures only.
			return Bitmap.createScaledBitmap(bitmap, 512, 512, true);
		}

		private Bitmap decode(int id) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Keeps the resource's own pixel size instead of scaling it to the screen density.
			options.inScaled = false;
			return BitmapFactory.decodeResource(mContext.getResources(), id, options);
		}

		private void loadTexture(GL10 gl, int texture, Bitmap bitmap) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextures[texture]);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			// texImage2D copies the pixels into GL, so the bitmap can be recycled straight
			// afterwards and must not be used again.
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			bitmap.recycle();
		}
	}
}
