/*
 * Starts MainActivity under Robolectric, feeds hand-built MotionEvents straight to its
 * ScaleSurfaceView and YawLinearLayout, and checks the resulting scale and offsets along with the
 * listener calls the activity logs. Each test gets a fresh activity and a log cleared after setup,
 * so only its own messages are compared. The static MainActivity.mode is reset after every test
 * because it outlives the activity. The helpers build one event per call, with any number of
 * pointers, and a two-step horizontal pinch centred on the surface.
 */
package com.hy.p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.hy.p.activity.MainActivity;
import com.hy.p.view.ScaleSurfaceView;
import com.hy.p.view.YawLinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Drives the two views of MainActivity's layout (each 160x414 on Robolectric's 320x470 display)
 * with real MotionEvents and reads what MainActivity's listeners log.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ScaleSurfaceView surface;
    private YawLinearLayout yaw;

    @Before
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        surface = activity.findViewById(R.id.surface_view);
        yaw = activity.findViewById(R.id.yaw_layout);
        // Drops the lines logged while the activity was created and laid out, so each assertion
        // sees only what the test itself caused.
        ShadowLog.clear();
    }

    @After
    public void resetMode() {
        // mode is static, so a 7 set by one test would otherwise leak into every later one.
        MainActivity.mode = 0;
    }

    /** One event with a pointer for each (x, y) pair, in view coordinates. */
    private static boolean touch(View view, int action, float... xy) {
        // Each pointer's id is its pair's index. An odd trailing value is dropped by the integer
        // division.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down and event times are 0, meta, button, device, edge, source and flags are 0, and both
        // precisions are 1. The return value tells whether the view consumed the event.
        return view.dispatchTouchEvent(
                MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
        return messages;
    }

    /**
     * No DOWN is sent. The first two-finger move at y 200, centred on x 80, sets the reference
     * distance, and the second scales by toDistance / fromDistance. For example, 80 then 120 gives
     * 1.5.
     */
    private void pinch(float fromDistance, float toDistance) {
        touch(surface, MotionEvent.ACTION_MOVE, 80 - fromDistance / 2, 200, 80 + fromDistance / 2, 200);
        touch(surface, MotionEvent.ACTION_MOVE, 80 - toDistance / 2, 200, 80 + toDistance / 2, 200);
    }

    @Test
    public void startShowsBothViewsWithTheirListeners() {
        assertTrue(surface.getWidth() > 0 && surface.getHeight() > 0);
        assertTrue(yaw.getWidth() > 0 && yaw.getHeight() > 0);
        assertTrue(surface.getRight() <= yaw.getLeft());

        // Outside mode 7 a bare release on the surface logs only onTouchIdle. The yaw layout
        // consumes ACTION_DOWN, and its release logs onMoveEnd.
        touch(surface, MotionEvent.ACTION_UP, 10, 10);
        assertTrue(touch(yaw, MotionEvent.ACTION_DOWN, 10, 10));
        touch(yaw, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(Arrays.asList("onTouchIdle", "onMoveEnd"), logs("MainActivity"));
    }

    @Test
    public void pinchScalesWithTheFingers() {
        pinch(80, 120);
        assertEquals(1.5f, surface.getScale(), 0);
        // Each two-finger move logs onPinchStart. Because the pinch is centred, the offset stays
        // at zero after the scale change.
        assertEquals(Arrays.asList("onPinchStart", "onPinchStart", "onMatrixChanged scale:1.5 px:0.0 py:-0.0"),
                logs("MainActivity"));

        // One finger lifts and a second touches again: the new pinch starts from its own distance.
        touch(surface, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20, 200, 140, 200);
        // Once pointer 1 is up, this 40 px move is only a new reference. Measured from the old 120
        // it would give 1.5 × 40 / 120 = 0.5, held to 1.
        touch(surface, MotionEvent.ACTION_MOVE, 60, 200, 100, 200);
        assertEquals(1.5f, surface.getScale(), 0);
    }

    @Test
    public void pinchStepsAddUpToTheThresholdAndScaleIsHeldTo1To5_9() {
        // The threshold is the diagonal / 30, about 14.8 px: 80 -> 90 is no step, 90 -> 100 makes one.
        pinch(80, 90);
        assertEquals(1f, surface.getScale(), 0);
        // The reference stayed at 80 through the small step, so 100 / 80 gives 1.25.
        touch(surface, MotionEvent.ACTION_MOVE, 30, 200, 130, 200);
        assertEquals(1.25f, surface.getScale(), 0);

        touch(surface, MotionEvent.ACTION_MOVE, 0, 200, 800, 200);
        // 800 / 100 × 1.25 = 10, held to the pinch maximum of 5.9.
        assertEquals(5.9f, surface.getScale(), 0);
        touch(surface, MotionEvent.ACTION_MOVE, 79, 200, 81, 200);
        // 2 / 800 × 5.9 is far below 1, so the scale is held to the minimum.
        assertEquals(1f, surface.getScale(), 0);
    }

    @Test
    public void pinchRescalesTheOffsetAndClampsItWhenZoomingOut() {
        surface.setScale(2);
        touch(surface, MotionEvent.ACTION_MOVE, 80, 200);
        // The first one-finger move only sets the reference. The 10 px drag left then moves the
        // offset by twice that, to -20.
        touch(surface, MotionEvent.ACTION_MOVE, 70, 200);
        assertEquals(-20, surface.getCenterX());
        touch(surface, MotionEvent.ACTION_UP, 70, 200);

        pinch(80, 120);
        assertEquals(3f, surface.getScale(), 0);
        // Going from scale 2 to 3 multiplies the offset by 1.5: -20 becomes -30.
        assertEquals(-30, surface.getCenterX());
        pinch(120, 40);
        assertEquals(1f, surface.getScale(), 0);
        // The ratio of 40 / 120 takes the scale back to 1, where the bound allows no offset.
        assertEquals(0, surface.getCenterX());
    }

    @Test
    public void panMovesTheOffsetByTwiceTheDrag() {
        surface.setScale(2);
        ShadowLog.clear();
        touch(surface, MotionEvent.ACTION_MOVE, 80, 200);
        touch(surface, MotionEvent.ACTION_MOVE, 70, 200);
        assertEquals(-20, surface.getCenterX());
        assertEquals(0, surface.getCenterY());
        // Each one-finger move logs onTouchIdle, and the pan also reports px as -20 / 160.
        assertEquals(Arrays.asList("onTouchIdle", "onTouchIdle", "onMatrixChanged scale:2.0 px:-0.125 py:-0.0"),
                logs("MainActivity"));

        // A cancelled gesture leaves no reference: the next move starts a new one.
        touch(surface, MotionEvent.ACTION_CANCEL, 70, 200);
        touch(surface, MotionEvent.ACTION_MOVE, 40, 200);
        assertEquals(-20, surface.getCenterX());
    }

    @Test
    public void panWaitsForTheMoveThresholdAndStaysWithinItsBound() {
        touch(surface, MotionEvent.ACTION_MOVE, 80, 200);
        touch(surface, MotionEvent.ACTION_MOVE, 150, 300);
        // At scale 1 the bound is zero, so even a drag of 70 across and 100 down leaves the offset
        // at 0.
        assertEquals(0, surface.getCenterX());

        surface.setScale(2);
        // Thresholds are 4 px across and 10 px down: 3 px is no move, the next 3 px make one.
        touch(surface, MotionEvent.ACTION_MOVE, 80, 200);
        touch(surface, MotionEvent.ACTION_MOVE, 77, 209);
        assertEquals(0, surface.getCenterX());
        touch(surface, MotionEvent.ACTION_MOVE, 74, 209);
        // The sub-threshold move kept the reference at (80, 200). Once x passes its threshold,
        // both axes move: -6 × 2 = -12 and 9 × 2 = 18.
        assertEquals(-12, surface.getCenterX());
        assertEquals(18, surface.getCenterY());

        // The bound is translation - half the size: 80 across and 207 down at scale 2.
        touch(surface, MotionEvent.ACTION_MOVE, 150, 400);
        // From (74, 209) the drag is +76 and +191 px. Doubled, that gives -12 + 152 = 140, held to
        // 80, and 18 + 382 = 400, held to 207.
        assertEquals(80, surface.getCenterX());
        assertEquals(207, surface.getCenterY());
        touch(surface, MotionEvent.ACTION_MOVE, 10, 10);
        // A drag of -140 and -390 px overshoots the other way and is held to the negative bound.
        assertEquals(-80, surface.getCenterX());
        assertEquals(-207, surface.getCenterY());
    }

    @Test
    public void releaseInMode7HandsThePointToTheTracker() {
        MainActivity.mode = 7;
        boolean[] touchedUp = {false};
        surface.setTouchUPListener(() -> touchedUp[0] = true);

        // 50.7 becomes 50, so the coordinates are truncated rather than rounded before they reach
        // nativeSetKcfClick.
        touch(surface, MotionEvent.ACTION_UP, 50.7f, 60.2f);
        assertEquals(Arrays.asList("onTouchIdle"), logs("MainActivity"));
        assertEquals(Arrays.asList("nativeSetKcfClick x:50 y:60"), logs("SDLActivity"));
        assertTrue(touchedUp[0]);
    }

    @Test
    public void releaseResetsTheGestureAndOutsideMode7KeepsThePoint() {
        surface.setScale(2);
        touch(surface, MotionEvent.ACTION_MOVE, 40, 200, 120, 200);
        touch(surface, MotionEvent.ACTION_MOVE, 80, 200);
        touch(surface, MotionEvent.ACTION_UP, 80, 200);
        // Outside mode 7 the release sends nothing to SDLActivity.
        assertTrue(logs("SDLActivity").isEmpty());

        // After the release both moves only set new references.
        touch(surface, MotionEvent.ACTION_MOVE, 20, 200, 140, 200);
        touch(surface, MotionEvent.ACTION_UP, 80, 200);
        touch(surface, MotionEvent.ACTION_MOVE, 40, 200);
        // If the 80 px pinch reference had survived the release, the 120 px move would have scaled
        // by 1.5.
        assertEquals(2f, surface.getScale(), 0);
        // Likewise, a surviving reference at x 80 would have panned this move by -80.
        assertEquals(0, surface.getCenterX());
    }

    @Test
    public void setScaleRescalesAndReportsTheOffset() {
        surface.setScale(2);
        touch(surface, MotionEvent.ACTION_MOVE, 80, 200);
        touch(surface, MotionEvent.ACTION_MOVE, 70, 200);
        ShadowLog.clear();

        surface.setScale(4);
        assertEquals(4f, surface.getScale(), 0);
        // The offset is multiplied by 4 / 2, while px stays -0.125 because the offset grew along
        // with the scale.
        assertEquals(-40, surface.getCenterX());
        assertEquals(Arrays.asList("onMatrixChanged scale:4.0 px:-0.125 py:-0.0"), logs("MainActivity"));
    }

    @Test
    public void setScaleIsHeldTo1To50AndNeedsAMatrixListener() {
        surface.setScale(60);
        // setScale allows up to 50, which is wider than the 5.9 a pinch can reach.
        assertEquals(50f, surface.getScale(), 0);
        surface.setScale(0.5f);
        assertEquals(1f, surface.getScale(), 0);

        surface.setOnMatrixEvent(null);
        ShadowLog.clear();
        surface.setScale(3);
        // Without a matrix listener, setScale leaves the scale alone and logs nothing.
        assertEquals(1f, surface.getScale(), 0);
        assertTrue(logs("MainActivity").isEmpty());
        // Touches need no matrix listener either.
        assertTrue(touch(surface, MotionEvent.ACTION_MOVE, 40, 200, 120, 200));
        assertTrue(touch(surface, MotionEvent.ACTION_MOVE, 80, 200));
        assertTrue(touch(surface, MotionEvent.ACTION_UP, 80, 200));
    }

    @Test
    public void touchListenerSeesEveryEventBeforeZoom() {
        List<String> seen = new ArrayList<>();
        // Records the masked action (0 down, 1 up, 2 move) together with the scale at the moment
        // the listener runs.
        surface.setOnTouchEventListener(event -> seen.add(event.getActionMasked() + "@" + surface.getScale()));

        touch(surface, MotionEvent.ACTION_DOWN, 40, 200);
        pinch(80, 120);
        touch(surface, MotionEvent.ACTION_UP, 20, 200);
        // The second move is still seen at 1.0, so the listener runs before that move's zoom is
        // applied, and the release sees the resulting 1.5.
        assertEquals(Arrays.asList("0@1.0", "2@1.0", "2@1.0", "1@1.5"), seen);
    }

    @Test
    public void yawSwipeReportsMovesInWidth128ths() {
        // The width is 160, so a swipe counts past 18.75 px and 1 px is 0.8.
        touch(yaw, MotionEvent.ACTION_DOWN, 50, 100);
        // The 25 px to x 75 passes the threshold but logs nothing.
        touch(yaw, MotionEvent.ACTION_MOVE, 75, 100);
        touch(yaw, MotionEvent.ACTION_MOVE, 120, 100);
        touch(yaw, MotionEvent.ACTION_MOVE, 90, 100);
        touch(yaw, MotionEvent.ACTION_MOVE, 80, 100);
        touch(yaw, MotionEvent.ACTION_UP, 80, 100);
        // 120 − 50 = 70 px gives 56.0. The next two are measured from x 120: -30 px gives -24.0
        // and -40 px gives -32.0. The release then sends direct 1 with 0 before onMoveEnd.
        assertEquals(Arrays.asList("onMove direct:2 xOffset:56.0", "onMove direct:2 xOffset:-24.0",
                "onMove direct:2 xOffset:-32.0", "onMove direct:1 xOffset:0.0", "onMoveEnd"), logs("MainActivity"));

        // A cancel, as when a parent takes the gesture, ends the swipe like a release.
        ShadowLog.clear();
        touch(yaw, MotionEvent.ACTION_DOWN, 50, 100);
        touch(yaw, MotionEvent.ACTION_MOVE, 75, 100);
        touch(yaw, MotionEvent.ACTION_CANCEL, 75, 100);
        // As in the release case, the move to 75 itself is not reported.
        assertEquals(Arrays.asList("onMove direct:1 xOffset:0.0", "onMoveEnd"), logs("MainActivity"));
    }

    @Test
    public void yawIgnoresDisabledAndOutsideMoves() {
        touch(yaw, MotionEvent.ACTION_DOWN, 50, 100);
        // A move to x 160, the view's own width, and a move to y 0 give no onMove.
        touch(yaw, MotionEvent.ACTION_MOVE, 160, 100);
        touch(yaw, MotionEvent.ACTION_MOVE, 80, 0);
        yaw.setYawEnable(false);
        touch(yaw, MotionEvent.ACTION_MOVE, 90, 100);
        touch(yaw, MotionEvent.ACTION_MOVE, 100, 100);
        touch(yaw, MotionEvent.ACTION_UP, 100, 100);
        // With yaw off, neither the moves nor the release produce an onMove, yet the release still
        // logs onMoveEnd.
        assertEquals(Arrays.asList("onMoveEnd"), logs("MainActivity"));

        yaw.setTouchEnable(false);
        // With touch off, the layout no longer consumes ACTION_DOWN.
        assertFalse(touch(yaw, MotionEvent.ACTION_DOWN, 50, 100));
    }
}
