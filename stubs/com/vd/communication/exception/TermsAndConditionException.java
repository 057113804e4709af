// Stand-in for the maker's communication library (com.vd.communication), which can't be had.
package com.vd.communication.exception;

public class TermsAndConditionException extends CloudConnectorException {

	private static final long serialVersionUID = 1L;

	public TermsAndConditionException(String message, String errorId) {
		super(message, errorId);
	}
}
