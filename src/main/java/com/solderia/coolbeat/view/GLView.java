/*
 * Hosts an OpenGL ES 3 surface whose creation, resize and per-frame drawing all go to native code
 * through the static wrappers. Touches arrive on the UI thread and are passed to a TouchHandler.
 * That handler is built with this view as its listener and calls dispatchTouch, which forwards
 * each pointer to native handleTouch. On each frame the handler's update runs before the native
 * draw.
 */
package com.solderia.coolbeat.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import common.TouchHandler;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLView extends GLSurfaceView implements TouchHandler.TouchListener
{
    /**
     * GLSurfaceView invokes these callbacks on its own render thread, not the UI thread.
     */
    public class Renderer implements GLSurfaceView.Renderer
    {
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config)
        {
            createSurface();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height)
        {
            resizeSurface(width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl)
        {
            // The touch handler is updated just before the native draw, so each frame uses its
            // latest touch state.
            getTouchHandler(GLView.this).update();
            drawFrame();
        }
    }

    private static native void glCreate();

    private static native void glResize(int width, int height);

    private static native void handleTouch(int pointerId, float x, float y, int action, long pressTime, boolean press);

    private static native void glDraw();

    public final TouchHandler touchHandler;

    public static void createSurface()
    {
        glCreate();
    }

    public static void resizeSurface(int width, int height)
    {
        glResize(width, height);
    }

    public static void drawFrame()
    {
        glDraw();
    }

    public static TouchHandler getTouchHandler(GLView glView)
    {
        return glView.touchHandler;
    }

    public GLView(Context context)
    {
        super(context);

        setEGLContextClientVersion(3);

        setRenderer(new Renderer());

        // The handler is given this view as its listener, so dispatchTouch is where its output
        // arrives.
        touchHandler = new TouchHandler(this);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent motionEvent)
    {
        super.onTouchEvent(motionEvent);

        touchHandler.handleEvent(motionEvent);

        // Returning true consumes the gesture, so Android keeps sending the move and up events
        // that follow a down.
        return true;
    }

    @Override
    public void dispatchTouch(int pointerId, float x, float y, int action, long pressTime, boolean press)
    {
        handleTouch(pointerId, x, y, action, pressTime, press);
    }
}
