package brrp.world;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Session state and the link to the game server. A packet is the command as a short, the
 * payload length in bytes as a short, then the payload; without a connection it is dropped.
 */
public final class GameState {

    public static Monster playerInfo;
    public static TileMap currentMap;
    /** The actor the player follows, if any. */
    public static Actor companion;
    public static MessageLog messageLog = new MessageLog();
    /** The server connection's stream, or null. */
    public static DataOutputStream out;

    /** Opens the connection to url, such as socket://localhost:7777; on failure stays offline. */
    public static void connect(String url) {
        try {
            StreamConnection connection = (StreamConnection) Connector.open(url);
            out = connection.openDataOutputStream();
        } catch (Exception e) {
            out = null;
        }
    }

    /** Sends the ints big-endian. */
    public static void sendIntCommand(int[] payload, int command) {
        byte[] bytes = new byte[payload.length * 4];
        for (int i = 0; i < payload.length; i++) {
            for (int b = 0; b < 4; b++)
                bytes[i * 4 + b] = (byte) (payload[i] >> (24 - 8 * b));
        }
        sendCommand(bytes, command);
    }

    /** Sends the bytes; null sends an empty payload. */
    public static synchronized void sendCommand(byte[] payload, int command) {
        if (out == null)
            return;
        if (payload == null)
            payload = new byte[0];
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
