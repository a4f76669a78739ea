package com.valdavio.littleant.exception;

import com.android.volley.VolleyError;

public class UserNotExistsException extends VolleyError {

    public UserNotExistsException(String message) {
        super(message);
    }
}
