package com.lorlevik.infrastructure;

/**
 * This exception should be thrown when a property has not been set on a thing
 * that is required, or is set to a value that is not acceptable.
 */
public class MisconfiguredThingException extends Exception {

    /**
     * Fixed serial version, so serialized instances stay compatible while the class is unchanged.
     */
    static final long serialVersionUID = 1L ;

    /**
     * @param message description of the misconfiguration
     */
    public MisconfiguredThingException(String message) {
        super(message);
    }

}
