/*
 * Runtime exception that carries either a message (with an optional cause) or a
 * JoypleExceptionType, and hands itself to JoypleAccountLogger.clientErrorToServer(Exception) in
 * every constructor. getErrorCode and getMessage read the type whenever it is set and otherwise
 * fall back to -500 and the constructor message.
 */
package com.galvano.platform.account.exception;

import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.internal.JoypleAccountLogger;

public class JoypleRuntimeException extends RuntimeException implements JoypleAbstractException {

	private JoypleExceptionType errorType;
	
	public JoypleRuntimeException(String msg) {
		super(msg);
		JoypleAccountLogger.clientErrorToServer(this);
	}
	
	
	public int getErrorCode() {
		// The message constructors leave errorType null; such a failure has the -500 that callers
		// report for it.
		if(errorType == null) return -500;
		return errorType.getErrorCode();
	}
	
	public String getMessage() {
		if(errorType == null) return super.getMessage();
		return errorType.getErrorMessage();
	}
	
	/**
	 * Can set or replace the type after construction, which changes what both getters return from
	 * then on.
	 */
	public void setErrorType(JoypleExceptionType type) {
		this.errorType = type;
	}
	
	public JoypleRuntimeException(String msg, Exception e) {
		super(msg, e);
		JoypleAccountLogger.clientErrorToServer(this);
	}
	
	/**
	 * The superclass message stays null here, so a null type makes getMessage return null.
	 */
	public JoypleRuntimeException(JoypleExceptionType type) {
		this.errorType = type;
		JoypleAccountLogger.clientErrorToServer(this);
	}
}
