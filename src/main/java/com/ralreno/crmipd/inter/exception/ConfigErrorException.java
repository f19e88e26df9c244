/*
 * Thin AppException subclass that adds no state; its four constructors pass a message, a code, or
 * a code, message and cause to the parent.
 */
package com.ralreno.crmipd.inter.exception;

public class ConfigErrorException extends AppException {

    private static final long serialVersionUID = 6508526704886088274L;

    public ConfigErrorException(String errMessage){
        super(errMessage);
    }

    /**
     * The code-only form supplies an empty string as the message.
     */
    public ConfigErrorException(int errCode){
        super(errCode, "");
    }

    public ConfigErrorException(int errCode, String errMessage){
        super(errCode, errMessage);
    }

    public ConfigErrorException(int errCode, String errMessage, Throwable cause){
        super(errCode, errMessage, cause);
    }
}
