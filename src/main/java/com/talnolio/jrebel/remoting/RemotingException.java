/*
 * Unchecked failure of a remote call. The error code is the message, so a caller can tell, for
 * example, a 401 from a 407.
 */
package com.talnolio.jrebel.remoting;

public class RemotingException extends RuntimeException {

    public enum ErrorCode {
        ERR_HTTPAUTH_REQUIRED,
        ERR_PROXY_AUTH_REQUIRED,
        INVALID_URL
    }

    public RemotingException(ErrorCode code) {
        super(code.name());
    }

    public RemotingException(ErrorCode code, Throwable cause) {
        super(code.name(), cause);
    }
}
