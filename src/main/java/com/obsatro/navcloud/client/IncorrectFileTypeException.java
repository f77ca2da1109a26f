/*
 * Exception reporting a file rejected for not having the .ov2 extension, naming that file in the
 * message.
 */
package com.obsatro.navcloud.client;

/**
 * Exception related to invalid file type.
 *
 */
public class IncorrectFileTypeException extends FileValidationException {
    
    private static final long serialVersionUID = 1L;
    
    public IncorrectFileTypeException(String name) {
        super("File extension should be .ov2 for file: " + name);
    }
}
