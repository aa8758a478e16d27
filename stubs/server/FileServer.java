// Stands in for the vendor's file server (LumiFileManage's peer): lists and serves the files of its data folder.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;

/** GET /tc/app_get_file.php lists "path\r\nversion\r\n" for every file under the data folder; GET /tc/<path> returns it. */
public class FileServer {
    private final Path root;
    private final HttpServer http;

    public FileServer(int port, File dir) throws IOException {
        root = dir.toPath().toAbsolutePath().normalize();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/tc/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/tc/".length());
        Path file = root.resolve(name).normalize();
        byte[] body = null;
        if (name.equals("app_get_file.php")) {
            body = list().getBytes(StandardCharsets.UTF_8);
        } else if (file.startsWith(root) && Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
        }
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (body != null) out.write(body);
        }
    }

    /** The version of a file is the CRC32 of its content, so a changed file gets a new version. */
    private String list() throws IOException {
        StringBuilder sb = new StringBuilder();
        List<Path> files;
        try (Stream<Path> s = Files.walk(root)) {
            files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        for (Path p : files) {
            CRC32 crc = new CRC32();
            crc.update(Files.readAllBytes(p));
            sb.append(root.relativize(p).toString().replace(File.separatorChar, '/')).append("\r\n")
              .append(Long.toHexString(crc.getValue())).append("\r\n");
        }
        return sb.toString();
    }

    /** java stubs/server/FileServer.java [port] [data folder]; the app then runs with -Dtc.file.host=127.0.0.1:port */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8890;
        FileServer s = new FileServer(port, new File(args.length > 1 ? args[1] : "stubs/fileserver/tc"));
        System.out.println("file server on 127.0.0.1:" + s.getPort() + " serving " + s.root);
    }
}
