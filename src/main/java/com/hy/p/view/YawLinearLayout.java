/*
 * Turns horizontal drags inside the layout into yaw move events for a ClassicMoveListener, scaled
 * so the full view width equals 128. A drag counts only after it travels swipeThreshold from the
 * press point. The layout then tracks direction and reports offsets with code 2 while moving, code
 * 1 with offset 0 when a swipe ends, and onMoveEnd on every release. setTouchEnable gates all
 * touch handling, while setYawEnable gates only the move tracking.
 */
package com.hy.p.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.hy.p.listener.ClassicMoveListener;

public class YawLinearLayout extends LinearLayout {
    private boolean isSwiping;
    private boolean movingRight;
    private float downX;
    private float downY;
    private float lastX;
    private ClassicMoveListener moveListener;
    private float viewWidth = 0;
    private float swipeThreshold = 0;
    private float segmentHeight = 0;
    private boolean yawEnabled = false;
    private boolean touchEnabled = false;

    public YawLinearLayout(Context context) {
        super(context);
        init(context);
    }

    public YawLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }

    public YawLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        this.viewWidth = getMeasuredWidth();
        // The threshold is 30/256 of the width, which is 15 of the 128 units notifyMove reports
        // across the full width; a 1080 pixel view gives about 126.6 pixels.
        this.swipeThreshold = this.viewWidth * 30f / 256f;

        int ySize = View.MeasureSpec.getSize(heightMeasureSpec);
        this.segmentHeight = ySize / 3;
    }

    private void init(Context context) {
    }

    public void setOnClassicMoveListener(ClassicMoveListener listener) {
        this.moveListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false when disabled declines the gesture, so the layout receives none of its
        // later events.
        if (!this.touchEnabled) return false;

        // swipe的滑动事件
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.downX = event.getX();
                this.downY = event.getY();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // direct 1 with offset 0 is sent only if a swipe was active. onMoveEnd follows
                // every release or cancel, taps included.
                if (this.isSwiping) {
                    notifyMove(1, 0);
                    this.isSwiping = false;
                }
                notifyMoveEnd();
                break;
            case MotionEvent.ACTION_MOVE: {
                if (!this.yawEnabled) break;

                // 触点超出控件范围时忽略
                if (event.getX() <= 0 || event.getX() >= this.getWidth() || event.getY() <= 0 || event.getY() >= this.getHeight()) {
                    break;
                }

                float x = event.getX() - this.downX;
                // x is measured from downX, which is the press point or the last turning point;
                // nothing happens until x reaches the threshold.
                if (Math.abs(x) < this.swipeThreshold) break;

                // The first move past the threshold starts the swipe and takes its direction from
                // the sign of x.
                if (!this.isSwiping) {
                    this.isSwiping = true;
                    this.lastX = event.getX();
                    this.movingRight = x > 0;
                }

                float xOffset = event.getX() - this.lastX;

                // While moving the same way, each new extreme reports the total offset from downX.
                // Back-steps within the threshold are ignored and leave lastX alone.
                if (this.movingRight) {
                    if (xOffset > 0) {
                        this.lastX = event.getX();
                        notifyMove(2, x);
                    } else if (xOffset < -this.swipeThreshold) {
                        this.movingRight = false;
                        this.downX = this.lastX;
                        this.lastX = event.getX();
                        notifyMove(2, xOffset);
                    }
                } else {
                    if (xOffset > this.swipeThreshold) {
                        this.movingRight = true;
                        this.downX = this.lastX;
                        this.lastX = event.getX();
                        notifyMove(2, xOffset);
                    } else if (xOffset < 0) {
                        this.lastX = event.getX();
                        notifyMove(2, x);
                    }
                }
            }
            break;
        }
        return true;
    }

    public void setYawEnable(boolean enable) {
        this.yawEnabled = enable;
    }

    public void setTouchEnable(boolean enable) {
        this.touchEnabled = enable;
    }

    private void notifyMove(int direct, float xOffset) {
        // Scales pixels so the full view width is 128; a 540 pixel offset in a 1080 pixel view is
        // sent as 64.
        if (this.moveListener != null) this.moveListener.onMove(direct, (128 * xOffset) / this.viewWidth);
    }

    private void notifyMoveEnd() {
        if (this.moveListener != null) this.moveListener.onMoveEnd();
    }
}
