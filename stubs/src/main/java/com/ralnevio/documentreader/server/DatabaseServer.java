// STAND-IN for the database server; see the class comment.
package com.ralnevio.documentreader.server;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * STAND-IN for the database server, which can't be had here: a small HTTP server on loopback
 * that serves the files of a folder, so GET /ID/db.dat answers with folder/ID/db.dat. Give
 * getUrl() to DbDownloadTask in the system property com.ralnevio.documentreader.databaseUrl.
 */
public final class DatabaseServer implements Closeable {
    private final HttpServer server;

    public DatabaseServer(File folder) throws IOException {
        Path root = folder.getCanonicalFile().toPath();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file, out);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public String getUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
