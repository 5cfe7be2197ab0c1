package com.hy.p.listener;

/**
 * Receives the yaw moves of YawLinearLayout: direct 2 while swiping, with the offset in 128ths of
 * the view width, and direct 1 with offset 0 when a swipe is released or cancelled.
 */
public interface ClassicMoveListener {
    void onMove(int direct, float xOffset);

    void onMoveEnd();
}
