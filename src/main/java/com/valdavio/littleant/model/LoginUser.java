/*
 * Users subtype adding no fields or methods, only a serialVersionUID.
 */
package com.valdavio.littleant.model;

public class LoginUser extends Users {

    private static final long serialVersionUID = 1L;
}
