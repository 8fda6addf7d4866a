package game.entity;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Shared images and display flags. The images load from the jar's /ui/ folder.
 */
public final class GameResources {

    public static Image shadowImage = image("/ui/shadow.png");
    public static Image badgeUpImage = image("/ui/iconOn.png");
    public static Image badgeDownImage = image("/ui/iconOff.png");
    /** Digit atlases: 0 to 9, then the minus sign. */
    public static Image normalDigitsSmall = image("/ui/digitsSmall.png");
    public static Image normalDigitsLarge = image("/ui/digitsLarge.png");
    public static Image critDigitsSmall = image("/ui/critDigitsSmall.png");
    public static Image critDigitsLarge = image("/ui/critDigitsLarge.png");
    public static Image healDigits = image("/ui/negativeDigits.png");
    public static Image msgIcon = image("/ui/notice.png");
    public static Vector pendingDraws = new Vector();
    /** 0 names of selected entities only, 1 players' names and guilds, 2 all names, 3 all names and titles. */
    public static int nameMode;
    /** Set to select the nearest quest NPC when the player's walk ends. */
    public static boolean pendingSelect;

    /** The image at path in the jar, or null. */
    static Image image(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }
}
