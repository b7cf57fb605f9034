/*
 * Throws an IllegalStateException with no message when the given condition is false.
 */
package it.velreto.icolib;

public class Ensure {

    public static void check(boolean condition) {

        if (!condition) {
            throw new IllegalStateException();
        }

    }

}
