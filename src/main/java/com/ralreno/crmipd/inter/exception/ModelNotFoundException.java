/*
 * Subclass of AppException that declares nothing but constructors: one takes a message only, and
 * the others take an integer code plus optionally a message and a cause.
 */
package com.ralreno.crmipd.inter.exception;

public class ModelNotFoundException extends AppException {

    private static final long serialVersionUID = -6605391459135878714L;

    public ModelNotFoundException(String errMessage){
        super(errMessage);
    }

    /**
     * The code alone is paired with an empty message.
     */
    public ModelNotFoundException(int errCode){
        super(errCode, "");
    }

    public ModelNotFoundException(int errCode, String errMessage){
        super(errCode, errMessage);
    }

    public ModelNotFoundException(int errCode, String errMessage, Throwable cause){
        super(errCode, errMessage, cause);
    }
}
