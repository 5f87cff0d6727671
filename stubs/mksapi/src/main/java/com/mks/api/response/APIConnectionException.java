/* Replacement of the Integrity Java API (com.mks.api), own code written from the project's calls; not the vendor library. */
package com.mks.api.response;

/** The server cannot be reached, or the session is no longer usable. */
public class APIConnectionException extends APIException {
    private static final long serialVersionUID = 1L;

    public APIConnectionException(String message) {
        super(message);
    }
}
