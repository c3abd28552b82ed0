/*
 * Simulates and draws a koi pond with OpenGL ES 1.x fixed-point arrays (65536 = 1.0): fish, a food
 * pellet that falls and then drifts, draggable lotus pads, a background with a water tint or a
 * ripple, and occasional butterflies or dragonflies. One shared vertex/texture buffer pair holds
 * four-vertex quads in fixed slots, and the fish slot is rewritten for each fish on every frame.
 * Touches go through setFoodPosition, which starts a ripple, a lotus drag, a fish dash or a
 * falling pellet. The pellet's landing calls changeMode to send fish after the food, and eating it
 * sends them back to wandering. Each frame, draw updates the food, steers and moves each fish's
 * bone chain, bounces the lotuses and then draws the fish, while setFrustumSize must run for the
 * background and lotus placement to match the screen.
 */
package com.evtatro.anipet.koi;

import android.content.Context;
import android.os.Vibrator;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class aniPetFish {
	/**
	 * Modes shared by Fish.mode and Food.mode; changeMode sets both together.
	 */
	private static final int MODE_NORMAL = 0;
	private static final int MODE_SEEKINGFOOD = 1;
	
	/**
	 * mFrame wraps back to 0 when it reaches this count.
	 */
	private static final int FISH_SWING_PERIOD = 14;
	/**
	 * Base fish speed in world units per frame before the settings scale is applied; it is also
	 * the amount vecRunaway drops per frame.
	 */
	private static final float FISH_NORMAL_SPEED = 0.01f;
	/**
	 * Fixed-point drop of Food.z per update. From a start of 262144 the pellet lands on the 33rd
	 * update, because 32 steps leave 640 above zero.
	 */
	private static final int FOOD_DROP_SPEED = 8172;
	/**
	 * Distance in world units between a fish's head and the pellet that counts as a bite.
	 */
	private static final float FOOD_EATEN_THRESHOLD = 0.15f;
	/**
	 * 48 * 1024 * 0.2 = 9830.4, which becomes a fixed-point bump of about 0.15 units per frame
	 * once cast to int in Fish.animate.
	 */
	private static final float FOOD_BUMP_SPEED = 48.0f * 1024 * 0.2f;
	/**
	 * Per-frame damping of the pellet's bump speed. The int fields truncate on each step, so 9830
	 * becomes 7864 and then 6291.
	 */
	private static final float FOOD_BUMP_SPEED_REDUCE = 0.8f;
	/**
	 * Largest turn in degrees toward the target before Fish.animate applies its random fraction.
	 */
	private static final float FISH_MAX_CHANGED_ANGLE = 20.0f;
	/**
	 * Base lotus speed in fixed-point units per frame; Lotus.setSpeed multiplies it by the
	 * settings speed.
	 */
	private static final int LOTUS_SPEED = 32;

	private static final int MAX_CREATURE = 2;
	
    public static final int MAX_FISH = 5;
    public static final int MAX_TRIAL = 20;  // Maximum trial to find a free lotus position.

    /**
     * 262144 is 4.0 units and 196608 is 3.0 units in 16.16 fixed point.
     */
    public static final int FOOD_DROP_POSITION     = 262144;
    public static final int FOOD_ENTER_WATER_POSITION = 196608;

    // Bone of the fish skeleton
    class Bone {
		/**
		 * x and y are world units. angle is in degrees, and the head bone's angle is the swim
		 * direction plus 90.
		 */
		public float x = 0.0f;
		public float y = 0.0f;
		public float angle = 0.0f;
		
		public Bone() {
		}
	}

    /**
     * Quads per part. Each of the mnBones = 1 + 11 + 13 = 25 bones is one quad of the fish strip.
     */
    private int mnBackgrounds = 1;
    private int mnHeads = 1;
    private int mnBackbones = 0;
    private int mnBodies = 11;
    private int mnFins = 0;
    private int mnTails = 13;
    private int mnLotuses = 4;
    private int mnFoods = 1; 
    private int mnBones = mnHeads + mnBodies + mnTails;
    /**
     * Replaced by createFish from the texture rectangle. Each Fish copies these values when it is
     * built.
     */
    private float mBoneLength = 0.025f;
    private float mBoneWidth = 0.125f;

    /**
     * Quad slot offsets: background 0, heads 1, bodies 2, tails 13, lotuses 26, food 30. Backbones
     * and fins have zero quads, so each shares the next slot. A slot s begins at vertex s*4, which
     * is int s*12 in the xyz buffer and s*8 in the uv buffer.
     */
    private int mpBackgrounds = 0;
	private int mpHeads = mpBackgrounds + mnBackgrounds;
	private int mpBackbones = mpHeads + mnHeads;
	private int mpBodies = mpBackbones + mnBackbones;
	private int mpFins = mpBodies + mnBodies;
	private int mpTails = mpFins + mnFins;
	private int mpLotuses = mpTails + mnTails;
	private int mpFoods = mpLotuses + mnLotuses;

    /**
     * 31 quads in total, so VERTS is 124. INDEX is the 6 indices of one quad's two triangles.
     */
    private int POLYGONS = mnBackgrounds + mnHeads + mnBackbones + mnBodies + mnFins + mnTails + mnLotuses + mnFoods;
    private int INDEX = 6;
    private int VERTS = POLYGONS * 4;
    private Random mRandom = new Random();
    private float mFrustumWidth = 6.0f;
    private float mFrustumHeight = 10.0f;
    /**
     * 6 / 16 * 65536 = 24576. It is computed once from the initial width, so creature sizes do not
     * follow setFrustumSize.
     */
    private int mUnit  = (int)(mFrustumWidth / 16 * 65536);
    /**
     * Only the first mnFish fish are animated, drawn and hit-tested. The others keep their state.
     */
    private int mnFish = MAX_FISH;  // Number of fishes

	private Fish[] mFishs = null;
	private Food mFood = null;
    /**
     * Two sets of four pads: 0 to 3 for portrait and 4 to 7 for landscape. mLotusOffset (0 or 4)
     * selects the live set.
     */
    private Lotus[] mLotuses = null;
    private int mLotusOffset = 0;
    /**
     * Each set is scattered only on the first setLotusPositions call for its orientation and keeps
     * its positions afterwards.
     */
    private boolean mbLotusInitializedForPortrait = false;
    private boolean mbLotusInitializedForLandscape = false;
    /**
     * Set by setFoodPosition when a touch lands on a pad, and tinted by drawLotuses. Any new touch
     * or orientation change clears it.
     */
    public Lotus mLotusMoving = null;
    /**
     * 24576, a quarter of a pad's drawn width. It is fixed at construction and used for lotus
     * sizes, hit boxes and the food quad.
     */
    private int mLotusWidth4 = (int)(mFrustumWidth / 16 * 65536);

    // Preference parameters //
    private int mLotusSpeed = 0;
    private boolean mbLotusVisible = true;
    private int mFrame = 0;		// Frame number
    /**
     * Stays null until noticePreviewState(false). When present it draws the background instead of
     * the static quad.
     */
    private Ripple mRipple = null;
    /**
     * Percentage from 0 to 100. drawBackground turns it into a grey level.
     */
    private int mBackgroundDarkness = WallpaperSettings.DEFAULT_BACKGROUND_DARKNESS;
    public boolean mbBackgroundMovable = true;
    private boolean mbShowButterfly = false;
	private boolean mbShowDragonfly = false;

    private Creature[] mCreatures = null;
    /**
     * Number of slots in mCreatures, rerolled between 1 and 3 for each new batch.
     */
    private int mnCreature = 1;
    
    /**
     * Direct buffers in native byte order, so OpenGL can read them as client arrays. Each is read
     * from its current position, so every draw call positions it first.
     */
    private IntBuffer   	mVertexBuffer;
    private IntBuffer   	mTexBuffer;
    private ShortBuffer 	mIndexBuffer;
    /**
     * 25 bones times 6 indices, indexing vertices relative to the fish slot.
     */
    private ShortBuffer 	mFishIndexBuffer;
	/**
	 * One fixed-point RGBA per background corner, used only by drawWater.
	 */
	private IntBuffer		mColorBuffer;

    /**
     * Order matters here. createFish sets mBoneLength and mBoneWidth before the Fish objects copy
     * them in their field initializers, and each geometry writer positions the buffers at its own
     * slot.
     */
    public aniPetFish()
    {
		mRandom.setSeed(System.currentTimeMillis());
		
        // 124 vertices * 3 ints * 4 bytes = 1488 bytes, and the texture buffer below takes 992.
        ByteBuffer vbb = ByteBuffer.allocateDirect(VERTS * 3 * 4);
        vbb.order(ByteOrder.nativeOrder());
        mVertexBuffer = vbb.asIntBuffer();
        
        ByteBuffer tbb = ByteBuffer.allocateDirect(VERTS * 2 * 4);
        tbb.order(ByteOrder.nativeOrder());
        mTexBuffer = tbb.asIntBuffer();
        
        ByteBuffer ibb = ByteBuffer.allocateDirect(INDEX * 1 * 2);
        ibb.order(ByteOrder.nativeOrder());
        mIndexBuffer = ibb.asShortBuffer();

        // 25 * 6 shorts * 2 bytes = 300 bytes.
        ByteBuffer ibb1 = ByteBuffer.allocateDirect(mnBones * 6 * 1 * 2);
        ibb1.order(ByteOrder.nativeOrder());
        mFishIndexBuffer = ibb1.asShortBuffer();

        // 4 corners * RGBA * 4 bytes.
        ByteBuffer cbb = ByteBuffer.allocateDirect(16 * 4);
        cbb.order(ByteOrder.nativeOrder());
        mColorBuffer = cbb.asIntBuffer();

        // Fill background
        createBackgrounds();
         
        // Create fish vertex and texture coordinates
        createFish(200, 100, 40, 100);
        
        // Fill lotuses
        createLotuses();

        // Fill foods
        createFoods();

        // Fill polygon index buffer
        short[] index = {1, 0, 2, 1, 2, 3};
        // Every quad is written top-left, top-right, bottom-left, bottom-right, so {1,0,2,1,2,3}
        // forms the triangles (TR, TL, BL) and (TR, BL, BR).
        int i, j;
        for (j = 0; j < INDEX; j++)
			mIndexBuffer.put(index[j]);

		// Create index buffer for fish bones 
        short k = 0;
        // Shifting by 2 per bone makes bone i use vertices 2i to 2i+3, so neighbouring quads share
        // an edge and 25 quads cover the 52-vertex strip. Bone 1, for example, gets 3,2,4,3,4,5.
        for (i = 0; i < mnBones; i++) {
        	for (j = 0; j < 6; j++) {
				mFishIndexBuffer.put((short)(index[j] + k));
        	}
			k += 2;
        }

        // Fill colors
        int color[] = {0x10000, 0x10000, 0x10000, 0, 
        			   0x10000, 0x10000, 0x10000, 0, 
        			   0x10000, 0x10000, 0x10000, 0, 
        			   0x10000, 0x10000, 0x10000, 0};

        // The water colour starts as white with zero alpha until updatePreference sets it.
        for (j = 0; j < 16; j++)
        	mColorBuffer.put(color[j]);
        
        // All writes above left the positions at the end, and GL pointers read from the current
        // position.
        mVertexBuffer.position(0);
        mTexBuffer.position(0);
        mIndexBuffer.position(0);
        mFishIndexBuffer.position(0);
		mColorBuffer.position(0);

		mFood = new Food();
		
        mFishs = new Fish[MAX_FISH];
        // Starting texture types. updatePreference replaces them with the configured ones.
        int type[] = {0, 6, 7, 9, 10};
        for (i = 0; i < mFishs.length; i++) {
        	mFishs[i] = new Fish();
			mFishs[i].setType(type[i]);
		}
		
		// Eight pads, four per orientation. Until updatePreference runs, they get zero velocity
		// because mLotusSpeed is still 0.
		mLotuses = new Lotus[4 * 2];
		for (i = 0; i < mLotuses.length; i++)
			mLotuses[i] = new Lotus();

		mLotusOffset = 0;
		mbLotusInitializedForPortrait = false;
		mbLotusInitializedForLandscape = false;
		
		mRipple = null;
	}
    
	/**
	 * The ripple is created once, on the first non-preview notice, and never removed. In this
	 * class createMesh is called only from createBackgrounds.
	 */
	public void noticePreviewState(boolean bPreview) {
		if (!bPreview) {
			if (mRipple == null) {
				mRipple = new Ripple();
			}
		}
	}
	
	/**
	 * Clearing mLotusMoving drops any drag in progress. Each pad gets up to MAX_TRIAL random
	 * positions within 90% of the half-extents and keeps the first that misses every pad placed
	 * before it. If all 20 tries overlap, the last try stays.
	 */
	private void setLotusPositions(boolean bLandscape) {
		mLotusMoving = null;
		mLotusOffset = 0;

		if (bLandscape) {
			mLotusOffset = 4;
			if (mbLotusInitializedForLandscape)
				return;
			mbLotusInitializedForLandscape = true;
		} else {
			if (mbLotusInitializedForPortrait)
				return;
			mbLotusInitializedForPortrait = true;
		}

		// Initialize the positions of Lotus.
		for (int i = 0; i < 4; i++) {
			int k;
	        for (k = 0; k < MAX_TRIAL; k++) {
  				// Random world coordinates converted to 16.16. With width 6, x falls within ±5.4
  				// units, about ±353894.
  				int x = (int)(getRandomPosX() * 0.9f * 65536);
				int y = (int)(getRandomPosY() * 0.9f * 65536);
				
		        Lotus lotus = mLotuses[mLotusOffset + i];
	    	    lotus.x = x;
	        	lotus.y = y;
		        // With i from 0 to 3, each set holds one pad of each type.
		        lotus.type = i % 4;
		        lotus.updateRect();

	        	// Find overlaps
	        	boolean bOverlapped = false;
	        	for (int j = 0; j < i; j++) {
					Lotus lotus1 = mLotuses[mLotusOffset + j];
					if (lotus.intersects(lotus1)) {
						bOverlapped = true;
						break;
					}
				}
				if (!bOverlapped) {
					break;
				}
			}
		}
	}
	
	// Get preference parameters
	public void updatePreference(Context context) {
		// Values outside 1 to MAX_FISH fall back to MAX_FISH rather than being clamped.
		int nFish = WallpaperSettings.getFishNumber(context);
		if (nFish < 1 || nFish > MAX_FISH)
			nFish = MAX_FISH;
		mnFish = nFish;
		
		float scale = WallpaperSettings.getFishSpeedScale(context);
		// A scale of 1.5, for example, gives 0.015 units per frame.
		float velocity = FISH_NORMAL_SPEED * scale;

		int i;
		// All five fish are updated, including those beyond mnFish, so a later rise in the count
		// shows fish with the configured types.
		for (i = 0; i < MAX_FISH; i++) {
			int type = WallpaperSettings.getFishType(context, i);
			if (mFishs[i] != null) {
				mFishs[i].setType(type);
				mFishs[i].setVelocity(velocity);
			}
		}

		mbLotusVisible = WallpaperSettings.getLotusVisible(context);
		mLotusSpeed = WallpaperSettings.getLotusSpeed(context);
		// Rerolls both sets with the new speed, so directions change at random each time
		// preferences are read.
		for (i = 0; i < 8; i++)
			mLotuses[i].setSpeed();

		int bgDarkness, color;
		int transparency;
		boolean bMovable;

		if (WallpaperSettings.getBackgroundDefault(context)) {
			bgDarkness = WallpaperSettings.DEFAULT_BACKGROUND_DARKNESS;
			bMovable = true;
			color = WallpaperSettings.DEFAULT_WATER_COLOR;
			transparency = WallpaperSettings.DEFAULT_WATER_TRANSPARENCY;
		} else {
			bgDarkness = WallpaperSettings.getBackgroundDarkness(context);
			bMovable = WallpaperSettings.getBackgroundMovable(context);
			color = WallpaperSettings.getWaterColor(context);
			transparency = WallpaperSettings.getWaterTransparency(context);
		}
		
		mBackgroundDarkness = bgDarkness;
		mbBackgroundMovable = bMovable; 

		// Turns a transparency percentage into alpha. 0 or less is opaque (65536), 100 or more is
		// 0, and 25 gives 65536 * 75 / 100 = 49152.
		if (transparency <= 0)
			transparency = 65536;
		else if (transparency >= 100)
			transparency = 0;
		else
			transparency = 65536 * (100 - transparency) / 100;
		// Each 8-bit channel becomes 16.16 by multiplying by 256, so 0xFF maps to 65280, just
		// under 1.0. Red shifts down 8 from bit 16 and blue shifts up 8.
		int r = (color & 0xFF0000) >> 8;
		int g = (color & 0x00FF00);
		int b = (color & 0x0000FF) << 8;
		// All four corners get the same colour, so the water overlay is uniform.
		mColorBuffer.position(0);
		for (i = 0; i < 4; i++) {
			mColorBuffer.put(r);
			mColorBuffer.put(g);
			mColorBuffer.put(b);
			mColorBuffer.put(transparency);
		}
		
		// Butterfly and DragonFly
		mbShowButterfly = WallpaperSettings.getShowButterfly(context);
		mbShowDragonfly = WallpaperSettings.getShowDragonfly(context);
	}
	
	/**
	 * Rewrites the fish strip's texture coordinates for a pixel rectangle. Shifting by 8 maps
	 * pixel p to p/256 of the texture in 16.16. It writes 26 rows of two, the right edge first to
	 * match Fish.draw's vertex order, stepping th/25 per row; a 100-pixel height gives 25600 / 25
	 * = 1024.
	 */
	public void selectFishTexture(int mapPosX, int mapPosY, int mapWidth, int mapHeight)
	{
        int tx0 = (mapPosX << 8);
        int ty0 = (mapPosY << 8);
        int tw  = (mapWidth << 8);
        int th  = (mapHeight << 8);
        
        int dh = th / mnBones;
                
        int tx = tx0;
        int ty = ty0;
        int index = mpHeads;

        mTexBuffer.position(index * 2 * 4);
        // <= gives 26 rows, one more than the bone count, for the leading pair Fish.draw adds at
        // the head.
        for (int i = 0; i <= mnBones; i++) {
        	mTexBuffer.put(tx + tw);
        	mTexBuffer.put(ty);
        	mTexBuffer.put(tx);
        	mTexBuffer.put(ty);
        	ty += dh;
		}
	}
	
	/**
	 * Writes the starting fish strip and sets the bone size. For (200, 100, 40, 100): dh = 25600 /
	 * 25 = 1024, h = 2048 gives mBoneLength 0.03125, and w = 20480 gives mBoneWidth 0.3125.
	 * Fish.draw overwrites these vertices on its first call.
	 */
	public void createFish(int mapPosX, int mapPosY, int mapWidth, int mapHeight)
	{
        // The position on the texture
        int tx0 = mapPosX << 8;
        int ty0 = mapPosY << 8;
        int tw  = mapWidth << 8;
        int th  = mapHeight << 8;
        
        int dh = th / mnBones;
        
        // The appearance size
        int w = tw * 2;
        int h = dh * 2;
        int z = 0;
        int x = tx0 * 2;
        int y = ty0 * 2 - h;
        int cx = w / 2;
        int cy = h / 2;

        mBoneLength = (float)h / 65536;
        mBoneWidth = (float)w / 65536;
        
        int tx = tx0;
        int ty = ty0;
        int index = mpHeads;

        mVertexBuffer.position(index * 3 * 4);
        mTexBuffer.position(index * 2 * 4);
        for (int i = 0; i <= mnBones; i++) {
        	mVertexBuffer.put(x - cx + w);
        	mVertexBuffer.put(y);
        	mVertexBuffer.put(z);
        	mTexBuffer.put(tx + tw);
        	mTexBuffer.put(ty);
        	
        	mVertexBuffer.put(x - cx);
        	mVertexBuffer.put(y);
        	mVertexBuffer.put(z);
        	mTexBuffer.put(tx);
        	mTexBuffer.put(ty);

			y += h;
        	ty += dh;
		}
	}
	
	// Create polygons
	public void createParts(int nPolygons, int[] params, int mapPosX, int mapPosY, int mapWidth, int mapHeight)
	{
        // Texture 
        int tx0 = mapPosX << 8;
        int ty0 = mapPosY << 8;
        int tw  = mapWidth << 8;
        int th  = mapHeight << 8;

        // Polygon
        int x0, y0;
        int x, y, z = 0;
        int w, h;
        int cx, cy;
        int p = 0;

		// Appends at the buffers' current positions, so the caller must position them first.
		// params holds six values per polygon (x, y, w, h, cx, cy), each shifted into 16.16 like
		// the map rectangle, with the corner at (x - cx, y - cy). Every polygon maps the same
		// whole texture rectangle.
		for (int i = 0; i < nPolygons; i++) {
			x0 = params[p++] << 8;
			y0 = params[p++] << 8;
			w  = params[p++] << 8;
			h  = params[p++] << 8;
			cx = params[p++] << 8;
			cy = params[p++] << 8;
        	
			x = x0 - cx;
			y = y0 - cy;

			// Texture coordinates
			tx0 = mapPosX << 8;
			ty0 = mapPosY << 8;
        
			// Vertex coordinates
			mVertexBuffer.put(x);
			mVertexBuffer.put(y);
			mVertexBuffer.put(z);

			// Texture coordiantes
			mTexBuffer.put(tx0);
			mTexBuffer.put(ty0);
        
			// Vertex coordiantes
			mVertexBuffer.put(x + w);
			mVertexBuffer.put(y);
			mVertexBuffer.put(z);

			// Texture coordinates
			mTexBuffer.put(tx0 + tw);
			mTexBuffer.put(ty0);
		
			// Vertex coordinates
			mVertexBuffer.put(x);
			mVertexBuffer.put(y + h);
			mVertexBuffer.put(z);

			// Texture coordinates
			mTexBuffer.put(tx0);
			mTexBuffer.put(ty0 + th);

			// Vertex coordinates
			mVertexBuffer.put(x + w);
			mVertexBuffer.put(y + h);
			mVertexBuffer.put(z);

			// Texture coordinates
			mTexBuffer.put(tx0 + tw);
			mTexBuffer.put(ty0 + th);
		}
	}
	
    /**
     * Builds the background quad spanning ±width by ±height/2 world units. It trims the texture
     * range on the quad's shorter axis by the ratio of its sides, equally from both ends. With
     * width 6 and height 10, px = 393216 and py = 327680, so dv = 32768 * (1 - 0.8333) ≈ 5461 and
     * v runs from 5461 to 60075.
     */
    public void createBackgrounds()
    {
        // The ripple mesh gets the same 2W by H extent as the quad built below.
        if (mRipple != null) {
			mRipple.createMesh(mFrustumWidth * 2, mFrustumHeight, 0.0f);
		}

        int px, py;
        int z = 0;
		int index = mpBackgrounds;

        mVertexBuffer.position(index * 3 * 4);
        mTexBuffer.position(index * 2 * 4);
        px = (int)(mFrustumWidth * 65536);
        py = (int)(mFrustumHeight / 2 * 65536);
  
        int u0 = 0, v0 = 0, u1 = 65536, v1 = 65536;
        if (px > py) {
        	int dv = (int)(65536 / 2 * (1.0f - (float)py / px));
        	v0 += dv;
        	v1 -= dv;
        } else {
        	int du = (int)(65536 / 2 * (1.0f - (float)px / py));
        	u0 += du;
        	u1 -= du;
        }

    	mVertexBuffer.put(-px);
    	mVertexBuffer.put(py);
    	mVertexBuffer.put(z);

    	mTexBuffer.put(u0);
    	mTexBuffer.put(v0);

    	mVertexBuffer.put(px);
    	mVertexBuffer.put(py);
    	mVertexBuffer.put(z);

    	mTexBuffer.put(u1);
    	mTexBuffer.put(v0);
    	
    	mVertexBuffer.put(-px);
    	mVertexBuffer.put(-py);
    	mVertexBuffer.put(z);

    	mTexBuffer.put(u0);
    	mTexBuffer.put(v1);

    	mVertexBuffer.put(px);
    	mVertexBuffer.put(-py);
    	mVertexBuffer.put(z);

    	mTexBuffer.put(u1);
    	mTexBuffer.put(v1);
	}
    
    public void drawBackground(GL10 gl)
    {
    	// Darkness 30 gives 65536 * 70 / 100 = 45875, about 0.7 grey, applied to both the ripple
    	// and the static quad.
    	int color = 0x10000 * (100 - mBackgroundDarkness) / 100;
    	gl.glColor4x(color, color, color, 0x10000);

        if (mRipple != null) {
			mRipple.draw(gl);
		} else {
			int index = mpBackgrounds;

	        mVertexBuffer.position(index * 4 * 3);
	        mTexBuffer.position(index * 4 * 2);
	        gl.glVertexPointer(3, GL10.GL_FIXED, 0, mVertexBuffer);
	        gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, mTexBuffer);
			gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, mIndexBuffer);
		}
    }
    
    /**
     * Reuses the background quad with texturing off and the colour array on, so it is filled with
     * mColorBuffer's RGBA. Both states are restored afterwards for the next textured draw.
     */
    public void drawWater(GL10 gl)
    {
    	int index = mpBackgrounds;

        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        mVertexBuffer.position(index * 4 * 3);
        mColorBuffer.position(0);
        gl.glVertexPointer(3, GL10.GL_FIXED, 0, mVertexBuffer);
        gl.glColorPointer(4, GL10.GL_FIXED, 0, mColorBuffer);
    	gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, mIndexBuffer);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
    }
    
    /**
     * Four quads at ±2 * mLotusWidth4 (±49152, or 0.75 units). Each samples a quarter-width column
     * of the texture band from v = 50688 down to 65536. u runs 0, 32768, 16384, 49152, because
     * after the second quad u is reset to du, so slots 26 and 27 hold pads and slots 28 and 29
     * hold their centres.
     */
    public void createLotuses()
    {
        int px, py;
        int u, v, du, dv;
        int z = 0;
        
        px = mLotusWidth4 * 2;
        py = mLotusWidth4 * 2;
        u = 0;
        v = 50688;
        du = 65536 * 2 / 8;
        dv = 65536 - v;
  
        int index = mpLotuses;

        mVertexBuffer.position(index * 3 * 4);
        mTexBuffer.position(index * 2 * 4);

        for (int i = 0; i < 4; i++) {
			mVertexBuffer.put(-px);
			mVertexBuffer.put(py);
			mVertexBuffer.put(z);
        
			mTexBuffer.put(u);
			mTexBuffer.put(v);
        
			mVertexBuffer.put(px);
			mVertexBuffer.put(py);
			mVertexBuffer.put(z);

			mTexBuffer.put(u + du);
			mTexBuffer.put(v);

			mVertexBuffer.put(-px);
			mVertexBuffer.put(-py);
			mVertexBuffer.put(z);

			mTexBuffer.put(u);
			mTexBuffer.put(v + dv);

			mVertexBuffer.put(px);
			mVertexBuffer.put(-py);
			mVertexBuffer.put(z);

			mTexBuffer.put(u + du);
			mTexBuffer.put(v + dv);
			
			// Skips a column each time, and the reset at i == 1 fills the skipped columns for the
			// centre slots.
			u += du + du;
			if (i == 1)
				u = du;
		}
	}
    
	/**
	 * Draws the live set in 0.7 grey and tints the dragged pad translucent green. Type 0 draws
	 * slot 26 full size at (x+2u, y-u) and half size at (x-u, y-u), plus centre slot 28. Type 1
	 * draws slot 27 at scales 1, 0.75 and 0.5, plus centre 29. Types 2 and 3 draw one full pad
	 * from slot 26 or 27. Here u is mLotusWidth4, 0x8000 is 0.5 and 0xC000 is 0.75.
	 */
	public void drawLotuses(GL10 gl) 
	{
        if (mLotuses == null || !mbLotusVisible) 
        	return;
        
        gl.glColor4f(0.7f, 0.7f, 0.7f, 1.0f);

        for (int i = 0; i < 4; i++) {
			Lotus lotus = mLotuses[mLotusOffset + i];
			if (lotus == null)
				continue;
        	
			// The colour is reset after this pad, so only the dragged one is tinted.
			if (mLotusMoving == lotus) {
        		gl.glColor4f(0.0f, 1.0f, 0.0f, 0.9f);
			}
	        switch (lotus.type) {
	        case 0:
	        	{
		        	int index = mpLotuses;

			        mVertexBuffer.position(index * 4 * 3);
			        mTexBuffer.position(index * 4 * 2);
			        gl.glVertexPointer(3, GL10.GL_FIXED, 0, mVertexBuffer);
			        gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, mTexBuffer);
			        gl.glPushMatrix();
		        	gl.glTranslatex(lotus.x + (mLotusWidth4 << 1), lotus.y - mLotusWidth4, 0);
			        gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, mIndexBuffer);
			        gl.glPopMatrix();
		        
			        gl.glPushMatrix();
		        	gl.glTranslatex(lotus.x - mLotusWidth4, lotus.y - mLotusWidth4, 0);
		        	gl.glScalex(0x8000, 0x8000, 0x10000);
			        gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, mIndexBuffer);
			        gl.glPopMatrix();
			        
			        index += 2;
		        	// center
			        mVertexBuffer.position(index * 4 * 3);
			        mTexBuffer.position(index * 4 * 2);
			        gl.glVertexPointer(3, GL10.GL_FIXED, 0, mVertexBuffer);
			        gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, mTexBuffer);
			        gl.glPushMatrix();
		        	gl.glTranslatex(lotus.x, lotus.y, 0);
		        	gl.glScalex(0x8000, 0x8000, 0x10000);
			        gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, mIndexBuffer);
			        gl.glPopMatrix();

			        break;
	        	}
	        case 1:
	        	{
		        	int index = mpLotuses + 1;

			        mVertexBuffer.position(index * 4 * 3);
			        mTexBuffer.position(index * 4 * 2);
			        gl.glVertexPointer(3, GL10.GL_FIXED, 0, mVertexBuffer);
			        gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, mTexBuffer);
			        gl.glPushMatrix();
			        gl.glTranslatex(lotus.x - (mLotusWidth4 << 1), lotus.y, 0);
			        gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, mIndexBuffer);
			        gl.glPopMatrix();
		        
			        gl.glPushMatrix();
			        gl.glTranslatex(lotus.x + mLotusWidth4, lotus.y - mLotusWidth4 * 3 / 2, 0);
			        gl.glScalex(0xC000, 0xC000, 0x10000);
			        gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, mIndexBuffer);
			        gl.glPopMatrix();
			        
			        gl.glPushMatrix();
			        gl.glTranslatex(lotus.x + mLotusWidth4, lotus.y + mLotusWidth4, 0);
			        gl.glScalex(0x8000, 0x8000, 0x10000);
			        gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, mIndexBuffer);
			        gl.glPopMatrix();
			        
			        index += 2;
		        	// center
			        mVertexBuffer.position(index * 4 * 3);
			        mTexBuffer.position(index * 4 * 2);
			        gl.glVertexPointer(3, GL10.GL_FIXED, 0, mVertexBuffer);
			        gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, mTexBuffer);
			        gl.glPushMatrix();
			        gl.glTranslatex(lotus.x, lotus.y, 0);
			        gl.glScalex(0x8000, 0x8000, 0x10000);
			        gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, mIndexBuffer);
			        gl.glPopMatrix();
			        break;
	        	}
	        case 2:
	        case 3:
	        	{
		        	int index = mpLotuses + (lotus.type % 2);

		        	mVertexBuffer.position(index * 4 * 3);
			        mTexBuffer.position(index * 4 * 2);
			        gl.glVertexPointer(3, GL10.GL_FIXED, 0, mVertexBuffer);
			        gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, mTexBuffer);
			        gl.glPushMatrix();
		        	gl.glTranslatex(lotus.x, lotus.y, 0);
			        gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, mIndexBuffer);
			        gl.glPopMatrix();
	        		break;
	        	}
	        }
			if (mLotusMoving == lotus) {
		        gl.glColor4f(0.7f, 0.7f, 0.7f, 1.0f);
			}
		}
    }
    
    /**
     * Builds one quad at ±mLotusWidth4/4 = ±6144 (about 0.094 units) that maps the whole texture.
     */
    public void createFoods()
    {
        int px, py;
        int u, v, du, dv;
        int z = 0;
        
        px = mLotusWidth4 / 4;
        py = mLotusWidth4 / 4;
        u = 0;
        v = 0;
        du = 65536;
        dv = 65536;
  
        int index = mpFoods;

        mVertexBuffer.position(index * 3 * 4);
        mTexBuffer.position(index * 2 * 4);
    	mVertexBuffer.put(-px);
    	mVertexBuffer.put(py);
    	mVertexBuffer.put(z);

    	mTexBuffer.put(u);
    	mTexBuffer.put(v);

    	mVertexBuffer.put(px);
    	mVertexBuffer.put(py);
    	mVertexBuffer.put(z);

    	mTexBuffer.put(u + du);
    	mTexBuffer.put(v);

    	mVertexBuffer.put(-px);
    	mVertexBuffer.put(-py);
    	mVertexBuffer.put(z);

    	mTexBuffer.put(u);
    	mTexBuffer.put(v + dv);

    	mVertexBuffer.put(px);
    	mVertexBuffer.put(-py);
    	mVertexBuffer.put(z);

    	mTexBuffer.put(u + du);
    	mTexBuffer.put(v + dv);
	}

	public boolean hasFood()
	{
		if (mFood == null)
			return false;
		return mFood.mbVisible;
	}

	/**
	 * True half the time, from nextInt(10) < 5.
	 */
	public boolean needDefaultFood()
	{
		if (mRandom.nextInt(10) < 5)
			return true;
		else
			return false;
	}
	
	/**
	 * Touch coordinates are 16.16 world units, and xOffset is added for every hit test. Priority
	 * runs: ripple, then lotus drag, then fish dash, then a new pellet. It returns true only when
	 * a new pellet starts, and Food.setPosition returns false while one is still visible.
	 */
	public boolean setFoodPosition(Context context, int px, int py, int pz, int xOffset)
	{
		mLotusMoving = null;
		
		if (mFood == null)
			return false;

		// Make a ripple at the touched point
		drop(px + xOffset, py);

        // If a lotus is touched, then it can be moved by the touch motion
		if (mbLotusVisible && mLotuses != null) {
        	for (int i = 0; i < 4; i++) {
				Lotus lotus = mLotuses[mLotusOffset + i];
				// The first pad in the set whose widened box holds the point wins, and the touch
				// goes no further.
				if (lotus != null && lotus.contains(px + xOffset, py)) {
					mLotusMoving = lotus;
					return false;
				}
			}
		}
		
        boolean bHasFishTouched = false;

        // Check whether a fish is touched
        for (int i = 0; i < mnFish; i++) {
  			Fish fish = mFishs[i];
 
  			// Every fish under the point dashes, not just the first.
  			if (fish.contains(px + xOffset, py)) {
  				fish.setTouched();
  				bHasFishTouched = true;
  			}
		}

		// A 100 ms vibration if the setting is on, and no food is placed.
		if (bHasFishTouched) {
			if (WallpaperSettings.getFishTouchVibration(context)) {
				Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				if (vib != null) {
					vib.vibrate(100);
				}
			}
			return false;
		}

		if (mLotusMoving != null)
			return false;
	  	
		// Passes the raw px and the offset separately, because Food keeps the offset out of its
		// perspective scaling.
		return mFood.setPosition(px, py, pz, xOffset);
	}

	public void drawFood(GL10 gl)
	{
		if (mFood != null)
			mFood.draw(gl);
	}
	
	public void drop(int x, int y)
	{
		if (mRipple != null)
			mRipple.drop(x, y, 0);
	}
	
	public void draw(GL10 gl)
    {
		// Wraps from 0 to FISH_SWING_PERIOD - 1, that is 0 to 13.
		mFrame++;
		if (mFrame >= FISH_SWING_PERIOD)
			mFrame = 0;
		
		// The food updates before the fish, so a pellet that lands this frame is chased at once.
		mFood.update();
		
		int i;
        for (i = 0; i < mnFish; i++) {
			Fish fish = mFishs[i];
			if (!fish.isVisible)
				continue;
			fish.animate();
		}
        
        if (mbLotusVisible && mLotusSpeed > 0)
        	animateLotuses();
        
        // Every fish moves before any is drawn. Push and pop are needed because Fish.draw
        // translates and scales without restoring.
        for (i = 0; i < mnFish; i++) {
			Fish fish = mFishs[i];
			if (!fish.isVisible)
				continue;
			gl.glPushMatrix();
			fish.draw(gl);
			gl.glPopMatrix();
		}
    }
    
    public void setFrustumSize(float width, float height)
    {
		mFrustumWidth = width;
		mFrustumHeight = height;
		
        // Fill background
        createBackgrounds();
        
		// Equal width and height counts as portrait. Pad size and mUnit are not recomputed here.
		if (width > height)
	        setLotusPositions(true);	// Landscape
		else
	        setLotusPositions(false);	// Portrait
    }
    
    /**
     * X falls in (-W, W] and Y in (-H/2, H/2], matching the background quad.
     */
    private float getRandomPosX()
    {
    	return (0.5f - mRandom.nextFloat()) * mFrustumWidth * 2;
    }
    
    private float getRandomPosY()
    {
    	return (0.5f - mRandom.nextFloat()) * mFrustumHeight;
    }
    
    /**
     * Moves the live set, then bounces pads off the walls and swaps velocities between overlapping
     * pairs.
     */
    private void animateLotuses()
    {
		if (mLotuses == null)
			return;
		
        // Calculate next positions
		int i, j;
		for (i = 0; i < 4; i++) {
			Lotus lotus = mLotuses[mLotusOffset + i];
			lotus.update();
			lotus.bCollisionChecked = false;
		}
	
		// Then, check collisions
		int sw2 = (int)(mFrustumWidth * 65536);
		int sh2 = (int)(mFrustumHeight * 32768);
		
		// A velocity reverses only while moving outward, so a pad still past a wall after a bounce
		// is not flipped back on the next frame.
		for (i = 0; i < 4; i++) {
			Lotus lotus = mLotuses[mLotusOffset + i];
        	// Check wall bumps
			if ((lotus.right > sw2 && lotus.vx > 0) || (lotus.left < -sw2 && lotus.vx < 0))
				lotus.vx = -lotus.vx;
			if ((lotus.top > sh2 && lotus.vy > 0) || (lotus.bottom < -sh2 && lotus.vy < 0))
				lotus.vy = -lotus.vy;

			// A pad that already swapped this frame is skipped both as i and as j, so an
			// overlapping pair is not swapped back within the same frame.
			if (lotus.bCollisionChecked)
				continue;

			for (j = 0; j < 4; j++) {
				if (j == i)
					continue;
				Lotus lotus1 = mLotuses[mLotusOffset + j];
				if (lotus1.bCollisionChecked)
					continue;
				// A pad moving (+40, 0) that overlaps one moving (-30, 0) leaves at (-30, 0), and
				// the other at (+40, 0).
				if (lotus.intersects(lotus1)) {
					int v = lotus.vx;
					lotus.vx = lotus1.vx;
					lotus1.vx = v;
					
					v = lotus.vy;
					lotus.vy = lotus1.vy;
					lotus1.vy = v;

					lotus.bCollisionChecked = true;
					lotus1.bCollisionChecked = true;
				}
			}
		}

    }
    
	/**
	 * Normal mode resets all five fish. Seeking mode enlists each of the first mnFish fish with
	 * 80% odds and forces fish 0 if none joined. The food's mode always follows.
	 */
	public void changeMode(int mode)
	{
		if (mode == MODE_NORMAL) {
			for (int i = 0; i < MAX_FISH; i++)
				mFishs[i].mode = mode;
			mFood.mode = mode;
		} else if (mode == MODE_SEEKINGFOOD) {
			boolean bHasFishSeekingFood = false;
			for (int i = 0; i < mnFish; i++) {
				int rnd = mRandom.nextInt(10);
				// nextInt(10) < 8 gives 8 chances in 10.
				if (rnd < 8) {
					mFishs[i].mode = mode;
					bHasFishSeekingFood = true;
				}
			}
			if (!bHasFishSeekingFood) {
				mFishs[0].mode = mode;
			}
			mFood.mode = mode;
		}
	}

	/**
	 * x, y and z are 16.16 world units. rx and ry hold the touch point divided by CAMERA_Z for the
	 * fall projection.
	 */
	class Food {
		public int x = 0;
		public int y = 0;
		public int z = 0;
		public int vx = 0;
		public int vy = 0;
		public int vz = -FOOD_DROP_SPEED;
		
		public float rx;
		public float ry;
		public int xOffset;
		
		private static final int MAX_TOUCH = 3;		// Should be eaten after MAX_TOUCH-th touch.
		public int mTouchCount = 0;
		
		public boolean mbVisible = false;			// Whether the food is shown.
		public int mode = MODE_NORMAL;
		
		/**
		 * 0x50000 is 5.0 units, the viewpoint height used to scale the pellet while it falls.
		 */
		private static final float CAMERA_Z = 0x50000;
		private static final float CAMERA_Z1 = (1.0f / CAMERA_Z);
		
		public Food()
		{
		}
		
		/**
		 * Does nothing and returns false while a pellet is visible. It resets the bite count and
		 * calls update once, so the first step happens straight away.
		 */
		public boolean setPosition(int posX, int posY, int posZ, int xoffset)
		{
			if (mbVisible)
				return false;
			
			xOffset = xoffset;
			
			x = posX + xOffset;
			y = posY;
			z = posZ;
			vx = 0;
			vy = 0;
			// update places the pellet at posX * (CAMERA_Z - z) / CAMERA_Z. With posZ = 262144 it
			// starts at 0.2 of posX from xOffset and reaches posX + xOffset when z hits 0.
			rx = posX * CAMERA_Z1;
			ry = posY * CAMERA_Z1;
			mTouchCount = 0;
			mbVisible = true;
			update();
			
			return true;
		}
		
		/**
		 * While z > 0 the pellet falls along the projection. After that, in seeking mode, it
		 * drifts with its bump velocity, which is damped each frame, and leaving the frustum
		 * counts as being eaten.
		 */
		public void update()
		{
			if (!mbVisible)
				return;
			
			// At z = 0 the whole fall block is skipped, so the position is no longer projected.
			if (z > 0 ) {
				z += vz;
				if (z <= 0) {
					z = 0;

					// Now, the food has enter the water layer
					changeMode(MODE_SEEKINGFOOD);
				}
				// xOffset is added after scaling, so the fall converges on the touch point around
				// the offset.
				x = (int)(rx * (CAMERA_Z - z)) + xOffset;
				y = (int)(ry * (CAMERA_Z - z));
			}

	        // Landing above calls changeMode, which also sets this.mode, so the drift code runs in
	        // the same call as the landing.
	        if (mode != MODE_SEEKINGFOOD)
	        	return;
			
			x += vx;
			y += vy;
			
			// Same half-extents as animateLotuses.
			int sw2 = (int)(mFrustumWidth * 65536);
			int sh2 = (int)(mFrustumHeight * 32768);
			
			boolean bOut = false;
			if (x < -sw2 || x > sw2)
				bOut = true;
			if  (y < -sh2 || y > sh2)
				bOut = true;
			
			if (bOut) {
				vx = 0;
				vy = 0;
				foodEaten();
			} else {
				// Compound assignment on int truncates, so small speeds drop to 0 within a few
				// frames.
				vx *= FOOD_BUMP_SPEED_REDUCE;
				vy *= FOOD_BUMP_SPEED_REDUCE;
			}
		}
		
		/**
		 * Counts bites since setPosition and reports true on the third.
		 */
		public boolean tryEaten()
		{
			mTouchCount++;
			return mTouchCount >= MAX_TOUCH;
		}
		
		/**
		 * Hides the pellet and sends every fish back to normal mode.
		 */
		public void foodEaten()
		{
			mbVisible = false;
			changeMode(MODE_NORMAL);
		}
		
		public void draw(GL10 gl)
		{
			if (!mbVisible)
				return;
			
	        int color = 0x10000;
	        gl.glColor4x(color, color, color, 0x10000);
			int index = mpFoods;

	        mVertexBuffer.position(index * 4 * 3);
	        mTexBuffer.position(index * 4 * 2);
	        gl.glVertexPointer(3, GL10.GL_FIXED, 0, mVertexBuffer);
	        gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, mTexBuffer);
	        gl.glPushMatrix();
        	// Translates by the 16.16 position, including z while the pellet is falling.
        	gl.glTranslatex(x, y, z);
	        gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, mIndexBuffer);
	        gl.glPopMatrix();
		}
	}
	
	class Lotus {
		public int x = 0;		// Current position
		public int y = 0;
		public int vx;
		public int vy;
		public int type = 0;	// Type
		public int left = 0;
		public int right = 0;
		public int top = 0;
		public int bottom = 0;
		
		/**
		 * Set when a pad swaps velocities in animateLotuses, and cleared for the whole set at the
		 * start of each frame.
		 */
		public boolean bCollisionChecked;
		
		public Lotus()
		{
			setSpeed();
			bCollisionChecked = false;
		}
		
		/**
		 * Each speed is (1.5 - r) * 32, truncated to 16 to 48, multiplied by mLotusSpeed and given
		 * a random sign. With r = 0.25 and speed 2: 40 * 2 = 80 fixed-point units per frame, about
		 * 0.0012 units.
		 */
		public void setSpeed()
		{
			vx = (int)((0.5f - mRandom.nextFloat() + 1.0f) * LOTUS_SPEED);
			vy = (int)((0.5f - mRandom.nextFloat() + 1.0f) * LOTUS_SPEED);
			// With mLotusSpeed 0, as when the constructor runs, the pad does not move.
			vx *= mLotusSpeed;
			vy *= mLotusSpeed;
			
			// Random direction
			if (mRandom.nextInt(2) == 0)
				vx = -vx;
			if (mRandom.nextInt(2) == 0)
				vy = -vy;
		}
		
		public void update()
		{
	        x += vx;
	        y += vy;
	        updateRect();
		}

		/**
		 * The boxes match the parts drawLotuses draws (y grows upward, so top > bottom). With u =
		 * 24576, types 2 and 3 cover ±49152 square. Each box is then widened on both sides by u/2
		 * = 12288 to make touches easier.
		 */
		public void updateRect()
		{
			int w2 = mLotusWidth4 << 1;
			int w8 = mLotusWidth4 >> 1;
			
			// Updates box = buondary rectangle.
			switch (type) {
			case 0:
				left = x - w2;
				right = x + w2 + w2;
				top = y + mLotusWidth4;
				bottom = y - mLotusWidth4 * 3;
				break;
			case 1:
				left = x - w2 - w2;
				right = x + w2 + w8;
				top = y + w2;
				bottom = y - mLotusWidth4 * 3;
				break;
			case 2:
			case 3:
				left = x - w2;
				right = x + w2;
				top = y + w2;
				bottom = y - w2;
				break;
			}
			
			// Expand by a margin for easy touch
			left -= w8;
			right += w8;
		}

		/**
		 * Shifts the pad by a fixed-point delta and refreshes its box, so hit tests and collisions
		 * follow the drag.
		 */
		public void onMove(int dx, int dy) 
		{
			x += dx;
			y += dy;
			updateRect();
		}
		
		// Check touched point
		public boolean contains(int px, int py) 
		{
			// Edges count as inside.
			if (px < left || px > right)
				return false;
			if (py < bottom || py > top)
				return false;
			
			return true;
		}

		// Intersection with rectangle
		public boolean intersects(Lotus lotus1) 
		{
			// Boxes that only touch at an edge count as intersecting.
			if (lotus1.left > right)
				return false;
			if (lotus1.right < left)
				return false;
			if (lotus1.top < bottom)
				return false;
			if (lotus1.bottom > top)
				return false;
			
			return true;
		}
	}
	
	class Fish {
		/**
		 * Texture rectangle in pixels; setType picks one cell of a 40 × 100 grid.
		 */
		public int texX = 0;
		public int texY = 0;
		public int texW = 40;
		public int texH = 100;
		public int frame = 0;
    	public boolean isVisible = true;
    	public float red = 1.0f;
		public float green = 0.0f;
		public float blue = 0.0f;
    	
    	/**
    	 * World units per frame, set from preferences.
    	 */
    	public float vec = FISH_NORMAL_SPEED;
    	/**
    	 * Extra speed from a touch; Fish.animate lowers it by FISH_NORMAL_SPEED each frame until
    	 * it reaches 0.
    	 */
    	public float vecRunaway = 0.0f;
    	/**
    	 * Degrees, measured as atan2 is, so 0 is +x and 270 is -y.
    	 */
    	public float direction = 270.0f;
    	public float vibration = 5.0f;
    	public int mode = MODE_NORMAL;
    	
    	/**
    	 * Wander target in world units, replaced when the head comes within 0.05 of it.
    	 */
    	public float distX = getRandomPosX();
    	public float distY = getRandomPosY();
    	
    	/**
    	 * Copied when the fish is built, so it reflects createFish as it ran in the aniPetFish
    	 * constructor.
    	 */
    	public float boneLength = mBoneLength;
    	public float boneWidth = mBoneWidth;
    	
    	public Bone[] bones = new Bone[mnBones];
		
		/**
		 * Lays the bones in a line along +y from a random start, one boneLength apart. The head
		 * (bone 0) starts lowest, facing 270, away from the body.
		 */
		public Fish()
		{
			float x = getRandomPosX();
			float y = getRandomPosY();
			
			for (int i = 0; i < mnBones; i++) {
				bones[i] = new Bone();
				bones[i].x = x;
				bones[i].y = y;
				bones[i].angle = 0.0f;
				y += boneLength;
			}
		}
		
		public void setVelocity(float velocity)
		{
			vec = velocity;
		}
		
		/**
		 * Splits 0xRRGGBB into floats from 0 to 1.
		 */
		public void setColor(int color)
		{
			red = (float)((color & 0xFF0000) >> 16) / 255;
			green = (float)((color & 0xFF00) >> 8) / 255;
			blue = (float)((color & 0xFF)) / 255;
		}
		
		/**
		 * Clamps to 0 to 11 and maps the type onto 6 columns and 2 rows of 40 × 100 pixel cells.
		 * Type 7 gives column 1, row 1, which is pixel (40, 100).
		 */
		public void setType(int type)
		{
			if (type < 0)
				type = 0;
			else  if (type >= 12)
				type = 11;

			int x = (type % 6);
			int y = (type / 6);

			setTexture(x * 40, y * 100, 40, 100);
		}
		
		public void setTexture(int tx, int ty, int tw, int th)
		{
			texX = tx;
			texY = ty;
			texW = tw;
			texH = th;
		}
		
		/**
		 * Tests a fixed-point point against the box spanning the head and tail bones, widened by
		 * 25600 (0.390625 units) on every side, with strict inequalities.
		 */
		public boolean contains(int px, int py)
		{
			if (bones == null || bones[0] == null || bones[mnBones - 1] == null)
				return false;
			
			int w2 = 25600;
			int h2 = 25600;
			int x0 = (int)(bones[0].x * 65536);
			int y0 = (int)(bones[0].y * 65536);
			int x1 = (int)(bones[mnBones - 1].x * 65536);
			int y1 = (int)(bones[mnBones - 1].y * 65536);
			
			// XOR swaps order each pair so that x0 <= x1 and y0 <= y1.
			if (x0 > x1) {
				x0 ^= x1;
				x1 ^= x0;
				x0 ^= x1; 
			}
			if (y0 > y1) {
				y0 ^= y1;
				y1 ^= y0;
				y0 ^= y1; 
			}

			if (px > x0 - w2 && px < x1 + w2) {
				if (py > y0 - h2 && py < y1 + h2)
					return true;
			}

			return false;
		}

		public void setTouched()
		{
			// Adds about 0.2 to speed, falling by FISH_NORMAL_SPEED per frame, so the dash fades
			// out over about 20 frames.
			vecRunaway = 0.19999999f;
		}
		
		// Plot the fish
		public void animate()
		{
		// Bone movement
			frame++;
			
			// The target is the wander point in normal mode and the pellet in seeking mode. The
			// fish turns toward it, moves the head, then pulls each following bone to boneLength
			// behind its predecessor.
			float x = bones[0].x;
			float y = bones[0].y;
			float x0 = distX;
			float y0 = distY;
			float distance = 0.05f;
			
			switch (mode) {
			case MODE_NORMAL:
				x0 = distX;
				y0 = distY;
				// Within 0.05 units of the wander point, a new random point is chosen and steering
				// starts on the next frame.
				if (((float)Math.sqrt((x - x0) * (x - x0) + (y - y0) * (y - y0))) < distance) {
					distX = getRandomPosX();
					distY = getRandomPosY();
				}
				break;
			case MODE_SEEKINGFOOD:
				 // Converts the food's 16.16 position to world units.
				 x0 = mFood.x / 65536.0f;
				 y0 = mFood.y / 65536.0f;
				// A third bite always ends the pellet. Otherwise a coin flip may end it, and if
				// not, the pellet is knocked along the fish's heading. Direction 90 gives vx = 0
				// and vy = 9830.
				if (((float)Math.sqrt((x - x0) * (x - x0) + (y - y0) * (y - y0))) < FOOD_EATEN_THRESHOLD) {
	            	// Food is eaten by fishes.
					if (mFood.tryEaten()) {
						mFood.foodEaten();
						break;
					}

					int rnd = mRandom.nextInt(2);
					if (rnd == 1) {
						mFood.foodEaten();
						break;
					}
					
					mFood.vx = (int)(FOOD_BUMP_SPEED * Math.cos(direction * Math.PI / 180.0f));
					mFood.vy = (int)(FOOD_BUMP_SPEED * Math.sin(direction * Math.PI / 180.0f));
				}
				break;
			}
			
			// Bearing to the target, mapped into [0, 360) to match direction.
			float angle = (float)(Math.atan2(y0 - y, x0 - x) / Math.PI * 180.0f);		// Direction to target
			if (angle < 0.0f) 
				angle += 360.0f;
			
			// Turn the shorter way, limited to FISH_MAX_CHANGED_ANGLE
			float delta;
			// Direction 350 with a target at 10 takes the else branch: delta = 340, which is 180
			// or more, so 360 - 340 = 20 and the fish turns +20, wrapping to 10.
			if (angle > direction) {
				delta = angle - direction;
				if (delta < 180.0f) {
					if (delta > FISH_MAX_CHANGED_ANGLE)
						delta = FISH_MAX_CHANGED_ANGLE;
				} else {
					delta = 360.0f - delta;
					if (delta > FISH_MAX_CHANGED_ANGLE)
						delta = FISH_MAX_CHANGED_ANGLE;
					delta = -delta;
				}
			} else {
				delta = direction - angle;
				if (delta < 180.0f) {
					if (delta > FISH_MAX_CHANGED_ANGLE)
						delta = FISH_MAX_CHANGED_ANGLE;
					delta = -delta;
				} else {
					delta = 360.0f - delta;
					if (delta > FISH_MAX_CHANGED_ANGLE)
						delta = FISH_MAX_CHANGED_ANGLE;
				}
			}
	
			int rnd;
			// Only a random fraction of delta is applied: 0 to 0.18 in normal mode and 0 to 0.38
			// while seeking, so at most 3.6° or 7.6° per frame.
			if (mode == MODE_NORMAL) {
				rnd = mRandom.nextInt(10);
				direction += (float)rnd / 50 * delta;
			} else if (mode == MODE_SEEKINGFOOD) {
				rnd = mRandom.nextInt(20);
				direction += (float)rnd / 50 * delta;
			}
			
			// On about half the frames the heading gets up to ±2.5° of jitter.
			rnd = mRandom.nextInt(2);
			if (rnd == 1) {
				direction += vibration * (mRandom.nextFloat() - 0.5f);
			}
			
			// One wrap is enough because a frame changes the heading by far less than 360.
			if (direction < 0.0f)
				direction += 360.0f;
			else if (direction >= 360.0f)
				direction -= 360.0f;
			
			// Speed doubles while seeking and, on 1 frame in 60, is scaled by a factor in [0.5,
			// 2.0). Any dash speed is added on top.
			float v1 = vec;
			if (mode == MODE_SEEKINGFOOD)
				v1 *= 2;
			rnd = mRandom.nextInt(60);
			if (rnd == 1)
				v1 *= (0.5f + mRandom.nextFloat() * 1.5f);
			if (vecRunaway != 0) {
				v1 += vecRunaway;
				vecRunaway -= FISH_NORMAL_SPEED;
				if (vecRunaway <= 0.0f)
					vecRunaway = 0.0f;
			}

			// Only the head moves directly. The other bones follow through the constraint loop
			// below.
			bones[0].x += (float)(v1 * Math.cos(direction * Math.PI / 180.0f)); 
			bones[0].y += (float)(v1 * Math.sin(direction * Math.PI / 180.0f));
			// The +90 makes (cos angle, sin angle) point across the body, which Fish.draw uses for
			// the width.
			bones[0].angle = direction + 90.0f;
			// Each bone moves onto the line toward its old spot at exactly boneLength from its
			// predecessor. A predecessor at (0, 0) with a bone at (0, 0.05) and boneLength 0.03125
			// puts the bone at (0, 0.03125). Angles are then copied down the chain from the tail
			// end, so a turn travels one bone per frame.
			for (int i = 1; i < mnBones; i++) {
				// Adjust the link length
				float x0i = bones[i - 1].x;
				float y0i = bones[i - 1].y;
				float x1 = bones[i].x;
				float y1 = bones[i].y;

				distance = (float)Math.sqrt((x0i - x1) * (x0i - x1) + (y0i - y1) * (y0i - y1));
				bones[i].x = x0i + boneLength / distance * (x1 - x0i);
				bones[i].y = y0i + boneLength / distance * (y1 - y0i);
			}
			
			// Adjust the angle
			for (int i = mnBones - 1; i > 0; i--)
				bones[i].angle = bones[i - 1].angle;
		}

		// Draw fish body
		public void draw(GL10 gl)
		{
			// Rebuilds the shared strip for this fish. Each bone gets two vertices at ±half
			// boneWidth across the heading, placed relative to bone 0 in 16.16, and bone 0 also
			// gets a leading pair one boneLength ahead, for 52 vertices and 25 quads. The texture
			// coordinates are rewritten too, because all fish share these buffers.
			float scaleCoords = 1.0f;
			
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			
			int index = mpHeads;
	        mVertexBuffer.position(index * 4 * 3);

	        Bone bone0 = bones[0];
	        for (int i = 0; i < mnBones; i++) {
				Bone bone = bones[i];
				double angle = bone.angle * Math.PI / 180;
				double s = Math.sin(angle);
				double c = Math.cos(angle);
				
				// 32768 is half of 65536, so dx and dy are half the body width.
				int dx = (int)(boneWidth * c * 32768);
				int dy = (int)(boneWidth * s * 32768);
				int x = (int)((bone.x - bone0.x) * 65536);
				int y = (int)((bone.y - bone0.y) * 65536);
				int z = 0;

				if (i == 0) {
					// With angle = direction + 90, the heading is (sin angle, -cos angle).
					// Direction 0 gives angle 90, so fsin = boneLength * 65536 and fcos ≈ 0, which
					// places the nose pair one bone ahead along +x.
					int fsin = (int)(boneLength * s * 65536);
					int fcos = (int)(boneLength * c * 65536); 

					mVertexBuffer.put(x + dx + fsin);
					mVertexBuffer.put(y + dy - fcos);
					mVertexBuffer.put(z);
					
					mVertexBuffer.put(x - dx + fsin);
					mVertexBuffer.put(y - dy - fcos);
					mVertexBuffer.put(z);
				}

				mVertexBuffer.put(x + dx);
				mVertexBuffer.put(y + dy);
				mVertexBuffer.put(z);
				
				mVertexBuffer.put(x - dx);
				mVertexBuffer.put(y - dy);
				mVertexBuffer.put(z);
			}
	        
	        // Texture coordinates
	        selectFishTexture(texX, texY, texW, texH);
	        
			index = mpHeads;

			// Actual drawing
	        mVertexBuffer.position(index * 4 * 3);
	        mTexBuffer.position(index * 4 * 2);
        	// The strip indices are relative to the vertex pointer set at the fish slot, not to
        	// vertex 0 of the buffer.
        	mFishIndexBuffer.position(0);
	        gl.glVertexPointer(3, GL10.GL_FIXED, 0, mVertexBuffer);
	        gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, mTexBuffer);

	    // Top bone transform
        	// Vertices are relative to bone 0; the translation is unscaled, and the 3x scale
        	// enlarges the body around the head.
        	gl.glTranslatef(bone0.x * scaleCoords, bone0.y * scaleCoords, 0);
	        gl.glScalef(3.0f, 3.0f, 1.0f);
	        // 25 * 6 = 150 indices, one quad per bone.
	        gl.glDrawElements(GL10.GL_TRIANGLES, mnBones * 6, GL10.GL_UNSIGNED_SHORT, mFishIndexBuffer);
		}
	}

	/**
	 * Returns false when both creature kinds are off. Otherwise it reports whether a batch exists,
	 * and when none does, it may spawn one first.
	 */
	public boolean displayCreatures()
	{
		if (mbShowButterfly || mbShowDragonfly) {
			if (mCreatures != null)
				return true;
		} else {
			return false;
		}
		
		// Each call with no batch has a 50% chance to spawn one; the other half returns false.
		int rnd = mRandom.nextInt(2);
		if (rnd != 1) {
			return mCreatures != null;
		}
		
		// A batch holds 1 to 3 creatures.
		rnd = mRandom.nextInt(3) + 1;
		mnCreature = rnd;
		
		mCreatures = new Creature[mnCreature];
		for (int i = 0; i < mnCreature; i++) {
			// The type is random when both kinds are on. When only one is on, the flags force that
			// kind.
			int type = mRandom.nextInt(2);
			if (!mbShowButterfly)
				type = 1;
			if (!mbShowDragonfly)
				type = 0;
			
			switch (type) {
			case 0:
				mCreatures[i] = new ButterFly();
				break;
			case 1:
				mCreatures[i] = new DragonFly();
				break;
			case 2:
				mCreatures[i] = new Duck();
				break;
			}
		}
		
		return true;
	}
	
	/**
	 * Animates before drawing, and a creature that reports it is done is removed without being
	 * drawn. Once every slot is empty the array is dropped, so displayCreatures can spawn a new
	 * batch.
	 */
	public void drawCreatures(GL10 gl)
	{
		if (mCreatures == null) {
			return;
		}

		boolean bStillActive = false;
		for (int i = 0; i < mnCreature; i++) {
			Creature creature = mCreatures[i];
			if (creature == null)
				continue;
			
			// Calcurate the position and return true or false according to the result 
			boolean b = creature.animate();
			if (b) {
				// Reject the object
				mCreatures[i] = null;
			} else {
				bStillActive = true;
				creature.draw(gl);
			}
		}
		
		// Dropping the array is what lets displayCreatures roll for a new batch.
		if (!bStillActive)
			mCreatures = null;
	}
	
	/**
	 * A six-vertex mesh in a 2 × 3 grid (top row 0 to 2, bottom row 3 to 5). The indices form a
	 * left quad (1,0,3),(1,3,4) and a right quad (2,1,4),(2,4,5) that share the middle column.
	 */
	public class Creature {
		protected IntBuffer   	mVertexBuf;
	    protected IntBuffer   	mTexBuf;
	    protected ShortBuffer 	mIndexBuf;

		protected int mFrame;
	
		/**
		 * World-unit position, per-frame speed and the sway angle in radians.
		 */
		protected float x, y, vx, vy;
		protected float angle, va;
		
		public Creature()
		{
	        // Index buffer
	        short[] index = {1, 0, 3, 1, 3, 4, 2, 1, 4, 2, 4, 5};
	        
	        // Vertex buffer
	        ByteBuffer vbb = ByteBuffer.allocateDirect(8 * 3 * 3);
	        // 8 * 3 * 3 = 72 bytes, which is 18 ints, or 6 vertices of xyz. The texture buffer's
	        // 48 bytes hold 6 uv pairs.
	        vbb.order(ByteOrder.nativeOrder());
	        mVertexBuf = vbb.asIntBuffer();
	  
	        // Texture buffer
	        ByteBuffer tbb = ByteBuffer.allocateDirect(8 * 3 * 2);
	        tbb.order(ByteOrder.nativeOrder());
	        mTexBuf = tbb.asIntBuffer();
	        
	        ByteBuffer ibb = ByteBuffer.allocateDirect(index.length * 1 * 2);
	        ibb.order(ByteOrder.nativeOrder());
	        mIndexBuf = ibb.asShortBuffer();
	        mIndexBuf.put(index);
	        
	        mFrame = 0;
		}

		public boolean animate()
		{
			// Returns true when the creature has finished and should be removed.
			return false;
		}
	
		/**
		 * Draws the mesh in white under the current matrix. Subclasses override this to add
		 * translation and rotation.
		 */
		public void draw(GL10 gl)
		{
			int color = 0x10000;
	        gl.glColor4x(color, color, color, 0x10000);
	        
	        mVertexBuf.position(0);
	        mTexBuf.position(0);
	        mIndexBuf.position(0);
	        gl.glVertexPointer(3, GL10.GL_FIXED, 0, mVertexBuf);
	        gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, mTexBuf);
	        gl.glDrawElements(GL10.GL_TRIANGLES, 12, GL10.GL_UNSIGNED_SHORT, mIndexBuf);
		}
		
		public void createPolygon(int x0, int y0, int x1, int y1, int cx, int cy, int u0, int v0, int u1, int v1)
		{
			int k = mUnit;
		}
	};
	
	/**
	 * mScale is the horizontal scale that animates the wing flap, and bTopDown marks a flight from
	 * the top edge downward.
	 */
	public class ButterFly extends Creature {
		private int mScale = 0x10000;
		private float angle0 = 0.0f;
		private int frame = 0;
		private boolean bTopDown = false;

		// Create mesh
		public ButterFly()
		{
			super();

			// w = mUnit = 24576 and h = 24576 * 64 / 93 = 16912 after integer division.
			int w = mUnit;
			int h = w * 64 / 93;

			// Create vertex coordinates
			int[] v = {-w, h, 0,
			           0, h, 0,
			           w, h, 0,
					   -w, -h, 0,
					   0, -h, 0,
					   w, -h, 0};
			mVertexBuf.put(v);
			
			int tw = 0x8000;		// 0x8000 = 64 / 128 * 0x10000
			int th = 0xBA00;		// 0xBA00 = 93 / 128 * 0x10000
			// Both outer columns use u = tw and the middle column uses u = 0, so both wings sample
			// the texture's left half, with one of them mirrored.
			int[] u = {tw, 0,
					0, 0,
					tw, 0,
					tw, th,
					0, th,
					tw, th};
			mTexBuf.put(u);
			
        	// Starts at a random x within ±W/2 on the bottom edge, moving up. The 1-in-5 top-down
        	// case below flips both.
        	x = (0.5f - mRandom.nextFloat()) * mFrustumWidth;
        	y = -mFrustumHeight * 0.5f;
        	angle = 0.0f;
        	// The phase lies in [0, π), plus π when x > 0. For an upward flight the sway then
        	// starts toward the centre, because the sine is negative on the right and positive on
        	// the left.
        	angle0 = (float)(Math.PI * mRandom.nextFloat());
        	if (x > 0.0f)
        		angle0 += Math.PI;
        	vx = 0.0f;
        	vy = 0.015f;
        	frame = 0;
        	mFrame = mRandom.nextInt(6);
        	
        	// nextInt(5) == 4 gives a 1-in-5 chance of a downward flight.
        	int rnd = mRandom.nextInt(5);
        	bTopDown = (rnd == 4);
        	if (bTopDown) {
        		y = -y;
        		vy = -vy;
				angle0 = -angle0;
        	}
		}
		
		/**
		 * Returns true once the opposite edge is passed.
		 */
		public boolean animate()
		{
			mFrame++;
			
			// Forward speed is rerolled each frame in [0.0125, 0.025) units. The sideways jitter
			// vx is up to ±vy.
			vy = (1.0f + mRandom.nextFloat()) * 0.0125f;
			if (bTopDown)
				vy = -vy;
			vx = 2 * (0.5f - mRandom.nextFloat()) * vy;
			
			// The sway advances on about half the frames, reaching up to ±π/4. Its period is 800
			// advances of frame.
			int rnd = mRandom.nextInt(10);
			if (rnd < 5) {
				frame++;
	        	angle = (float)(Math.PI * 0.25f * Math.sin(Math.PI * frame / 400 + angle0));
			}
			float sa = (float)Math.sin(angle);
        	float ca = (float)Math.cos(angle);
        	
        	// Both speeds are mixed by the sway angle, so the sway bends the path sideways.
        	y += vx * sa + vy * ca;
        	x += vx * ca + vy * sa;
        	
        	if (bTopDown) {
        		if (y < -mFrustumHeight / 2)
        			return true;
        	} else {
        		if (y > mFrustumHeight / 2)
        			return true;
        	}

        	// Every third frame the width switches between 1.0 and 52468 (about 0.80). At mFrame 3
        	// it narrows, at 6 it widens, and so on.
        	if ((mFrame % 3) == 0) {
        		
				int k = mFrame / 3;
	        	k %= 2;
	        	mScale = 0x10000;
	        	if (k == 0)
	        		mScale = 0x10000;
	        	else
	        		mScale = 52468;
        	}
        	
        	return false;
		}
		
		public void draw(GL10 gl)
		{
			int scale = 0x10000;
			
	        gl.glColor4x(scale, scale, scale, 0x10000);
	        
	        mVertexBuf.position(0);
	        mTexBuf.position(0);
	        mIndexBuf.position(0);
	        gl.glVertexPointer(3, GL10.GL_FIXED, 0, mVertexBuf);
	        gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, mTexBuf);
	        gl.glPushMatrix();
        	gl.glTranslatef(x, y, 0);
        	// Rotates by the sway angle in degrees, negated. Top-down flights add 180 so the
        	// sprite faces down.
        	if (bTopDown)
        		gl.glRotatef((float)(180 - angle * 180 / Math.PI), 0, 0, 1.0f);
        	else
        		gl.glRotatef((float)(0 - angle * 180 / Math.PI), 0, 0, 1.0f);
        	
	        // Scales only x, so the flap narrows the wings without changing their length.
	        gl.glScalex(mScale, 0x10000, 0x10000);
	        gl.glDrawElements(GL10.GL_TRIANGLES, 12, GL10.GL_UNSIGNED_SHORT, mIndexBuf);
	        gl.glPopMatrix();
		}
	}
	
	/**
	 * Shares the butterfly's path logic but moves faster, sways every frame and does not flap.
	 */
	public class DragonFly extends Creature {
		private float angle0 = 0.0f;
		private boolean bTopDown = false;

		// Create mesh
		public DragonFly()
		{
			super();

			// h = 24576 * 64 / 86 = 18289 after integer division.
			int w = mUnit;
			int h = w * 64 / 86;

			// Create vertex coordinates
			int[] v = {-w, h, 0,
			           0, h, 0,
			           w, h, 0,
					   -w, -h, 0,
					   0, -h, 0,
					   w, -h, 0};
			mVertexBuf.put(v);

			int tw = 0x8000;		// 0x8000 = 64 / 128 * 0x10000
			int th = 0xAC00;		// 0xAC00 = 86 / 128 * 0x10000
			// Shifting by half the texture width makes both wings sample the right half, mirrored
			// around u = 0.5.
			int cx = tw;
			int[] u = {tw + cx, 0,
					cx, 0,
					tw + cx, 0,
					tw + cx, th,
					cx, th,
					tw + cx, th};
			mTexBuf.put(u);
			
        	x = (0.5f - mRandom.nextFloat()) * mFrustumWidth;
        	y = -mFrustumHeight * 0.5f;
        	angle = 0.0f;
        	angle0 = (float)(Math.PI * mRandom.nextFloat());
        	if (x > 0.0f)
        		angle0 += Math.PI;
        	vx = 0.0f;
        	// This is a starting value only; animate rerolls vy every frame.
        	vy = 0.07f;
        	mFrame = mRandom.nextInt(6);

        	int rnd = mRandom.nextInt(5);
        	bTopDown = (rnd == 4);
        	if (bTopDown) {
        		y = -y;
        		vy = -vy;
				angle0 = -angle0;
        	}
		}
		
		public boolean animate()
		{
			mFrame++;
			
			// Speed is in [0.035, 0.07) units per frame, negated for a downward flight.
			vy = (1.0f + mRandom.nextFloat()) * 0.035f;
			if (bTopDown)
				vy = -vy;
        	// Sways ±π/4 with a period of 400 frames, advancing on every frame.
        	angle = (float)(Math.PI * 0.25f * Math.sin(Math.PI * mFrame / 200 + angle0));
        	float sa = (float)Math.sin(angle);
        	float ca = (float)Math.cos(angle);
        	
        	// There is no sideways jitter term, so the path is the forward speed rotated by the
        	// sway.
        	y += vy * ca;
        	x += vy * sa;
        	
        	if (bTopDown) {
        		if (y < -mFrustumHeight / 2)
        			return true;
        	} else {
        		if (y > mFrustumHeight / 2)
        			return true;
        	}
        	
			return false;
		}
		
		public void draw(GL10 gl)
		{
			int scale = 0x10000;
			
	        gl.glColor4x(scale, scale, scale, 0x10000);
	        
	        mVertexBuf.position(0);
	        mTexBuf.position(0);
	        mIndexBuf.position(0);
	        gl.glVertexPointer(3, GL10.GL_FIXED, 0, mVertexBuf);
	        gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, mTexBuf);
	        gl.glPushMatrix();
        	gl.glTranslatef(x, y, 0);
        	if (bTopDown)
        		gl.glRotatef((float)(180 - angle * 180 / Math.PI), 0, 0, 1.0f);
        	else
        		gl.glRotatef((float)(0 - angle * 180 / Math.PI), 0, 0, 1.0f);
        	
	        gl.glDrawElements(GL10.GL_TRIANGLES, 12, GL10.GL_UNSIGNED_SHORT, mIndexBuf);
	        gl.glPopMatrix();
		}
	}
	
	public class Duck extends Creature {

		public Duck()
		{
			super();

			int un = 3;
			// ONE = 3 * 24576 / 2 = 36864 and TWO = 73728, which makes a rectangle 73728 wide and
			// 147456 tall in 16.16.
			int ONE = un * mUnit / 2;
			int TWO = ONE * 2;

			int[] v = {-ONE, TWO, 0,
					ONE, TWO, 0,
					-ONE, -TWO, 0,
					ONE, -TWO, 0};
			mVertexBuf.put(v);
		
			un = 16384;
			TWO = un * 2;
			int[] t = {0, 0,
					un, 0,
					0, TWO,
					un, TWO};
			mTexBuf.put(t);
		}
		
		/**
		 * Reports done on the 101st call, when mFrame passes 100.
		 */
		public boolean animate()
		{
			mFrame++;
			
			if (mFrame > 100)
				return true;
			
			return false;
		}
		
		public void draw(GL10 gl)
		{
			super.draw(gl);
		}
	}
}
