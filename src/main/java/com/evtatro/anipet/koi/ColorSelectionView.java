/*
 * Draws a colour picker: a small swatch of the current colour above three horizontal bars, one
 * each for red, green and blue. Each bar is shaded from 0 to 255 for its own channel, with the
 * other two channels held at their current values. All sizes are given in density-independent
 * units and scaled to pixels once in the constructor, which also fixes the touch bands for the
 * bars. onTouch maps a finger's x position on a band to a channel value and calls setColor, which
 * repacks the colour and invalidates so that onDraw repaints from the same channel fields.
 */
package com.evtatro.anipet.koi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorSelectionView extends View implements View.OnTouchListener {

    /**
     * Records which bar the current gesture is bound to, so a drag keeps changing the same channel
     * after the finger leaves that bar; ACTION_UP clears it.
     */
    private final int TOUCH_NONE = 0;
    private final int TOUCH_RED = 1;
    private final int TOUCH_GREEN = 2;
    private final int TOUCH_BLUE = 3;
    private int mTouchState = TOUCH_NONE;
    
    private float mDensityScale = 1.0f;
    private int mPaddingLeft = 11;
    private int mPaddingTop = 6;
    private int mPaddingRight = 11;
    private int mPaddingBottom = 11;
    private int mColorBarWidth = 256;
    private int mColorBarHeight = 15;
    private int mColorBarSpan = 35;
    private int mColorDisplayWidth = 24;
    private int mColorDisplayHeight = 24;
    private int mColorDisplayPaddingBottom = 15;
    
    private Paint mPaint;
    private Rect mColorRedRect;
    private Rect mColorGreenRect;
    private Rect mColorBlueRect;
    private final RectF mColorDisplayRectF;
    private Drawable mIndicator;
    private RectShape mColorBarShape;
    
    /**
     * Channel values are expected in 0 to 255, and both setColor overloads keep them in step with
     * mColor.
     */
    private int mColorRed = 0x80;
    private int mColorGreen = 0x80;
    private int mColorBlue = 0x80;
    
    private int mColor = 0xff808080;
    private boolean mChanged = true;
    
    public ColorSelectionView(Context context) {
        this(context, null);
    }

    public ColorSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
                
        mDensityScale = context.getResources().getDisplayMetrics().density;
        
        // Adding 0.5 before the int cast rounds to nearest: at density 1.5, the left padding of 11
        // becomes (int)(16.5 + 0.5) = 17 pixels.
        mPaddingLeft = (int)(mPaddingLeft * mDensityScale + 0.5f);
        mPaddingTop = (int)(mPaddingTop * mDensityScale + 0.5f);
        mPaddingRight = (int)(mPaddingRight * mDensityScale + 0.5f);
        mPaddingBottom = (int)(mPaddingBottom * mDensityScale + 0.5f);
        mColorBarWidth = (int)(mColorBarWidth * mDensityScale + 0.5f);
        mColorBarHeight = (int)(mColorBarHeight * mDensityScale + 0.5f);
        mColorBarSpan = (int)(mColorBarSpan * mDensityScale + 0.5f);
        mColorDisplayWidth = (int)(mColorDisplayWidth * mDensityScale + 0.5f);
        mColorDisplayHeight = (int)(mColorDisplayHeight * mDensityScale + 0.5f);
        mColorDisplayPaddingBottom = (int)(mColorDisplayPaddingBottom * mDensityScale + 0.5f);
        
        // This must run before the touch bands are built, because their positions read
        // getPaddingTop, which returns the scaled padding only after setPadding.
        initView();
        
        this.setOnTouchListener(this);
        
        mIndicator = context.getResources().getDrawable(R.drawable.indicator);
        final int w = mIndicator.getIntrinsicWidth();
        final int h = mIndicator.getIntrinsicHeight();
        // The bounds are centred on the origin with the top edge at 0, so translating the canvas
        // to a value position on a bar's bottom edge puts the marker just below the bar, centred
        // on the value.
        mIndicator.setBounds(-w / 2, 0, w / 2, h);
        
        mColorBarShape = new RectShape();
        mColorBarShape.resize(mColorBarWidth, mColorBarHeight);
        
        // Each band spans the full view width including the side padding, so a touch beside a bar
        // still hits it, and getColorValue clamps it to 0 or 255.
        mColorRedRect = new Rect(0, 0, mColorBarWidth + mPaddingLeft + mPaddingRight, mColorBarSpan);
        
        int x = 0;
        // Bands are mColorBarSpan tall and stacked with no gap. At density 1.0 the red band runs
        // from y 43 (6 + 24 + 15 + 15 - 17) to 78, which encloses the red bar at 45 to 60 and its
        // marker; green follows from 78 to 113.
        int y = getPaddingTop() + mColorDisplayHeight + mColorDisplayPaddingBottom + mColorBarHeight - mColorBarSpan / 2;
        mColorRedRect.offset(x, y);
        
        mColorGreenRect = new Rect(0, 0, mColorBarWidth + mPaddingLeft + mPaddingRight, mColorBarSpan);
        y += mColorBarSpan;
        mColorGreenRect.offset(x, y);
        
        mColorBlueRect = new Rect(0, 0, mColorBarWidth + mPaddingLeft + mPaddingRight, mColorBarSpan);
        y += mColorBarSpan;
        mColorBlueRect.offset(x, y);
        
        mColorDisplayRectF = new RectF(0, 0, mColorDisplayWidth, mColorDisplayHeight);
    }
    
    private final void initView() {
        mPaint = new Paint();
        mPaint.setDither(true);
        setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {     
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int width;
        if (widthSpecMode == MeasureSpec.EXACTLY) {
            width = widthSpecSize;
        } else {
            // The preferred width is one bar plus the horizontal padding; AT_MOST caps it and
            // EXACTLY replaces it.
            width = mColorBarWidth + getPaddingLeft() + getPaddingRight();
            if (widthSpecMode == MeasureSpec.AT_MOST) {
                width = Math.min(width, widthSpecSize);
            }
        }
        
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int height;
        if (heightSpecMode == MeasureSpec.EXACTLY) {
            height = heightSpecSize;
        } else {
            // The height is the swatch, its bottom gap, three bar spans and the padding; at
            // density 1.0 this is 24 + 15 + 105 + 6 + 11 = 161 pixels.
            height = mColorDisplayHeight + mColorDisplayPaddingBottom + mColorBarSpan * 3 + getPaddingTop() + getPaddingBottom();
            if (heightSpecMode == MeasureSpec.AT_MOST) {
                height = Math.min(height, heightSpecSize);
            }
        }        
        setMeasuredDimension(width, height);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mChanged = true;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        boolean changed = mChanged;
        if (changed) {
            mChanged = false;
        }

        final Paint paint = mPaint;
        canvas.save();
        canvas.translate(getPaddingLeft() + (mColorBarWidth - mColorDisplayWidth) / 2, getPaddingTop());
        // Both gradient stops are the same colour, so the swatch gets a solid mColor fill.
        paint.setShader(getColorShader(mColor, mColor));
        canvas.drawRoundRect(mColorDisplayRectF, 2, 2, paint);
        // Undoes the centring shift and moves below the swatch, leaving the origin at the top-left
        // of the red bar; each later bar is one mColorBarSpan lower.
        canvas.translate(-(mColorBarWidth - mColorDisplayWidth) / 2, mColorDisplayHeight + mColorDisplayPaddingBottom);
        
        // Only red varies along this bar, while green and blue stay at their current values, so
        // the bar previews what moving its marker would give.
        paint.setShader(getColorShader(getColor(0, mColorGreen, mColorBlue), getColor(255, mColorGreen, mColorBlue)));
        mColorBarShape.draw(canvas, paint);
        canvas.save();
        // The marker's x offset is the channel value in density-independent units, and the nested
        // save and restore keep this shift from carrying into the next bar.
        canvas.translate((int)(mDensityScale * mColorRed + 0.5f), mColorBarHeight);
        mIndicator.draw(canvas);
        canvas.restore();
        
        canvas.translate(0, mColorBarSpan);
        paint.setShader(getColorShader(getColor(mColorRed, 0, mColorBlue), getColor(mColorRed, 255, mColorBlue)));
        mColorBarShape.draw(canvas, paint);
        canvas.save();
        canvas.translate((int)(mDensityScale * mColorGreen + 0.5f), mColorBarHeight);
        mIndicator.draw(canvas);
        canvas.restore();
        
        canvas.translate(0, mColorBarSpan);
        paint.setShader(getColorShader(getColor(mColorRed, mColorGreen, 0), getColor(mColorRed, mColorGreen, 255)));
        mColorBarShape.draw(canvas, paint);
        canvas.save();
        canvas.translate((int)(mDensityScale * mColorBlue + 0.5f), mColorBarHeight);  
        mIndicator.draw(canvas);
        canvas.restore();
        
        canvas.restore();
    }
    
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        int action = event.getAction();

        int tx = (int) x;
        int ty = (int) y;

        switch (action) {
        // Returning true claims the gesture so that later move and up events reach this listener;
        // a press outside every band leaves the state at TOUCH_NONE.
        case MotionEvent.ACTION_DOWN: {
            mTouchState = TOUCH_NONE;            
            if (mColorRedRect.contains(tx, ty)) {
                mTouchState = TOUCH_RED;
                this.setColor(getColorValue(tx), mColorGreen, mColorBlue);
            } else if (mColorGreenRect.contains(tx, ty)) {
                mTouchState = TOUCH_GREEN;
                this.setColor(mColorRed, getColorValue(tx), mColorBlue);
            } else if (mColorBlueRect.contains(tx, ty)) {
                mTouchState = TOUCH_BLUE;
                this.setColor(mColorRed, mColorGreen, getColorValue(tx));
            }
            return true;
        }
        case MotionEvent.ACTION_MOVE: {
            // A drag that began outside the bands binds to the first band it enters.
            if (mTouchState == TOUCH_NONE) {
                if (mColorRedRect.contains(tx, ty)) {
                    mTouchState = TOUCH_RED;
                } else if (mColorGreenRect.contains(tx, ty)) {
                    mTouchState = TOUCH_GREEN;
                } else if (mColorBlueRect.contains(tx, ty)) {
                    mTouchState = TOUCH_BLUE;
                }
            }
            switch (mTouchState) {
            case TOUCH_RED:
                this.setColor(getColorValue(tx), mColorGreen, mColorBlue);
                break;
            case TOUCH_GREEN:
                this.setColor(mColorRed, getColorValue(tx), mColorBlue);
                break;
            case TOUCH_BLUE:
                this.setColor(mColorRed, mColorGreen, getColorValue(tx));
                break;
            default:
                break;
            }
            break;
        }
        case MotionEvent.ACTION_UP: {
            mTouchState = TOUCH_NONE;
            break;
        }
        default:
            break;
        }
        return false;
    }
    
    private int getColorValue(int x) {
        // Subtracting the band's left edge and the left padding gives an offset along the bar,
        // which is scaled to 0 to 255 and clamped. At density 1.0, x = 139 gives (139 - 11) * 255
        // / 256 = 127, and x = 5 clamps to 0.
        int val = (x - mColorRedRect.left - mPaddingLeft) * 255 / mColorBarWidth;
        return Math.max(0, Math.min(val, 255));
    }
    
    private Shader getColorShader(int color0, int color1) {
        int[] pColors = new int[] { color0, color1 };
        // The gradient runs diagonally from the bar's top-left to its bottom-right in the canvas's
        // current coordinates and mirrors beyond that range.
        Shader shader = new LinearGradient(0, 0, mColorBarWidth, mColorBarHeight,
                pColors, null, Shader.TileMode.MIRROR);
        return shader;
    }
    
    public void setColor(int r, int g, int b) {
        mColorRed = r;
        mColorGreen = g;
        mColorBlue = b;
        mColor = getColor(mColorRed, mColorGreen, mColorBlue);
        invalidate();
    }
    
    public int getColor(int r, int g, int b) {
        // Packs the channels into an opaque ARGB int: (0x80, 0x80, 0x80) gives 0xff808080, the
        // initial mColor. Each argument must be in 0 to 255, or it spills into the neighbouring
        // channel bits.
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }
    
    /**
     * Splits an ARGB int into the channel fields and keeps the given alpha in mColor. Unlike the
     * three-argument overload it does not call invalidate, so the view shows the new value at its
     * next redraw.
     */
    public void setColor(int clr) {
        mColor = clr;
        mColorRed = (mColor & 0x00ff0000) >> 16;
        mColorGreen = (mColor & 0x0000ff00) >> 8;
        mColorBlue = (mColor & 0x000000ff);
    }
    
    public int getColor() {
        return mColor;
    }
}
