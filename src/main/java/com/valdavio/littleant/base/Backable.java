package com.valdavio.littleant.base;

public interface Backable {

	/**
	 * @return true when the back press was handled here
	 */
	boolean back();
}
