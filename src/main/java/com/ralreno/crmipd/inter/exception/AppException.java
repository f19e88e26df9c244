package com.ralreno.crmipd.inter.exception;

/**
 * Checked base class of the application's exceptions; keeps an error code beside the message.
 */
public class AppException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * This stays 0 when built with the message-only constructor.
     */
    private int errCode;

    public AppException(String errMessage){
        super(errMessage);
    }

    public AppException(int errCode, String errMessage){
        super(errMessage);
        this.errCode = errCode;
    }

    public AppException(int errCode, String errMessage, Throwable cause){
        super(errMessage, cause);
        this.errCode = errCode;
    }

    public int getErrCode(){
        return errCode;
    }
}
