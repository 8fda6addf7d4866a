package game.entity;

import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Maths, the camera and the text, bar, number and image helpers that painting uses.
 */
public final class GameUtil {

    /** The map pixel at the screen's top left, and the canvas size. */
    public static int cameraX;
    public static int cameraY;
    public static int cameraW = 240;
    public static int cameraH = 320;

    public static Font font = Font.getDefaultFont();
    public static int lineHeight = font.getHeight();

    /** The notice the screen shows for a while: its text, colour, icon and remaining frames. */
    public static String message;
    public static int messageColor;
    public static Image messageIcon;
    public static int messageTicks;

    private static Random rand = new Random();

    public static int abs(int value) {
        return value < 0 ? -value : value;
    }

    /** A whole number from 0 to bound - 1. */
    public static int random(int bound) {
        return (rand.nextInt() & 0x7fffffff) % bound;
    }

    /** A whole number from -range to range. */
    public static int randomOffset(int range) {
        return random(2 * range + 1) - range;
    }

    /** True when the w by h box standing on (x, y) overlaps the rectangle. */
    public static boolean inRect(int x, int y, int w, int h, int left, int top, int width, int height) {
        return x + w / 2 > left && x - w / 2 < left + width && y > top && y - h < top + height;
    }

    /** Puts the map point at the screen centre, keeping the camera inside the map. */
    public static void updateCamera(int x, int y, MapData map) {
        cameraX = clamp(x - cameraW / 2, (map.height + map.width) * MapData.tileW / 2 - cameraW);
        cameraY = clamp(y - cameraH / 2, (map.height + map.width) * MapData.tileH / 2 - cameraH);
    }

    private static int clamp(int value, int most) {
        if (value > most) {
            value = most;
        }
        return value < 0 ? 0 : value;
    }

    public static void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** A red 4 px bar, width long, with its first filled pixels lit; every caller passes style 0. */
    public static void drawBar(Graphics g, int x, int y, int filled, int width, int style) {
        g.setColor(0);
        g.fillRect(x - 1, y - 1, width + 2, 6);
        g.setColor(0xff0000);
        g.fillRect(x, y, filled < width ? filled : width, 4);
    }

    /**
     * Draws value with glyphs from a digit atlas: 0 to 9, then the minus sign, each glyphW by
     * glyphH. With anchor 0, (x, y) is the top left of the first glyph.
     */
    public static void drawNumber(Graphics g, Image atlas, int value, int x, int y, int glyphW, int glyphH, int anchor) {
        String digits = Integer.toString(value);
        for (int i = 0; i < digits.length(); i++) {
            char c = digits.charAt(i);
            int glyph = c == '-' ? 10 : c - '0';
            g.drawRegion(atlas, glyph * glyphW, 0, glyphW, glyphH, 0, x + i * glyphW, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Loads dir + id + ".png" once into cache; null when there is no such image. */
    public static Image loadImage(int id, Hashtable cache, String dir) {
        Integer key = new Integer(id);
        Image image = (Image) cache.get(key);
        if (image == null) {
            image = GameResources.image(dir + id + ".png");
            if (image != null) {
                cache.put(key, image);
            }
        }
        return image;
    }

    /** Shows text with its icon at the top of the screen for about three seconds. */
    public static void showNotice(String text, int color, Image icon) {
        message = text;
        messageColor = color;
        messageIcon = icon;
        messageTicks = 30;
    }
}
