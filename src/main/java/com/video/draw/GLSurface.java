/*
 * A GLSurfaceView that asks for an OpenGL ES 2.0 context. The one-argument constructor also turns
 * on GL error checking and call logging, while the XML constructor does not.
 */
package com.video.draw;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class GLSurface extends GLSurfaceView {
    public GLSurface(Context context) {
        super(context);

        setEGLContextClientVersion(2);
        setDebugFlags(DEBUG_CHECK_GL_ERROR | DEBUG_LOG_GL_CALLS);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    public GLSurface(Context context, AttributeSet set) {
        super(context, set);
        setEGLContextClientVersion(2);
    }
}
