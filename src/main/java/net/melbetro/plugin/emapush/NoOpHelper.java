/*
 * Holds one static method, noOp, whose body does nothing.
 */
package net.melbetro.plugin.emapush;

public abstract class NoOpHelper {
    public static void noOp() {
    }
}
