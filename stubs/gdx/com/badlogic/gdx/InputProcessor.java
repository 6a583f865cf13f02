// Stand-in for libGDX (an engine that is not rebuilt): the touch callbacks a listener receives,
// in view pixels with y growing downwards, as in libGDX. Only what the app uses.
package com.badlogic.gdx;

public interface InputProcessor {
    boolean touchDown(int screenX, int screenY, int pointer, int button);

    boolean touchUp(int screenX, int screenY, int pointer, int button);

    boolean touchDragged(int screenX, int screenY, int pointer);
}
