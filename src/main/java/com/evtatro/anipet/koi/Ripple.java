/*
 * Builds a flat 33 by 33 vertex grid in 16.16 fixed point for OpenGL ES and lifts its z values
 * with expanding circular ripples from up to five drops. createMesh lays out the positions and
 * aspect-corrected texture coordinates. drop starts a ripple in the first idle slot. draw
 * recomputes z from the live drops, advances each drop one step, then renders the grid as one
 * triangle strip per row. mpVertex is the working copy of the positions and is copied into the
 * direct mVertexBuffer after each change, so createMesh should run before the first draw.
 */
package com.evtatro.anipet.koi;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Ripple {
    /**
     * With 32 by 32 cells, the grid has 33 vertices per side and 1089 in all.
     */
    private static final int GRID_X = 32;
    private static final int GRID_Y = 32;
    private static final int VERTEX_X = (GRID_X + 1);
    private static final int VERTEX_Y = (GRID_Y + 1);
    private static final int VERTS = (VERTEX_X * VERTEX_Y);
    /**
     * A row strip alternates between a vertex and the one below it, giving 66 indices and 64
     * triangles per row.
     */
    private static final int INDICES = VERTEX_X * 2;
    
    /**
     * Holds x, y and z for each vertex, row by row from the top, as 16.16 fixed-point ints to
     * match GL_FIXED.
     */
    private int[] mpVertex = null;
    /**
     * The resting z of the mesh in fixed point; ripple displacement is added to it.
     */
    private int mDepth = 0;
    private IntBuffer mTexBuffer;
    private IntBuffer mVertexBuffer;
    private ShortBuffer mIndexBuffer;
    
    private static final int MAX_DROP = 5;
    public class Drop {
        public float ampS = 0; //start amplitude
        public float ampE = 0; //current amplitude
        public float spread = 1; //radius of ring
        public float spread2 = spread * spread;
        public float invSpread = 1.0f / spread;
        public float invSpread2 = invSpread * invSpread;
        public float x = 0;
        public float y = 0;
        public boolean bValid = false;
        
        public void start(float posx, float posy) {
            x = posx;
            y = posy;
            spread = 1.0f;
            spread2 = spread * spread;
            invSpread = 1.0f / spread;
            invSpread2 = invSpread * invSpread;
            ampS = 0.25f;
            ampE = ampS;
            bValid = true;
        }
        
        public void update() {
            if (!bValid) return;
            
            spread += 0.1f;
            spread2 = spread * spread;
            invSpread = 1.0f / spread;
            invSpread2 = invSpread * invSpread;
            // Amplitude falls as 0.25 divided by the radius, so a drop dies once spread passes 10,
            // roughly 90 updates after start.
            ampE = ampS * invSpread;
            // the drop dies once its amplitude has faded out
            if (ampE < 0.025f) {
                bValid = false;
            }
        }
    }
    
    /**
     * A fixed pool of slots that drop reuses. mbHasDrops tells update whether any pass is needed,
     * including the final flattening pass.
     */
    private Drop[] mDrops = null;
    private boolean mbHasDrops = false;
    
    public Ripple() {
        mpVertex = new int[VERTS * 3];
        mbHasDrops = false;
        //init drop buffer
        mDrops = new Drop[MAX_DROP];
        for (int i = 0; i < MAX_DROP; ++i) {
            mDrops[i] = new Drop();
        }
        
        //setup vertex buffer
        ByteBuffer vbb = ByteBuffer.allocateDirect(VERTS * 3 * 4);
        // GL reads vertex, texture and index data from direct buffers in native byte order; each
        // int takes 4 bytes and each short index takes 2.
        vbb.order(ByteOrder.nativeOrder());
        mVertexBuffer = vbb.asIntBuffer();

        //setup tex buffer
        ByteBuffer tbb = ByteBuffer.allocateDirect(VERTS * 2 * 4);
        tbb.order(ByteOrder.nativeOrder());
        mTexBuffer  = tbb.asIntBuffer();
        
        //setup idx buffer
        ByteBuffer ibb = ByteBuffer.allocateDirect(INDICES * 2);
        ibb.order(ByteOrder.nativeOrder());
        mIndexBuffer = ibb.asShortBuffer();
        
        mVertexBuffer.position(0);
        mTexBuffer.position(0);
        mIndexBuffer.position(0);
        
        // Indices are relative to the top row of a strip. draw moves the vertex and texture
        // pointers down one row per strip, so the same 66 indices serve every row.
        for(int x= 0;x<VERTEX_X;x++){
            mIndexBuffer.put((short)x);
            mIndexBuffer.put((short)(x+VERTEX_X));
        }        
    }
    
    /**
     * Positions span width by height, centred on the origin, with y decreasing from the top row
     * and z set to depth everywhere. Each call refills both buffers from position 0.
     */
    public void createMesh(float width, float height, float depth) {
        //model based on width and height
        mVertexBuffer.position(0);
        mTexBuffer.position(0);
        
        if (mpVertex == null) {
            mpVertex = new int[VERTS * 3];
        }
        
        // Multiplying by 65536 converts to 16.16 fixed point, so 1.0f becomes 65536.
        int pz = (int)(depth * 65536.0f);
        mDepth = pz;
        int stepX = (int)(width * 65536.0f / GRID_X);
        int stepY = (int)(height * 65536.0f / GRID_Y);
        int u0 = 0;
        int v0 = 0;
        int u1 = 65536;
        int v1 = 65536;
        // Texture coordinates are cropped on the longer axis so the texture keeps its aspect
        // ratio. For width 2 and height 1, off is (1 - 0.5) * 65536 * 0.5 = 16384, so v runs from
        // 16384 to 49152, the middle half of the texture.
        if (width > height) {
            //remap v
            int off = (int)((1.0f - height / width) * 65536.0f * 0.5f);
            v0 += off;
            v1 -= off;
        } else {
            //remap u
            int off = (int)((1.0f - width / height) * 65536.0f * 0.5f);
            u0 += off;
            u1 -= off;
        }
        
        int stepU = (u1 - u0) / GRID_X;
        int stepV = (v1 - v0) / GRID_Y;
        
        // Because 32768 is half of 65536, rows start at +height / 2 and x starts at -width / 2.
        int py = (int)(height * 32768.0f);
        int pv = v0;        
        
        int offset = 0;
        
        for (int y = 0; y < VERTEX_Y; ++y) {
            int px = (int)(-width * 32768.0f);
            int pu = u0;
            for (int x = 0; x < VERTEX_X; ++x) {
                mpVertex[offset++] = px;
                mpVertex[offset++] = py;
                mpVertex[offset++] = pz;
                
                mTexBuffer.put(pu);
                mTexBuffer.put(pv);
                
                px += stepX;
                pu += stepU;
            }
            py -= stepY;
            pv += stepV;
        }
        
        mVertexBuffer.put(mpVertex);
    }
    
    /**
     * Displacement comes from the drops' state before they advance, so each frame shows the rings
     * as they stood after the previous step.
     */
    public void draw(GL10 gl) {
        update();
        for (int i = 0; i < MAX_DROP; ++i) {
            mDrops[i].update();
        }
        
        int offset = 0;    
        
        for(int i=0;i<GRID_Y;i++){
            // Each strip starts at vertex row i; the vertex pointer moves 3 ints per vertex and
            // the texture pointer moves 2.
            mVertexBuffer.position(offset*3);
            mTexBuffer.position(offset*2);
            // The constructor's puts leave the index buffer positioned at its end, so it is
            // rewound before GL reads it.
            mIndexBuffer.position(0);
            
            gl.glVertexPointer(3, GL10.GL_FIXED, 0, mVertexBuffer);
            gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, mTexBuffer);
            gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, INDICES, GL10.GL_UNSIGNED_SHORT, mIndexBuffer);
            offset += VERTEX_X;
        }
        
    }
   
    /**
     * posx and posy are in 16.16 fixed point, in the same units as the mesh positions. If all five
     * slots hold live drops, the new drop is ignored.
     */
    public void drop(int posx, int posy, int intensity) {
        if (mDrops != null) {
            for (int i = 0; i < MAX_DROP; ++i) {
                Drop d = mDrops[i];
                if (d != null && !d.bValid) {
                    d.start(posx / 65536.0f, posy / 65536.0f);
                    mbHasDrops = true;
                    break;
                }
            }
        }
    }
   
    public void update() {
        if (mpVertex == null || !mbHasDrops) {
            return;
        }
        
        boolean bHasLiveDrops = false;
        for (int i = 0; i < MAX_DROP; ++i) {
            Drop d = mDrops[i];
            if (d != null && d.bValid) {
                bHasLiveDrops = true;
                break;
            }
        }
        
        if (bHasLiveDrops) {
            int offset = 0;
            for (int y = 0; y < VERTEX_Y; ++y) {
                for (int x = 0; x < VERTEX_X; ++x) {
                    float px = mpVertex[offset++] / 65536.0f;
                    float py = mpVertex[offset++] / 65536.0f;
                    float a = 0;
                    for (int i = 0; i < MAX_DROP; ++i) {
                        Drop d = mDrops[i];
                        if (d != null && d.bValid && d.ampE > 0.01f) {
                            float dx = d.x - px;
                            float dy = d.y - py;
                            float dist2 = dx * dx + dy * dy;
                            // Only vertices inside the ring radius move. Wave height grows
                            // linearly from 0 at the centre to ampE at the ring edge, and
                            // sin((spread - dist) * 10) sets crests about 0.63 units apart that
                            // travel outward as spread grows.
                            if (dist2 < d.spread2) {
                                //point inside ring
                                float dist = (float)Math.sqrt(dist2);
                                float wave = d.ampE * (dist * d.invSpread);
                                a += wave * (float)Math.sin((d.spread - dist) * 10.0f);
                            }
                        }
                    }
                    // z is rewritten each pass from the mesh depth and the live drops, so
                    // displacement never accumulates.
                    mpVertex[offset++] = mDepth + (int)(a * 65536.0f);
                }
            }
        } else {
            // With no live drops, one final pass flattens z to the mesh depth. Later calls return
            // early until drop is called again.
            mbHasDrops = false;
            int offset = 0;
            for (int y = 0; y < VERTEX_Y; ++y) {
                for (int x = 0; x < VERTEX_X; ++x) {
                    offset += 2;
                    mpVertex[offset++] = mDepth;
                }
            }
        }
        mVertexBuffer.position(0);
        mVertexBuffer.put(mpVertex);
    }
}
