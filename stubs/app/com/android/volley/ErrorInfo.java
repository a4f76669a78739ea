// Stands in for the error object of a failed platform reply that the app passes to VolleyError.
package com.android.volley;

/**
 * fastjson fills it from the object's "message" text; toString() gives that text alone, so a
 * VolleyError made from it carries the text as its message.
 */
public class ErrorInfo extends Exception {
    private String message;

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
