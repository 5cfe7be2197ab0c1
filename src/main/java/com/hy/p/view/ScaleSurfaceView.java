/*
 * Turns touch gestures on a SurfaceView into a zoom factor and a normalized pan offset, which it
 * reports through OnMatrixEventListener.onMatrixChanged. Two-finger moves change the scale by the
 * ratio of finger spacing, one-finger moves shift the pan, and setScale sets the zoom directly.
 * All three share scale, oldScale, the pixel pan centerX/centerY and the limits
 * translationX/translationY, which keep the pan inside the scaled content. Thresholds set in
 * onSizeChanged filter out small motions. Every raw event first goes to OnTouchEventListener, and
 * a release notifies OnTouchUpListener and, when MainActivity.mode is 7, passes the release point
 * to native code.
 */
package com.hy.p.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.hy.p.activity.MainActivity;

import org.libsdl.app.SDLActivity;

public class ScaleSurfaceView extends SurfaceView {

    private OnMatrixEventListener matrixListener;
    private SurfaceHolder holder;
    /**
     * Finger spacing at the last applied pinch step; 0 means there is no baseline yet, so the next
     * two-finger move only records one.
     */
    private float previousDistance=0;
    private float currentDistance = 0;
    /**
     * Finger position at the last applied pan step. (0,0) marks that there is no baseline, so a
     * touch exactly at the view origin also counts as none.
     */
    private TouchPoint lastTouch = new TouchPoint(0, 0);
    /**
     * Zoom factor, kept within 1 to 5.9 by pinching and within 1 to 50 by setScale.
     */
    private float scale = 1.0f;
    /**
     * Scale at which centerX and centerY were last expressed. Rescaling divides by it, so it must
     * match the scale the current pan values were computed at.
     */
    private float oldScale = 1.0f;
    /**
     * Half the scaled content size in pixels, which is half the view size times scale. The pan may
     * range over plus or minus this value less half the view size; that range is zero at scale 1,
     * so an unzoomed view cannot pan.
     */
    private int translationX = 0;
    private int translationY = 0;
    /**
     * Pan offset in scaled-content pixels. It is divided by scale and by half the view size before
     * it is reported.
     */
    private int centerX = 0;
    private int centerY = 0;
    private double pinchThreshold;          // 手势缩放的动作阈值
    private double moveThresholdX;        // 手势拖动的动作阈值
    private double moveThresholdY;        // 手势拖动的动作阈值
    private OnTouchEventListener touchListener;
    private OnTouchUpListener touchUpListener;

    public OnTouchUpListener getTouchUPListener() {
        return touchUpListener;
    }

    public void setTouchUPListener(OnTouchUpListener touchUPListener) {
        this.touchUpListener = touchUPListener;
    }

    public ScaleSurfaceView(Context context) {
        super(context);
        initHolder();
    }

