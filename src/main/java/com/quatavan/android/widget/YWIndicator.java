/*
 * Draws a horizontal row of page-indicator dots. When not measured exactly, onMeasure sizes the
 * view from dot size, spacing, border and count. onDraw goes left to right and paints the dot at
 * currentIndex filled with selectedColor. Every other dot is filled with normalColor, or outlined
 * with strokeColor when borderWidth is positive. setCurrentIndex clamps the index to the dot
 * range, and setIndicatorCount requests a new layout before clamping again. The size setters only
 * store the new values.
 */
package com.quatavan.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.quatavan.android.utils.YWUtils;

/**
 * 指示器
 */
public class YWIndicator extends View {

    // 绘制圆点的宽度
    private int     dotWidth        = YWUtils.dpToPx(8f);
    // 绘制圆点的高度
    private int     dotHeight       = YWUtils.dpToPx(8f);
    // 绘制圆点的间距
    private int     dotSpacing      = YWUtils.dpToPx(8f);
    // 绘制圆点数量
    private int     indicatorCount  = 3;
    // 描边宽度
    private int     borderWidth     = YWUtils.dpToPx(0f);
    // 描边颜色
    private int     strokeColor     = Color.WHITE;
    // 普通状态颜色
    private int     normalColor     = Color.BLACK;
    // 选择颜色
    private int     selectedColor   = Color.RED;
    // 当前下标
    private int     currentIndex    = 0;

    // 画笔
    private Paint   dotPaint        = new Paint(Paint.ANTI_ALIAS_FLAG);

    public YWIndicator(Context context) {
        this(context, null);
    }

    public YWIndicator(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    public YWIndicator(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context, attrs);
    }

    public YWIndicator(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initView(context, attrs);
    }

    /**
     * 初始化
     */
    private void initView(Context context, AttributeSet attrs) {
    }

    /**
     * 设置颜色
     */
    public void setColors(int normalColor, int selectedColor) {
        this.normalColor = normalColor;
        this.selectedColor = selectedColor;
        invalidate();
    }

    /**
     * 绘制
     */
    @Override
    public void onDraw(Canvas canvas) {
        // The stroke width applies to both FILL_AND_STROKE and STROKE, so every dot extends half a
        // border width beyond its radius.
        dotPaint.setStrokeWidth(borderWidth);
        dotPaint.setTextAlign(Paint.Align.CENTER);

        // 半径大小
        int radius = Math.min(dotWidth, dotHeight) / 2;
        // 绘制 x 坐标
        int x = dotWidth / 2 + getPaddingLeft() + borderWidth;
        // 绘制 y 坐标
        int y = dotHeight / 2 + getPaddingTop() + borderWidth;

        // 循环绘制圆点
        for (int i = 0; i < indicatorCount; i++) {
            // Both branches move x forward by one dot width after drawing, so the selected dot
            // takes up the same space as the others.
            if (i == currentIndex) {
                // 实心圆
                dotPaint.setColor(selectedColor);
                dotPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawCircle(x, y, radius, dotPaint);

                // 向前偏移
                x += dotWidth;
            } else {
                if (borderWidth > 0) {
                    // 空心圆
                    dotPaint.setColor(strokeColor);
                    dotPaint.setStyle(Paint.Style.STROKE);
                } else {
                    // 非选中实心圆
                    dotPaint.setColor(normalColor);
                    dotPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                }

                canvas.drawCircle(x, y, radius, dotPaint);
                // 向前偏移
                x += dotWidth;
            }

            // 不是最后一个
            if (i != indicatorCount - 1) {
                // A gap adds the spacing plus a border width on each side. With 16 px dots, 16 px
                // spacing, no border and no padding, centers fall at 8, 40 and 72.
                x += dotSpacing + borderWidth * 2;
            }

        }

        super.onDraw(canvas);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingTop = getPaddingTop();
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // 初始化宽度
        if (widthMode != MeasureSpec.EXACTLY)
            widthSize = paddingLeft + paddingRight
                    + (dotWidth * indicatorCount)
                    + (dotSpacing * (indicatorCount - 1))
                    + (borderWidth * 2 * indicatorCount);

        // Content height is the dot height plus twice the border for each dot, plus padding; with
        // no border or padding, a 16 px dot gives 16.
        if (heightMode != MeasureSpec.EXACTLY)
            heightSize = paddingTop + paddingBottom
                    + dotHeight
                    + (borderWidth * 2 * indicatorCount);

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * 设置当前下标
     *
     * @param index 下表
     */
    public void setCurrentIndex(int index) {
        // Clamped into 0..count-1, so with 3 dots an index of 5 becomes 2 and -1 becomes 0. With 0
        // dots the result is -1, and no dot is drawn as selected.
        currentIndex = Math.min(Math.max(0, index), indicatorCount - 1);
        invalidate();
    }

    /**
     * 设置指示器数量
     *
     * @param count 数量
     */
    public void setIndicatorCount(int count) {
        // The size follows the count, and the current index is clamped into the new count.
        indicatorCount = count;
        // The measured width depends on the count, so a new layout is needed as well as a redraw.
        requestLayout();
        setCurrentIndex(currentIndex);
    }

    /**
     * 设置指示器高度
     *
     * @param height 高度值像素
     */
    public void setIndicatorHeight(int height) {
        // Stores the value only, with no invalidate or requestLayout, so the change appears at the
        // next measure and draw started elsewhere.
        dotHeight = height;
    }

    /**
     * 设置指示器尺寸
     *
     * @param size 尺寸值像素
     */
    public void setIndicatorSize(int size) {
        // Equal height and width make the radius equal to half the size, so the dots fill their
        // cells as circles.
        setIndicatorHeight(size);
        setIndicatorWidth(size);
    }

    /**
     * 设置指示器宽度
     *
     * @param width 宽度值像素
     */
    public void setIndicatorWidth(int width) {
        // Like the height setter, this stores the value only and does not trigger a layout or
        // redraw.
        dotWidth = width;
    }

}
