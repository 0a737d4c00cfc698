/*
 * An IOException that carries a numeric error code plus fatal and retryable flags; getReason turns
 * the code into a short description.
 */
package payment.lib;

import java.io.IOException;

public class ServiceException extends IOException {

    private boolean fatal;
    private int code;
    private boolean retryable;


    public ServiceException(boolean fatal, int code,String message) {
        // The shorter constructor marks the error as retryable.
        this(fatal, code, message, true);
    }

    public ServiceException(boolean fatal, int code,String message,boolean retryable) {
        super(message);
        this.fatal = fatal;
        this.code = code;
        this.retryable = retryable;
    }

    public boolean isFatal() {
        return fatal;
    }

    public boolean isRetryable() {
        return retryable;
    }

    public int getCode() {
        return code;
    }

    public String getReason() {
        // Codes 21, -9 and -74 return the exception's own message instead of fixed text, and any
        // unlisted code, such as 0, gives "unknown reason". Here, codes 1 and 2 come from 403 and
        // 404 replies, and 4 from a fetch that loaded no cached service.
        switch (code) {
            case 1: return "server-side signature check failed";
            case 2: return "server-side lookup for service failed";
            case 3: return "service inactive";
            case 4: return "XML not available from the server";
            case 5: return "country not supported";
            case 6: return "mcc not found";
            case 7: return "mnc not found";
            case 8: return "server error";
            case 11: return "request was missing some parameters";
            case 21: return getMessage();
            case 51: return "countries not supported";
            case 31: return "country is archived";
            case 32: return "countries are archived";
            case -9: return getMessage();
            case -74: return getMessage();
            case 71: return "no message data";
            case 72: return "no message data for mnc";
            case -5: return "parsed xml is not valid acmepay xml";
            case -4: return "parsed service from xml is not valid";
            case -3: return "service id does not match the requested serviceid";
            case -2: return "no data connection";
            case -6: return "the xml has an unsupported version";
            case -7: return "mcc/mnc detection failed";

            default: return "unknown reason";
        }
    }
}
