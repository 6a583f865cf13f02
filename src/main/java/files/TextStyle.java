package files;

import graphics.ArgbColor;

/**
 * How a text image is drawn: size in pixels, fill colour, and either an outline (strokeColor not
 * null) or the underline, strike-through and bold marks.
 */
public class TextStyle {
    public int textSize;
    public ArgbColor color;
    public ArgbColor strokeColor;
    public float strokeWidth;
    public boolean underline;
    public boolean strikeThrough;
    public boolean bold;
}
