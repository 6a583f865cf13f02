// Stand-in for libGDX (an engine that is not rebuilt): the configuration fields the app sets.
// h and i are the obfuscated sensor switches (accelerometer and compass); the stand-in reads no
// sensors, so they change nothing.
package com.badlogic.gdx.backends.android;

public class AndroidApplicationConfiguration {
    public boolean h = true;
    public boolean i = true;
}
