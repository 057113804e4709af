// Stand-in for the maker's communication library (com.vd.communication), which can't be had.
package com.vd.communication.exception;

public class PaymentException extends CloudConnectorException {

	private static final long serialVersionUID = 1L;

	public PaymentException(String message, String errorId) {
		super(message, errorId);
	}
}
