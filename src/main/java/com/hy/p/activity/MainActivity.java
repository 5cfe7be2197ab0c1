/*
 * Hooks the two views of the activity_main layout to listeners that only log under TAG: pinch
 * start, matrix change and touch idle from the ScaleSurfaceView, and swipe moves from the
 * YawLinearLayout. The yaw layout is then switched on for both touch and yaw input.
 */
package com.hy.p.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.hy.p.R;
import com.hy.p.listener.ClassicMoveListener;
import com.hy.p.view.ScaleSurfaceView;
import com.hy.p.view.YawLinearLayout;

/**
 * Launcher activity: the zoomable video surface beside the yaw swipe area.
 */
public class MainActivity extends Activity {
    /**
     * MainActivityTest compares the logs under this tag word for word, so changing it or any
     * message text changes what those tests see.
     */
    private static final String TAG = "MainActivity";

    // In mode 7 a release on the surface hands its point to the native tracker.
    public static int mode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ScaleSurfaceView surfaceView = findViewById(R.id.surface_view);
        surfaceView.setOnMatrixEvent(new ScaleSurfaceView.OnMatrixEventListener() {
            @Override
            public void onPinchStart() {
                Log.i(TAG, "onPinchStart");
            }

            @Override
            public void onMatrixChanged(float scale, float px, float py) {
                // px and py are fractions rather than pixels: in the tests an offset of -20 on the
                // 160 px wide surface at scale 2 is logged as px -0.125.
                Log.i(TAG, "onMatrixChanged scale:" + scale + " px:" + px + " py:" + py);
            }

            @Override
            public void onTouchIdle() {
                Log.i(TAG, "onTouchIdle");
            }
        });

        YawLinearLayout yawLayout = findViewById(R.id.yaw_layout);
        yawLayout.setOnClassicMoveListener(new ClassicMoveListener() {
            @Override
            public void onMove(int direct, float xOffset) {
                Log.i(TAG, "onMove direct:" + direct + " xOffset:" + xOffset);
            }

            @Override
            public void onMoveEnd() {
                Log.i(TAG, "onMoveEnd");
            }
        });
        // Both switches are needed. In the tests, a layout with touch off does not take
        // ACTION_DOWN, and one with yaw off drops moves while still ending a release with
        // onMoveEnd.
        yawLayout.setTouchEnable(true);
        yawLayout.setYawEnable(true);
    }
}
