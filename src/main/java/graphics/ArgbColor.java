package graphics;

/**
 * A colour with each channel from 0 to 1.
 */
public class ArgbColor {
    public float alpha;
    public float red;
    public float green;
    public float blue;

    public ArgbColor(float red, float green, float blue, float alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }
}
