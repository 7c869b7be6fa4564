/*
 * Draws a round floating button. A FrameLayout paints two thin radial-gradient rings, a soft white
 * highlight and a faint dark rim, over a child LogoImageView that fills it. The child paints a
 * logo bitmap inside a circle. Each view sets its diameter to its smaller side in onLayout and
 * rebuilds its shaders from that, so drawing reflects the most recent layout pass. The child is
 * set to be non-clickable and non-focusable.
 */
package com.quatavan.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quatavan.android.R;
import com.quatavan.android.utils.YWUtils;

/**
 * 悬浮按钮
 */
public class YWFloating extends FrameLayout {

    /**
     * Carries the highlight-ring gradient, and outerPaint carries the dark-rim gradient;
     * updateGradients sets both shaders.
     */
    private final Paint innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Smaller side of the view from the last layout; it stays 0 until the first layout.
     */
    private int         diameter;

    public YWFloating(@NonNull Context context) {
        this(context, null);
    }

    public YWFloating(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YWFloating(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context, attrs);
    }

    public YWFloating(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initView(context, attrs);
    }

    /**
     * 初始化
     */
    private void initView(Context context, AttributeSet attrs) {
        // ViewGroup 默认不绘制，想要绘制，需要把这个标记位false
        setWillNotDraw(false);

        // The logo fills the container, so for a square container both views get the same
        // diameter.
        FrameLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        LogoImageView logoImageView = new LogoImageView(context);
        addView(logoImageView, params);
    }

    /**
     * 绘制
     */
    @Override
    public void onDraw(Canvas canvas) {
        // Integer division happens before widening to float, so a 101 px diameter gives a center
        // and radius of 50.0.
        float center = diameter / 2;
        canvas.drawCircle(center, center, center, innerPaint);
        canvas.drawCircle(center, center, center, outerPaint);
    }

    /**
     * 布局发生变化
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // 容器宽度
        diameter = Math.min(getWidth(), getHeight());
        // Gradients are rebuilt on every layout pass, even when the size has not changed.
        updateGradients();
    }


    /**
     * Both rings use the full radius; only the gradient stops decide where each one is visible.
     */
    private void updateGradients() {
        int center = diameter / 2;
        // A gradient needs a positive radius; a view under two pixels keeps its shaders.
        if (center <= 0) {
            return;
        }

        // 内部渐变
        innerPaint.setShader(new RadialGradient(center, center, center,
                new int[] {
                        Color.TRANSPARENT,
                        YWUtils.withAlpha(0.5f, Color.WHITE),
                        Color.TRANSPARENT
                },
                new float[] {
                        0.80f,
                        0.92f,
                        0.93f
                },
                Shader.TileMode.MIRROR));

        // 外部渐变
        outerPaint.setShader(new RadialGradient(center, center, center,
                new int[] {
                        Color.TRANSPARENT,
                        YWUtils.withAlpha(0.1f, Color.BLACK),
                        Color.TRANSPARENT
                }, new float[] {
                0.93f, 0.94f, 1.0f
        }, Shader.TileMode.MIRROR));
    }

    /**
     * logo
     */
    public static class LogoImageView extends ImageView {

        private static final float LOGO_RATIO = 0.9f;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int diameter;
        // 内边距四像素
        private int padding = 4;

        public LogoImageView(Context context) {
            this(context, null);
        }

        public LogoImageView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public LogoImageView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);

            initView(context, attrs);
        }

        private void initView(Context context, AttributeSet attrs) {
            setFocusableInTouchMode(false);
            setClickable(false);
            setFocusable(false);
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Alpha is (int) 229.5, which is 229, and it is set again before every draw.
            paint.setAlpha((int) (255 * 0.9));
            // The circle is filled through the bitmap shader, which clips the logo to radius
            // diameter/2 minus padding. There is no super call, so any drawable set on the
            // ImageView is not drawn here.
            canvas.drawCircle(this.diameter / 2, this.diameter / 2, (this.diameter / 2) - this.padding, paint);
        }

        @Override
        public void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);

            diameter = Math.min(getWidth(), getHeight());
            updateLogoShader();
        }

        /**
         * 更新
         */
        private void updateLogoShader() {
            // For example, a 100 px diameter gives a 92 px square for the logo.
            int imageSize = diameter - padding * 2;
            // If the logo is a BitmapDrawable, its own bitmap comes back at its native size and
            // the requested size is ignored; the scale below makes up for that.
            Bitmap bitmap = drawableToBitmap(imageSize, imageSize
                    , getContext().getDrawable(R.drawable.quatavan_logo_));
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // The larger of the two ratios makes the bitmap cover the whole square. A 46x23 bitmap
            // for a 92 px square gives max(2, 4) = 4, so it becomes 184x92 and the extra width
            // falls outside the circle.
            float scale = Math.max(imageSize * 1f / bitmap.getWidth(), imageSize * 1f / bitmap.getHeight());
            Matrix matrix = new Matrix();
            // Scaling, then moving by the padding, puts the image's top-left at the inset corner.
            matrix.setScale(scale, scale);
            matrix.postTranslate(padding, padding);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
        }


        /**
         * Width and height are used only for a drawable without a positive intrinsic size; a
         * positive intrinsic width or height replaces the requested value on its own axis.
         */
        public static Bitmap drawableToBitmap(int width, int height, Drawable drawable) {
            if (drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable) drawable).getBitmap();
            }

            if (drawable.getIntrinsicWidth() > 0) {
                // 图片的宽
                width = drawable.getIntrinsicWidth();
            }

            if (drawable.getIntrinsicHeight() > 0) {
                // 图片的高
                height = drawable.getIntrinsicHeight();
            }

            // A drawable that is not a BitmapDrawable is rasterized into a new ARGB_8888 bitmap
            // with its bounds stretched to fill it.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            return bitmap;
        }
    }

}
