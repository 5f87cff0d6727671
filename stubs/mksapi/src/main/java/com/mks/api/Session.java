/* Replacement of the Integrity Java API (com.mks.api), own code written from the project's calls; not the vendor library. */
package com.mks.api;

import com.mks.api.response.APIConnectionException;
import com.mks.api.response.APIException;

import java.io.IOException;

/** A user's session with a server: the user, password, impersonation user and where commands go. */
public class Session {
    private String hostname;
    private int port;
    private final String username;
    private final String password;
    private String impersonationUser;
    private boolean autoReconnect;
    private boolean released;

    Session(String hostname, int port, String username, String password) {
        this.hostname = hostname;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public void setDefaultImpersonationUser(String user) {
        this.impersonationUser = user;
    }

    public void setDefaultHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setDefaultPort(int port) {
        this.port = port;
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public CmdRunner createCmdRunner() throws APIConnectionException {
        if (released) {
            throw new APIConnectionException("The session has been released");
        }
        return new CmdRunner(hostname, port, username, password, impersonationUser);
    }

    /** Ends the session; later commands are refused. Declares the errors a disconnect may report. */
    public void release() throws IOException, APIException {
        released = true;
    }
}
