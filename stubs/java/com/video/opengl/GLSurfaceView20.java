/*
 * Stand-in for the camera SDK's video window GLSurfaceView20 (the device SDK is not served by any registry).
 * A plain SurfaceView (MyEyeManager keeps it as a SurfaceView) that the stand-in FunSDK accepts as
 * the window of a play request. It renders nothing: no decoder or GL renderer is rebuilt.
 */
package com.video.opengl;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

public class GLSurfaceView20 extends SurfaceView {

    /** Zoom callback type that com.lib.decoder.VideoDecoder keeps and calls. */
    public interface OnZoomListener {
        void onScale(float scale, View view, MotionEvent event);
    }

    public GLSurfaceView20(Context context) {
        super(context);
    }
}