    public ScaleSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHolder();
    }

    private void initHolder() {
        holder = this.getHolder();
    }

    public interface OnMatrixEventListener {
        void onPinchStart();

        void onMatrixChanged(float scale, float px, float py);

        void onTouchIdle();
    }

    public interface OnTouchUpListener {
        void onTouchUp();
    }

    public void setOnMatrixEvent(OnMatrixEventListener listener) {
        this.matrixListener = listener;
    }
    public void setOnTouchEventListener(OnTouchEventListener listener)
    {
    	this.touchListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // 根据控件大小，确定手势相应阈值
        this.pinchThreshold = Math.sqrt(w * w + h * h) / 30;
        // The pan thresholds use integer division before widening, so a 1080 pixel wide view gives
        // 27. The pinch threshold for a 1080 by 1920 view is about 2203 / 30, or 73 pixels of
        // spacing change.
        this.moveThresholdX = w  / 40;
        this.moveThresholdY = h  / 40;

        // Resets the pan limits to half the view size, which is their value at scale 1, even if
        // scale is already larger.
        translationX = getWidth() / 2;
        translationY = getHeight() / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Every event reaches the raw listener first, whatever the switch below then does with it.
    	if(this.touchListener != null)
    		this.touchListener.onTouch(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                // A lifted finger ends the pinch and a cancel the gesture: the next move only
                // records a new baseline.
                previousDistance = 0;
                lastTouch.setX(0);
                lastTouch.setY(0);
                break;
            case MotionEvent.ACTION_UP:
            // A full release reports idle and drops both baselines, so the next gesture starts
            // fresh.
            if (matrixListener != null) matrixListener.onTouchIdle();
                previousDistance = 0;
                lastTouch.setX(0);
                lastTouch.setY(0);
                // Only when MainActivity.mode is 7 is the release point passed to native code,
                // truncated to whole pixels.
                if(MainActivity.mode == 7)
                {
               	 SDLActivity.nativeSetKcfClick((int)event.getX(), (int)event.getY());
               }
                if (touchUpListener!=null){
                    touchUpListener.onTouchUp();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The pinch path runs only with exactly two pointers. Three or more fingers match
                // neither branch and change nothing.
                if (event.getPointerCount() == 2)
                {
                    // onPinchStart fires on every two-finger move event, not only the first.
                    // Clearing lastTouch makes a later one-finger move start a new pan baseline
                    // instead of jumping.
                    if (matrixListener != null) matrixListener.onPinchStart();
                    lastTouch.setX(0);
                    lastTouch.setY(0);
                    if (previousDistance == 0) {
                        previousDistance = pointerDistance(event);
                    } else {
                        currentDistance = pointerDistance(event);
                        // Smaller spacing changes are ignored and previousDistance is kept, so
                        // drift builds up until it crosses the threshold.
                        if (Math.abs(currentDistance - previousDistance) >= pinchThreshold) {
                            // 缩放矩阵
                            if (matrixListener != null) {
                                // Scale, pan and baseline change only while a matrix listener is
                                // set. Example: spacing going from 300 to 450 at scale 2 gives
                                // scale 3. At width 1080, translationX becomes 1620 and centerX
                                // 400 becomes 400 / 2 * 3 = 600, keeping the same content point in
                                // view.
                                scale = scale * currentDistance / previousDistance;
                                if(scale < 1) scale = 1;
                                else if(scale > 5.9f) scale = 5.9f;

                                translationX = (int)(getWidth() / 2  * scale);
                                translationY = (int)(getHeight() / 2 * scale);
                                centerX = (int)(centerX / oldScale * scale);
                                centerY = (int)(centerY / oldScale * scale);

                                // Clamps the rescaled pan to plus or minus (translationX -
                                // width/2) so the view stays inside the scaled content. Zooming
                                // out shrinks this range and pulls the pan in.
                                if (centerX < -(translationX - getWidth() / 2 )) {
                                    centerX = -(translationX - getWidth() / 2 );
                                }
                                else if (centerX > (translationX - getWidth() / 2 )) {
                                    centerX = translationX - getWidth() / 2;
                                }

                                if (centerY < -(translationY - getHeight() / 2)) {
                                    centerY = -(translationY - getHeight() / 2);
                                }
                                else if (centerY > (translationY - getHeight() / 2)) {
                                    centerY = translationY - getHeight() / 2;
                                }

                                /*此处特别注意，X/2/scale归一化*/
                                float tmpX = (float)centerX / scale / getWidth() * 2;
                                // Y is negated, so a downward pixel offset becomes a negative
                                // value. With width 1080, scale 3 and centerX 600, tmpX is 600 / 3
                                // / 1080 * 2, about 0.37.
                                float tmpY = -(float)centerY / scale / getHeight() * 2;
                                Log.w("onTouchEvent", "translation:" + translationX + " centerX:" + centerX + " tmpX:" + tmpX + " tmpY:" + tmpY  + " scale:" + scale);
                                matrixListener.onMatrixChanged(scale, tmpX, tmpY);
                                // oldScale is updated together with the reported scale so the next
                                // rescale starts from it. previousDistance moves to the spacing
                                // just applied.
                                oldScale = scale;

                                previousDistance = currentDistance;
                            }
                        }
                    }
                }
                // 单点控制平移矩阵
                else if (event.getPointerCount() == 1)
                {
                	 // One-finger moves report idle on every event.
                	 if (matrixListener != null) matrixListener.onTouchIdle();
                    // The first one-finger move after a reset only records the baseline.
                    if (lastTouch.getX() == 0 && lastTouch.getY() == 0) {
                        lastTouch.setX(event.getX());
                        lastTouch.setY(event.getY());
                    }
                    else {
                        float dx = event.getX() - lastTouch.getX();
                        float dy = event.getY() - lastTouch.getY();

                        // A step applies only once either axis exceeds its threshold. lastTouch
                        // does not advance before then, so slow drags build up until they do.
                        boolean bEffective = Math.abs(dx) > moveThresholdX || Math.abs(dy) > moveThresholdY;
                        if (matrixListener != null && bEffective) {
                            // 计算缩放下的实际平移距离
                            dx *= 2;
                            // The drag is doubled, then clamped: moving left stops at width/2 -
                            // translationX and moving right at translationX - width/2. Example at
                            // width 1080 and scale 2 (translationX 1080): with centerX 400, a raw
                            // drag of 80 becomes 160. That exceeds 1080 - (540 + 400) = 140, so
                            // centerX becomes 540.
                            if (dx < 0) {
                                if (translationX < Math.abs(centerX + dx) + getWidth() / 2 ) {
                                    centerX = getWidth() / 2  - translationX;
                                }
                                else{
                                    centerX += dx;
                                }
                            }
                            else {
                                if (dx > (translationX - (getWidth() / 2  + centerX))) {
                                    centerX = translationX - getWidth() / 2;
                                }
                                else{
                                    centerX += dx;
                                }
                            }

                            // Vertical movement gets the same doubling and clamping, using height
                            // and translationY.
                            dy *= 2;
                            if (dy < 0) {
                                if (translationY < Math.abs(centerY + dy) + getHeight() / 2 ) {
                                    centerY = getHeight() / 2  - translationY;
                                }
                                else{
                                    centerY += dy;
                                }
                            }
                            else {
                                if (dy > (translationY - (getHeight() / 2  + centerY))) {
                                    centerY = translationY - getHeight() / 2;
                                }
                                else{
                                    centerY += dy;
                                }
                            }

                            /*此处特别注意，X/2/scale归一化*/
                            float tmpX = (float)centerX / scale / getWidth() * 2;
                            // Uses the same normalization as the pinch path, with y negated.
                            float tmpY = -(float)centerY / scale / getHeight() * 2;
                            Log.i("onTouchEvent", " translationX:" + translationX  + " x:" + dx + " ||| centerX: " + centerX + " scale:" + scale + " tmpX:" + tmpX);
                            matrixListener.onMatrixChanged(scale, tmpX, tmpY);

                            // The baseline advances only after an applied step, so each step is
                            // measured from the last reported position.
                            lastTouch.setX(event.getX());
                            lastTouch.setY(event.getY());
                        }
                    }
                }
                break;
            // Down needs no handling here. Returning true below for it keeps the rest of the
            // gesture coming to this view.
            case MotionEvent.ACTION_DOWN:
            default:
                break;
        }

        return true;
    }

    private float pointerDistance(MotionEvent event) {
        // 索引0表示第一个触点，索引1表示第二个触点
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * 单击触点管理
     */
    private class TouchPoint {
        private float x;
        private float y;

        public TouchPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public void setX(float x) {
            this.x = x;
        }

        public void setY(float y) {
            this.y = y;
        }
    }
    
    public interface OnTouchEventListener{
    	void onTouch(MotionEvent event);
    }

    /**
     * The accessors below expose oldScale and the pan offsets. Any value set through them feeds
     * the next rescale, which computes centerX / oldScale * newScale.
     */
    public float getOldScale() {
        return oldScale;
    }


    public void setOldScale(float oldScale) {
        this.oldScale = oldScale;
    }

    public int getCenterX() {
        return centerX;
    }

    public void setCenterX(int centerX) {
        this.centerX = centerX;
    }

    public int getCenterY() {
        return centerY;
    }

    public void setCenterY(int centerY) {
        this.centerY = centerY;
    }
    
    /**
     * Sets the zoom directly, clamped to 1..50, which is a higher cap than pinching allows. It
     * recomputes and reports the pan exactly like a pinch step and clears the pan baseline.
     * Without a matrix listener only the baseline is cleared, and scale keeps its old value.
     */
    public void setScale(float scale)
    {
    	lastTouch.setX(0);
        lastTouch.setY(0);
    	if (matrixListener != null) {
            if(scale < 1) scale = 1;
            else if(scale > 50) scale = 50;

            translationX = (int)(getWidth() / 2  * scale);
            translationY = (int)(getHeight() / 2 * scale);
            centerX = (int)(centerX / oldScale * scale);
            centerY = (int)(centerY / oldScale * scale);

            if (centerX < -(translationX - getWidth() / 2 )) {
                centerX = -(translationX - getWidth() / 2 );
            }
            else if (centerX > (translationX - getWidth() / 2 )) {
                centerX = translationX - getWidth() / 2;
            }

            if (centerY < -(translationY - getHeight() / 2)) {
                centerY = -(translationY - getHeight() / 2);
            }
            else if (centerY > (translationY - getHeight() / 2)) {
                centerY = translationY - getHeight() / 2;
            }

            /*此处特别注意，X/2/scale归一化*/
            float tmpX = (float)centerX / scale / getWidth() * 2;
            float tmpY = -(float)centerY / scale / getHeight() * 2;
            Log.w("onTouchEvent", "translation:" + translationX + " centerX:" + centerX + " tmpX:" + tmpX + " tmpY:" + tmpY  + " scale:" + scale);
            matrixListener.onMatrixChanged(scale, tmpX, tmpY);
            // Both scale fields are stored after the report, so the next pinch multiplies from
            // this value.
            this.scale = scale;
            oldScale = scale;
        }

    }
    
    public float getScale()
    {
    	return this.scale;
    }
}
