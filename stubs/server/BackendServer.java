// Stands in for the vendor's backend TCP server (tcpTool's peer, port 8889): stick serial to MAC, ticket or seat to zone code.
package server;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Frames are &lt;length&gt;&lt;msgid&gt;&lt;"REGA"&gt;&lt;data&gt;, little-endian, the length counting what follows it.
 * CHECK_STICK_ID (0) gets CHECK_STICK_ID_RE (1) with the MAC of the serial (bytes reversed, all zero when
 * unknown); QR_GET_ZC (10) and SEAT_GET_ZC (11) get UPDATE_CONCERT_INFO_RE (7) with the seat's zone code as
 * hex text (empty when unknown). Replies are 138 bytes. A connection serves requests until the client closes.
 */
public class BackendServer {
    private final Properties sticks, seats, tickets;
    private final ServerSocket server;

    /** dir holds sticks.txt (serial=MAC) and seats.txt (nine-digit seat=zone code); qrdb maps ticket QR=seat. */
    public BackendServer(int port, File dir, File qrdb) throws IOException {
        sticks = load(new File(dir, "sticks.txt"));
        seats = load(new File(dir, "seats.txt"));
        tickets = load(qrdb);
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        start(this::accept);
    }

    private static Properties load(File f) throws IOException {
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                start(() -> serve(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket c = s) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            byte[] len = new byte[4];
            while (true) {
                try {
                    in.readFully(len);
                } catch (EOFException e) {
                    return;
                }
                byte[] pkg = new byte[ByteBuffer.wrap(len).order(ByteOrder.LITTLE_ENDIAN).getInt()];
                in.readFully(pkg);
                ByteBuffer b = ByteBuffer.wrap(pkg).order(ByteOrder.LITTLE_ENDIAN);
                int id = b.getShort() & 0xFFFF;
                if (!new String(pkg, 2, 4, StandardCharsets.ISO_8859_1).equals("REGA")) return;
                ByteBuffer re = ByteBuffer.allocate(138).order(ByteOrder.LITTLE_ENDIAN).putInt(134);
                if (id == 0) {
                    re.putShort((short) 1).put("REGA".getBytes(StandardCharsets.ISO_8859_1));
                    String[] mac = sticks.getProperty(text(pkg, 6), "00:00:00:00:00:00").split(":");
                    for (int i = 5; i >= 0; i--) re.put((byte) Integer.parseInt(mac[i], 16));
                } else if (id == 10 || id == 11) {
                    String seat = id == 10 ? tickets.getProperty(text(pkg, 6)) : text(pkg, 10);
                    byte[] zc = (seat == null ? "" : seats.getProperty(seat, "")).getBytes(StandardCharsets.ISO_8859_1);
                    re.putShort((short) 7).put("REGA".getBytes(StandardCharsets.ISO_8859_1)).putInt(zc.length).put(zc);
                } else {
                    return;
                }
                out.write(re.array());
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static void start(Runnable r) {
        Thread t = new Thread(r, "backend");
        t.setDaemon(true);
        t.start();
    }

    /** A string field: its bytes up to the first zero. */
    private static String text(byte[] pkg, int from) {
        int end = from;
        while (end < pkg.length && pkg[end] != 0) end++;
        return new String(pkg, from, end - from, StandardCharsets.UTF_8);
    }

    /** java stubs/server/BackendServer.java [port] [data folder] [QRDB]; the app then runs with -Dtc.server.host=127.0.0.1 (-Dtc.server.port=port) */
    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8889;
        BackendServer s = new BackendServer(port, new File(args.length > 1 ? args[1] : "stubs/server"),
                new File(args.length > 2 ? args[2] : "stubs/fileserver/tc/appfiles/QRDB_tc_mj116_1223.ini"));
        System.out.println("backend on 127.0.0.1:" + s.getPort());
        Thread.currentThread().join();
    }
}
