// Stand-in for the maker's communication library (com.vd.communication), which can't be had:
// an error reported by the Cloud Connector server, with the error id the server gives.
package com.vd.communication.exception;

public class CloudConnectorException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String errorId;

	public CloudConnectorException(String message, String errorId) {
		super(message);
		this.errorId = errorId;
	}

	public String getErrorId() {
		return errorId;
	}
}
