/* Replacement of the Integrity Java API (com.mks.api), own code written from the project's calls; not the vendor library. */
package com.mks.api.response;

/** An error the server reports, with the response that carried it (or null). */
public class APIException extends Exception {
    private static final long serialVersionUID = 1L;
    private final Response response;

    public APIException(String message) {
        this(message, null);
    }

    public APIException(String message, Response response) {
        super(message);
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }
}
