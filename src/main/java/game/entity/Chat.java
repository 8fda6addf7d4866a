package game.entity;

import java.util.Vector;

/**
 * The chat log: each line with its colour.
 */
public class Chat {

    public Vector lines = new Vector();
    public Vector colors = new Vector();

    public void addMessage(String text, int color) {
        lines.addElement(text);
        colors.addElement(new Integer(color));
    }
}
