package graphics;

/**
 * An encoded (PNG) image of a text, held for the canvas to draw.
 */
public class TextImage {
    public final byte[] data;
    public final int offset;
    public final int length;

    public TextImage(byte[] data, int offset, int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }
}
