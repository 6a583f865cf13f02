package files;

import graphics.TextImage;

/**
 * Callbacks the editor canvas asks of the screen that hosts it.
 */
public class ProjectEvents {

    public interface ProjectListener {
        /**
         * Draws text in the given style and returns it as an encoded image for the canvas.
         */
        TextImage renderTextImage(String text, TextStyle style);
    }
}
