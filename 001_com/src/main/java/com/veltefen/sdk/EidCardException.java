package com.veltefen.sdk;

/**
 * Error thrown by the EidCard methods, carrying one of the ErrorCodes.
 */
public class EidCardException extends Exception {
	private final int errorCode;

	public EidCardException(int errorCode, String detail) {
		super(detail);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return this.errorCode;
	}
}
