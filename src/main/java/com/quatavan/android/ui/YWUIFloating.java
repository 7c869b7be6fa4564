/*
 * A draggable ball held in one process-wide instance and added straight to the current activity's
 * WindowManager as an application window. show(boolean) detaches any attached window while keeping
 * its position, then re-adds it when asked, unless a control dialog or BaseDialog.current is
 * showing. A drag moves the window with the finger. On release, a drag snaps it to the nearer side
 * and slides the ball half out of view, while a tap opens a ControlDialog. Screen size, side and
 * vertical ratio are fields refreshed by show and onTouchUp and read by the snapping code.
 */
package com.quatavan.android.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.quatavan.android.core.ActivityTracker;
import com.quatavan.android.core.SdkCore;
import com.quatavan.android.utils.YWLogger;
import com.quatavan.android.utils.YWUtils;
import com.quatavan.android.widget.YWFloating;

public class YWUIFloating extends FrameLayout implements View.OnTouchListener {

    /**
     * Tilt in degrees for the idle ball; the sign follows the side.
     */
    private static final int ROTATION_ANGLE = 45;
    /**
     * Built eagerly with the application context when the class loads, so SdkCore.getApplication
     * must already return it by then.
     */
    private static YWUIFloating INSTANCE = new YWUIFloating();

    private WindowManager windowManager;

    private int screenWidth;
    private int screenHeight;
    private int size;
    /**
     * Holds 4 as dp until init converts it to pixels.
     */
    private int edgeMargin = 4;
    /**
     * Vertical position as a fraction of screen height. It starts at one third and is recomputed
     * from the window y on each release, so the height stays relative when show reads a new screen
     * size.
     */
    private float yRatio = 1.f / 3.f;
    private float touchOffsetX;
    private float touchOffsetY;
    private float downRawX;
    private float downRawY;

    /**
     * Starts true, so the first snap animates to an edge instead of only sliding the ball.
     */
    private boolean moved = true;
    private boolean isLeftSide = true;

    private YWFloating ball;
    private ControlDialog controlCenter;

    private ValueAnimator moveAnimator;
    /**
     * Window params kept while detached or after updateViewLayout fails. show restores x and y
     * from them and clears them once the window is re-added.
     */
    private WindowManager.LayoutParams savedLayoutParams = null;

    /**
     * True while show is detaching or re-adding the window; onTouch ignores events during that
     * time.
     */
    private boolean isAttaching;

    /**
     * Posted by show after the window is added, and removed before the window is taken off.
     */
    private final Runnable snapRunnable = new YWUtils.Worker() {
        @Override
        public void onRunning() throws Throwable {
            snapToEdge();
        }
    };

    private YWUIFloating() {
        this(SdkCore.getApplication());
    }

    public YWUIFloating(Context context) {
        this(context, null);
    }

    public YWUIFloating(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YWUIFloating(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        int ballSize = YWUtils.dpToPx(48);
        // At a density of 2, for example, 4 becomes 8 px; init runs once per instance, so the
        // conversion is not repeated.
        edgeMargin = YWUtils.dpToPx(edgeMargin);
        setOnTouchListener(this);
        LayoutParams ballParams = new LayoutParams(ballSize, ballSize);
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ball = new YWFloating(context);
        addView(ball, ballParams);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // size becomes the smaller of width and height. The edge and clamp math uses it and treats
        // it as 0 until the first layout.
        super.onLayout(changed, left, top, right, bottom);
        //初始化大小
        size = Math.min(getWidth(), getHeight());
    }

    public void onEnabledChanged(boolean enabled) {
    }

    public void onPositionChanged(int position) {
    }

    private boolean onTouchUp(MotionEvent event) {
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) this.getLayoutParams();
        // The side is picked by the ball's centre. With screenWidth 1080 and size 96, x 400 gives
        // 448 < 540, so left; x 500 gives 548, so right.
        isLeftSide = layoutParams.x + size / 2f < screenWidth / 2f;
        yRatio = ((float) layoutParams.y / screenHeight);
        // moved is cleared at the end of every snapToEdge, so an up event with no move past the
        // threshold since then counts as a tap.
        if (moved) {
            snapToEdge();
            return moved;
        }
        controlCenter = new ControlDialog();
        // prepare passes through the BaseDialog show chain down to createAndShow.
        controlCenter.prepare();
        return false;
    }

