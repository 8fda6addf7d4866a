/*
 * Holds one shared stream for debug output, initially standard output.
 */
package debug;

import java.io.PrintStream;

/**
 * Debug output.
 */
public final class DebugConsole {

    public static PrintStream out = System.out;
}
