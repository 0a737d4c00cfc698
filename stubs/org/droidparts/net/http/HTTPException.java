package org.droidparts.net.http;

/** Stand-in for droidparts (not served here): a failed request or an error status. */
public class HTTPException extends Exception {
    private static final long serialVersionUID = 1L;

    public HTTPException(String message) {
        super(message);
    }

    public HTTPException(Throwable cause) {
        super(cause);
    }
}