    private boolean isOffEdge() {
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) this.getLayoutParams();
        // Tests only the right edge: true unless x equals screenWidth - size, so a ball resting at
        // the left edge counts as off edge.
        return layoutParams.x != screenWidth - size;
    }

    /**
     * No-op Animator listener, so callers override only the callbacks they need.
     */
    public static class AnimatorAdapter implements Animator.AnimatorListener {
        private AnimatorAdapter() {
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }

    public static YWUIFloating getInstance() {
        return INSTANCE;
    }

    private void setDefaultFloatingState(boolean active) {
        // Active means upright and opaque. Idle means tilted +45 on the left or -45 on the right,
        // at 60% alpha.
        ball.setRotation(active ? 0 : (isLeftSide ? 1 : -1) * ROTATION_ANGLE);
        ball.setAlpha(active ? 1 : 0.6f);
    }

    private boolean onTouchMove(MotionEvent event) {
        float currentX = event.getRawX();
        float currentY = event.getRawY();
        // Movement starts only past 10 px from the down point on either axis, so small jitter
        // stays a tap. Once started, every later move follows the finger.
        if (Math.abs(currentX - downRawX) > 10 || Math.abs(currentY - downRawY) > 10) {
            int newX = (int) (currentX - touchOffsetX);
            int newY = (int) (currentY - touchOffsetY);
            moveTo(newX, newY);
        }
        return moved;
    }

    private boolean onTouchDown(MotionEvent event) {
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) this.getLayoutParams();
        downRawX = event.getRawX();
        downRawY = event.getRawY();
        // The finger-to-origin offset keeps the grab point under the finger during the drag.
        touchOffsetX = downRawX - layoutParams.x;
        touchOffsetY = downRawY - layoutParams.y;
        setDefaultFloatingState(true);
        // Brings the ball fully back inside the window, undoing the half-size slide from slideOut.
        ball.setX(0);
        return true;
    }

    public boolean isLeftSide() {
        return isLeftSide;
    }

    public boolean isShowing() {
        // Showing means the view is attached to a window parent.
        return YWUtils.isNotEmpty(getParent());
    }

    public void setVisible(boolean visible) {
        show(visible);
    }

    public void moveTo(float newX, float newY) {
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) this.getLayoutParams();
        layoutParams.x = (int) newX;
        layoutParams.y = (int) newY;
        updateLayout(layoutParams);
        moved = true;
    }

    private void updateLayout(WindowManager.LayoutParams layoutParams) {
        try {
            windowManager.updateViewLayout(this, layoutParams);
        } catch (Throwable throwable) {
            // If the window cannot be updated, the params are kept so the next show restores this
            // position.
            savedLayoutParams = layoutParams;
            YWLogger.w(throwable);
        }
    }

    private void snapToEdge() {
        // With no drag and the window already at the right edge, only the idle state and slide are
        // applied; the idle state is reapplied unless the rotation is already +45. Otherwise x
        // animates for 200 ms to 0 or screenWidth - size, then the ball tilts and slides.
        if (!moved && !isOffEdge()) {
            if (ball.getRotation() != ROTATION_ANGLE) {
                setDefaultFloatingState(false);
                slideOut();
            } else {
                slideOut();
            }
        } else {
            // The previous animation is cancelled so that two animators never write layoutParams.x
            // at once.
            if (YWUtils.isNotEmpty(moveAnimator)) {
                moveAnimator.cancel();
            }
            final WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) this.getLayoutParams();
            moveAnimator = ValueAnimator.ofFloat(layoutParams.x, isLeftSide ? 0 : screenWidth - size)
                    .setDuration(200);
            moveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    layoutParams.x = ((Float) animation.getAnimatedValue()).intValue();
                    updateLayout(layoutParams);
                }
            });
            moveAnimator.addListener(new AnimatorAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animation.cancel();
                    setDefaultFloatingState(false);
                    slideOut();
                }
            });
            moveAnimator.start();
        }
        // y jumps straight to the stored ratio while x animates; for example, screenHeight 2000
        // and yRatio 0.25 give 500.
        this.setY(screenHeight * yRatio);
        moved = false;
    }

    @Override
    public void setY(float y) {
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) this.getLayoutParams();
        // Clamps to the range 0 to screenHeight - size. With height 2000 and size 96, y 1950
        // becomes 1904 and y -20 becomes 0.
        if (y < 0) {
            layoutParams.y = (int) Math.max(y, 0);
        } else {
            layoutParams.y = (int) Math.min(y, screenHeight - size);
        }
        updateLayout(layoutParams);
    }

    private void slideOut() {
        // Moves the ball half its size past the screen edge: -48 on the left and +48 on the right
        // when size is 96.
        int targetX = isLeftSide ? -size / 2 : size / 2;
        ball.animate().translationX(targetX).setListener(new AnimatorAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animation.cancel();
            }
        }).start();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Touches are ignored while detached or while show is re-attaching.
        if (YWUtils.isEmpty(getParent())) {
            return false;
        }
        if (isAttaching) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return onTouchDown(event);
            case MotionEvent.ACTION_MOVE:
                return onTouchMove(event);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture is handled the same way as a release.
                return onTouchUp(event);
            default:
                break;
        }
        return false;
    }

    public synchronized void show(boolean show) {
        try {
            Dialog dialog = BaseDialog.current;
            // Since && binds before ||, either open dialog blocks a show. Hiding always goes
            // through.
            if (show && (YWUtils.isNotEmpty(controlCenter) && controlCenter.isShowing()
                    || YWUtils.isNotEmpty(dialog) && dialog.isShowing())) {
                YWLogger.d("Control center in reality");
                return;
            }
            screenWidth = YWUtils.getScreenWidth();
            screenHeight = YWUtils.getScreenHeight();
            // The window is removed only when it is attached and no params are saved yet; its
            // current params then become the saved position.
            if ((isAttaching = YWUtils.isNotEmpty(getParent())) && YWUtils.isEmpty(savedLayoutParams)) {
                removeCallbacks(snapRunnable);
                savedLayoutParams = (WindowManager.LayoutParams) getLayoutParams();
                windowManager.removeViewImmediate(this);
            }
            if (show) {
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                layoutParams.format = PixelFormat.RGBA_8888;
                layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
                layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
                if (YWUtils.isNotEmpty(savedLayoutParams)) {
                    layoutParams.x = savedLayoutParams.x;
                    layoutParams.y = savedLayoutParams.y;
                } else {
                    layoutParams.x = (int) this.getX();
                    // Without a saved position, y starts at a fifth of the height in portrait or
                    // half in landscape; for example, a portrait height of 2000 gives 400.
                    layoutParams.y = screenHeight / (YWUtils.isPortrait() ? 5 : 2);
                }
                // The WindowManager is taken from the current activity on each show; it stays null
                // until the first show.
                windowManager = (WindowManager) ActivityTracker.getCurrentActivity().getSystemService(Context.WINDOW_SERVICE);
                windowManager.addView(this, layoutParams);
                // The ratio from the last release wins over the saved or default y. For example,
                // with the initial 1/3 and height 2000, y 400 is moved to 666.
                if (screenHeight * yRatio != layoutParams.y) {
                    setY(screenHeight * yRatio);
                }
                // The snap runs later from the view's queue, and the saved position is cleared
                // only after a successful add.
                this.post(snapRunnable);
                savedLayoutParams = null;
            }
            isAttaching = false;
        } catch (Throwable e) {
            // Any failure, including a missing current activity, is logged and leaves the ball as
            // it was after the detach step.
            YWLogger.e(e, "Hover ball operation failed");
        }
    }

}
