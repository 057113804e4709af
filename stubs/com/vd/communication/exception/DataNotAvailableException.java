// Stand-in for the maker's communication library (com.vd.communication), which can't be had.
package com.vd.communication.exception;

public class DataNotAvailableException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataNotAvailableException(String message) {
		super(message);
	}
}
