package com.valdavio.littleant.exception;

import com.android.volley.VolleyError;

public class UserIsRemovedException extends VolleyError {

    public UserIsRemovedException(String message) {
        super(message);
    }
}
