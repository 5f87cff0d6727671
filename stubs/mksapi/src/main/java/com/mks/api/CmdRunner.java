/* Replacement of the Integrity Java API (com.mks.api), own code written from the project's calls; not the vendor library. */
package com.mks.api;

import com.mks.api.response.APIConnectionException;
import com.mks.api.response.APIException;
import com.mks.api.response.Response;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * Runs commands: each execute opens a connection to the server, writes the user, password,
 * impersonation user (or null) and the command, and reads back the response or an APIException.
 */
public class CmdRunner {
    private final String hostname;
    private final int port;
    private final String username;
    private final String password;
    private final String impersonationUser;

    CmdRunner(String hostname, int port, String username, String password, String impersonationUser) {
        this.hostname = hostname;
        this.port = port;
        this.username = username;
        this.password = password;
        this.impersonationUser = impersonationUser;
    }

    public Response execute(Command command) throws APIException {
        Object answer;
        try (Socket socket = new Socket(hostname, port);
             ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream())) {
            out.writeObject(username);
            out.writeObject(password);
            out.writeObject(impersonationUser);
            out.writeObject(command);
            out.flush();
            answer = new ObjectInputStream(socket.getInputStream()).readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new APIConnectionException("Cannot reach the server at " + hostname + ":" + port + ": " + e.getMessage());
        }
        if (answer instanceof APIException) {
            throw (APIException) answer;
        }
        return (Response) answer;
    }

    /** Each command has its own connection, closed when it ends. */
    public void release() {
    }
}
