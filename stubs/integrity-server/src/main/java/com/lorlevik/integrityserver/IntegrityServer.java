/* Stand-in for an Integrity Lifecycle Manager server (not the vendor's): a program that answers the API replacement's transport. */
package com.lorlevik.integrityserver;

import com.mks.api.Command;
import com.mks.api.response.APIException;

import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;

/**
 * Listens on 127.0.0.1. Each connection brings the user, password, impersonation user (or null) and a
 * command; it gets back the response, or an APIException. Start: --port N --data FILE.
 */
public final class IntegrityServer implements Closeable {
    private final Store store;
    private final CommandHandler handler;
    private final ServerSocket serverSocket;

    private IntegrityServer(Store store, int port) throws IOException {
        this.store = store;
        this.handler = new CommandHandler(store);
        // Binds only to the loopback address, so only clients on the same machine can connect,
        // unlike the server it imitates, which serves clients across the network.
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::serve, "integrity-server-" + getPort());
        acceptor.start();
    }

    /** Loads the seed and listens on the port (0: a free one). */
    public static IntegrityServer start(int port, Path data) throws Exception {
        return new IntegrityServer(new Store(data), port);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    public static void main(String[] args) throws Exception {
        int port = 7001;
        Path data = Path.of("stubs/integrity-server/demo.json");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--data")) {
                data = Path.of(args[i + 1]);
            }
        }
        IntegrityServer server = start(port, data);
        System.out.println("Integrity server stand-in listening on 127.0.0.1:" + server.getPort() + " with " + data);
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                new Thread(() -> answer(socket)).start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void answer(Socket socket) {
        try (socket) {
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            String user = (String) in.readObject();
            String password = (String) in.readObject();
            String impersonationUser = (String) in.readObject();
            Command command = (Command) in.readObject();
            Object answer;
            try {
                answer = run(user, password, impersonationUser, command);
            } catch (APIException e) {
                answer = e;
            } catch (RuntimeException e) {
                answer = new APIException("Command " + command.getCommandName() + " failed: " + e);
            }
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(answer);
            out.flush();
        } catch (IOException | ClassNotFoundException e) {
            // the client went away
        }
    }

    private Object run(String user, String password, String impersonationUser, Command command) throws APIException {
        synchronized (store) {
            if (user == null || !store.users.containsKey(user) || !store.users.get(user).equals(password)) {
                throw new APIException("Invalid user name or password for user " + user);
            }
            if (impersonationUser != null && !store.users.containsKey(impersonationUser)) {
                throw new APIException("Unknown user: " + impersonationUser);
            }
            return handler.run(impersonationUser == null ? user : impersonationUser, command);
        }
    }
}
