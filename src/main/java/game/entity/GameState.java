package game.entity;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Session state and the link to the game server. A packet is the command as a short, the
 * payload length in bytes as a short, then the payload; without a connection it is dropped.
 */
public final class GameState {

    public static Actor localPlayer;
    public static MapData map;
    /** The entity the player follows, if any. */
    public static Entity focus;
    public static Chat chat = new Chat();
    /** The server connection's stream, or null. */
    public static DataOutputStream out;

    /** Sends the ints big-endian. */
    public static void sendRequest(int[] payload, int command) {
        byte[] bytes = new byte[payload.length * 4];
        for (int i = 0; i < payload.length; i++) {
            for (int b = 0; b < 4; b++) {
                bytes[i * 4 + b] = (byte) (payload[i] >> (24 - 8 * b));
            }
        }
        showMenu(bytes, command);
    }

    /** Sends the bytes; null sends an empty payload. */
    public static synchronized void showMenu(byte[] payload, int command) {
        if (out == null) {
            return;
        }
        if (payload == null) {
            payload = new byte[0];
        }
        try {
            out.writeShort(command);
            out.writeShort(payload.length);
            out.write(payload);
            out.flush();
        } catch (IOException e) {
            out = null;
        }
    }
}
