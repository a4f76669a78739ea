/*
 * One message string, null until set, behind a plain getter and setter.
 */
package com.valdavio.littleant.protocol;

/**
 * The error a socket reply carries.
 */
public class ErrorProtocol {

    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
