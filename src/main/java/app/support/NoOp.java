/*
 * Holds a single static method that does nothing.
 */
package app.support;

public abstract class NoOp {
    public static void doNothing() {
        // Empty
    }
}
