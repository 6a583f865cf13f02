// Stand-in for libGDX (an engine that is not rebuilt): an Activity that hosts an
// ApplicationListener in a plain View. No GL and no drawing API: the listener is created once the
// view is laid out, resized with it, rendered whenever the view draws, paused, resumed and
// disposed with the activity, and given the view's touches when it is an InputProcessor. Calls
// come on the UI thread instead of a GL thread.
package com.badlogic.gdx.backends.android;

import android.app.Activity;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.InputProcessor;

public class AndroidApplication extends Activity {
    private ApplicationListener listener;
    private boolean created;

    public View initializeForView(final ApplicationListener listener, AndroidApplicationConfiguration config) {
        this.listener = listener;
        return new View(this) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                if (!created) {
                    created = true;
                    listener.create();
                }
                listener.resize(w, h);
            }

            @Override
            protected void onDraw(Canvas canvas) {
                if (created)
                    listener.render();
                // libGDX renders continuously.
                invalidate();
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (!created || !(listener instanceof InputProcessor))
                    return false;
                InputProcessor input = (InputProcessor) listener;
                int index = event.getActionIndex();
                int x = (int) event.getX(index), y = (int) event.getY(index);
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        input.touchDown(x, y, event.getPointerId(index), 0);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        for (int i = 0; i < event.getPointerCount(); i++)
                            input.touchDragged((int) event.getX(i), (int) event.getY(i), event.getPointerId(i));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_CANCEL:
                        input.touchUp(x, y, event.getPointerId(index), 0);
                        break;
                }
                return true;
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (created)
            listener.resume();
    }

    @Override
    protected void onPause() {
        if (created)
            listener.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (created)
            listener.dispose();
        super.onDestroy();
    }
}
