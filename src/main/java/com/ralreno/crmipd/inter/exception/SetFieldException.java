/*
 * AppException subclass with no added behaviour; its four constructors forward a message, an
 * integer code, or code, message and cause unchanged.
 */
package com.ralreno.crmipd.inter.exception;

public class SetFieldException extends AppException {

    private static final long serialVersionUID = 8591683709000204172L;

    public SetFieldException(String errMessage){
        super(errMessage);
    }

    /**
     * Uses an empty string for the message.
     */
    public SetFieldException(int errCode){
        super(errCode, "");
    }

    public SetFieldException(int errCode, String errMessage){
        super(errCode, errMessage);
    }

    public SetFieldException(int errCode, String errMessage, Throwable cause){
        super(errCode, errMessage, cause);
    }
}
