// Stand-in for libGDX (an engine that is not rebuilt): the application listener the Android
// backend stand-in drives. Only what the app calls.
package com.badlogic.gdx;

public interface ApplicationListener {
    void create();

    void resize(int width, int height);

    void render();

    void pause();

    void resume();

    void dispose();
}
