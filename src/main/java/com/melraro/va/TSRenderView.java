/*
 * Common contract for the surface- and texture-backed video views: a video size and scale mode
 * that drive measuring, and the Surface to render into.
 */
package com.melraro.va;

import android.view.Surface;
import android.view.SurfaceHolder;

public interface TSRenderView {
    void setVideoSize(int width, int height);
    int getWidth();
    void requestLayout();
    void setScallMode(byte mode);
    byte getScallMode();
    Surface getSurface();
    SurfaceHolder getHolder();
}
