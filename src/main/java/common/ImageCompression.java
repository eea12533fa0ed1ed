/*
 * Holds one process-wide mode value, 0 until set, that any code can read directly or change
 * through setMode.
 */
package common;

/**
 * The image compression mode that the app asks for; MaYa sets it on every create.
 */
public abstract class ImageCompression {
    public static int mode = 0;

    public static void setMode(int mode) {
        ImageCompression.mode = mode;
    }
}
