package com.valdavio.littleant.request;

/**
 * A request whose reply T carries results of type E.
 */
public interface RequestE<E, T> {
}
