// Stand-in for libGDX (an engine that is not rebuilt): the configuration fields the app sets.
// The stand-in reads no sensors, so the accelerometer and compass switches change nothing.
package com.badlogic.gdx.backends.android;

public class AndroidApplicationConfiguration {
    public boolean useAccelerometer = true;
    public boolean useCompass = true;
}
