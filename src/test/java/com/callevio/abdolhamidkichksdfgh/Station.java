/*
 * Ties test servers to the port named in the app's own resources: the second entry of
 * Audio94089_track_files. The app then reaches these servers without any change of its own. start
 * runs a StationServer that serves stubs/station/files. Silent takes connections on the same port
 * and holds them without ever replying.
 */
package com.callevio.abdolhamidkichksdfgh;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import station.StationServer;

/** Test helper: the stand-in station on the port the app's resources name. */
final class Station {
    static int port() {
        String[] files = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Audio94089_track_files);
        // Uses index 1 of the array. Uri.getPort returns -1 when that URL has no explicit port.
        return Uri.parse(files[1]).getPort();
    }

    static String url(String path) {
        return "http://127.0.0.1:" + port() + "/" + path;
    }

    static StationServer start() throws IOException {
        return new StationServer(port(), new File("stubs/station/files"), 32);
    }

    /** A server that accepts connections on the station's port and never answers. */
    static final class Silent implements AutoCloseable {
        /**
         * The socket is bound to loopback only, with a queue of 50 pending connections.
         */
        private final ServerSocket socket = new ServerSocket(port(), 50, InetAddress.getLoopbackAddress());
        private final List<Socket> clients = new ArrayList<>();

        Silent() throws IOException {
            Thread accepter = new Thread(() -> {
                try {
                    while (true) {
                        // Accepted sockets are kept open, so clients stay connected and wait. The
                        // loop ends when close makes accept throw.
                        clients.add(socket.accept());
                    }
                } catch (IOException e) {
                    // closed
                }
            });
            accepter.setDaemon(true);
            accepter.start();
        }

        @Override
        public void close() throws IOException {
            // The server socket is closed first so the accept thread stops; then the held client
            // sockets are closed.
            socket.close();
            for (Socket client : clients) {
                client.close();
            }
        }
    }
}
