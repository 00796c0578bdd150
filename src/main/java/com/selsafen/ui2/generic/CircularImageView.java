package com.selsafen.ui2.generic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.imoplushd.demo.R;

/**
 * View which displays an image in a circular shape.
 * 
 */
public class CircularImageView extends ImageView {
    private Bitmap sourceBitmap;
    private Paint imagePaint;
    private Paint borderPaint;
    private int borderWidth;
    private int diameter;

    public CircularImageView(Context context) {
        this(context, null);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.circularImageViewStyle);
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        imagePaint = new Paint();
        imagePaint.setAntiAlias(true);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);

        // Defaults come from the circularImageViewStyle theme attribute when the layout sets
        // nothing.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircularImageView, defStyle, 0);
        boolean showBorder = a.getBoolean(R.styleable.CircularImageView_border, true);
        if (showBorder) {
            // The default border is 4 dp rounded to px, e.g. density 2.0 gives (int) 8.5 = 8 px.
            // Without a border the width stays 0.
            setBorderWidth(a.getDimensionPixelOffset(R.styleable.CircularImageView_border_width, (int) (4 * getContext().getResources().getDisplayMetrics().density + 0.5f)));
            setBorderColor(a.getColor(R.styleable.CircularImageView_border_color, Color.WHITE));
        }

        // setting shadowLayer is not currently supported with hardware
        // acceleration
        boolean showShadow = a.getBoolean(R.styleable.CircularImageView_shadow, false);
        if (showShadow) {
            setLayerType(LAYER_TYPE_SOFTWARE, borderPaint);
            borderPaint.setShadowLayer(4.0f, 0.0f, 2.0f, Color.BLACK);
        }
        a.recycle();
    }

    @Override
    public void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        // Rebuilt on every draw, so drawable changes show without extra calls.
        sourceBitmap = drawable == null ? null : drawableToBitmap(drawable);
        if (sourceBitmap != null) {
            // Uses the shorter side; the image is scaled to a square of that size, so non-square
            // images are stretched.
            diameter = Math.min(canvas.getWidth(), canvas.getHeight());
            Shader shader = new BitmapShader(Bitmap.createScaledBitmap(sourceBitmap, diameter, diameter, false), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            imagePaint.setShader(shader);

            // The rectangle has its top, left which is (borderWidth, borderWidth)
            // The origin is equal to the rectangle's center, the rectangle's center
            // subtract border width will give us the value of inner circle's radius
            int x = ((diameter - borderWidth * 2) / 2) + borderWidth;
            int y = ((diameter - borderWidth * 2) / 2) + borderWidth;

            // draw the inner border.
            canvas.drawCircle(x, y, ((diameter - borderWidth*2) / 2 + borderWidth - 4.0f), borderPaint);

            // draw the inner circle.
            canvas.drawCircle(x, y, ((diameter - borderWidth*2) / 2 - 4.0f), imagePaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int finalWidth;
        int finalHeight;

        // In UNSPECIFIED mode the last drawn diameter is used, which is 0 before the first draw.
        if (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST)
            finalWidth = width;
        else {
            finalWidth = diameter;
        }

        if (heightMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.AT_MOST)
            finalHeight = height;
        else
            finalHeight = diameter;

        // Adds 2 px of height beyond the measured size.
        setMeasuredDimension(finalWidth, finalHeight + 2);
    }

    /**
     * A BitmapDrawable's own bitmap is returned as is. Others are rendered at their intrinsic
     * size; one without a size (a plain colour) fills a single pixel.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        } else if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        // Create Bitmap object out of the drawable
        Bitmap bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1), Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Set the color to the ring border.
     */
    public void setBorderColor(int borderColor) {
        if (borderPaint != null) {
            borderPaint.setColor(borderColor);
        }

        invalidate();
    }

    /**
     * Set the width of ringr border in integer value.
     */
    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;

        // we need to communicate with our parent and tell them
        // how big we want to be.
        requestLayout();
        invalidate();
    }
}
