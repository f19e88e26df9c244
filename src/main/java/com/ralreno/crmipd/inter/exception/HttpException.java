/*
 * AppException subclass with no fields of its own; each of its four constructors passes its
 * arguments straight to the matching parent constructor.
 */
package com.ralreno.crmipd.inter.exception;

public class HttpException extends AppException {

    private static final long serialVersionUID = -8635645814711395463L;

    public HttpException(String errMessage){
        super(errMessage);
    }

    /**
     * Passes an empty string as the message.
     */
    public HttpException(int errCode){
        super(errCode, "");
    }

    public HttpException(int errCode, String errMessage){
        super(errCode, errMessage);
    }

    public HttpException(int errCode, String errMessage, Throwable cause){
        super(errCode, errMessage, cause);
    }
}
