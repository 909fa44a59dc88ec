/*
 * An exception that carries an int error type, such as ERR_NO_DATA or ERR_NO_CONN, and an optional
 * message, which stays null when built with the type alone.
 */
package com.hf.appliftsdk.android.errors;

public class InterstitialError extends Exception {

	private static final long	serialVersionUID	= 1L;
	
	public static final int ERR_DATA_ERROR = 0;
    public static final int ERR_NO_DATA = 1;
    public static final int ERR_NO_CONN = 2;
    
    private int mErrorType;
    private String mErrorMessage;
    
	public InterstitialError( int errorType ) {
	    this.mErrorType = errorType;
    }
	
	public InterstitialError( int errorType, String errorMessage ) {
        this.mErrorType = errorType;
        this.mErrorMessage = errorMessage;
    }
	
	public int getErrorType() {
	    return mErrorType;
	}
	
	public String getErrorMessage() {
	    return mErrorMessage;
	}

}
