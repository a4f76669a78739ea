package com.valdavio.littleant.protocol;

/**
 * The warning a socket reply carries.
 */
public class WarnProtocol {

    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
