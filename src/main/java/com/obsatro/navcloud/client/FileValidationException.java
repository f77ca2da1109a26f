package com.obsatro.navcloud.client;

/**
 * Base exception related to file validation.
 *
 */
public class FileValidationException extends NavCloudException {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Base for file checks. Subclasses build the message from file details.
     */
    public FileValidationException(String message) {
        super(message);
    }
    
}
