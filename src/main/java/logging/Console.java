/*
 * Holds one shared stream for debug output, initially standard output.
 */
package logging;

import java.io.PrintStream;

/**
 * Debug output.
 */
public final class Console {

    public static PrintStream out = System.out;
}
