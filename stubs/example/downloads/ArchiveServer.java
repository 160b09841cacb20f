// Stand-in written for this project: the texture archive server (downloads.example) can't be had
// here. This small HTTP server answers /api/data/archives/background.zip with a zip of
// background/NAME.png made from the placeholder textures beside it; the app reaches it through the
// JVM's http.proxyHost and http.proxyPort, with its own URL unchanged.
package example.downloads;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ArchiveServer {

    private final HttpServer server;

    /** Starts on 127.0.0.1 at a free port and points the JVM's HTTP proxy at it. */
    public static ArchiveServer startAsProxy(final File textures) throws IOException {
        ArchiveServer archiveServer = new ArchiveServer(textures);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort",
                String.valueOf(archiveServer.server.getAddress().getPort()));
        return archiveServer;
    }

    private ArchiveServer(final File textures) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/data/archives/background.zip", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] zip = zip(textures);
                exchange.getResponseHeaders().set("Content-Type", "application/zip");
                exchange.sendResponseHeaders(200, zip.length);
                OutputStream out = exchange.getResponseBody();
                out.write(zip);
                out.close();
            }
        });
        server.start();
    }

    private static byte[] zip(File textures) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        File[] files = textures.listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.getName().endsWith(".png")) {
                zip.putNextEntry(new ZipEntry("background/" + f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
        zip.close();
        return bytes.toByteArray();
    }
}
