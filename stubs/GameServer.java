/*
 * Stand-in for the game server: not the real server, only what lets the client run and be
 * watched. It accepts clients on PORT, decodes each packet (the command as a short, the
 * payload length in bytes as a short, then the payload) and prints it, the payload as
 * big-endian ints when its length is a multiple of 4, else as bytes. It answers nothing.
 *
 * Run: java stubs/GameServer.java PORT
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class GameServer {

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 5, java.net.InetAddress.getLoopbackAddress());
        System.out.println("listening on port " + server.getLocalPort());
        while (true) {
            Socket client = server.accept();
            new Thread(() -> serve(client)).start();
        }
    }

    private static void serve(Socket client) {
        System.out.println("client connected");
        try (DataInputStream in = new DataInputStream(client.getInputStream())) {
            while (true) {
                int command = in.readShort();
                byte[] payload = new byte[in.readUnsignedShort()];
                in.readFully(payload);
                StringBuilder line = new StringBuilder("command " + command + ":");
                DataInputStream words = new DataInputStream(new java.io.ByteArrayInputStream(payload));
                for (int i = 0; i < payload.length; i += payload.length % 4 == 0 ? 4 : 1)
                    line.append(' ').append(payload.length % 4 == 0 ? words.readInt() : payload[i]);
                System.out.println(line);
            }
        } catch (EOFException e) {
            System.out.println("client left");
        } catch (IOException e) {
            System.out.println("client lost: " + e.getMessage());
        }
    }
}
