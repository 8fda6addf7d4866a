package brrp.world;

import java.util.Vector;

/**
 * The message log: each line with its colour.
 */
public class MessageLog {

    public Vector lines = new Vector();
    public Vector colors = new Vector();

    public void add(String text, int color) {
        lines.addElement(text);
        colors.addElement(new Integer(color));
    }
}
