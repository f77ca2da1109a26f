/*
 * Exception reporting a file whose byte length is outside the accepted range, formatting its name,
 * the maximum and the actual length into the message.
 */
package com.obsatro.navcloud.client;

/**
 * Exception related to invalid file size.
 *
 */
public class IncorrectFileSizeException extends FileValidationException {
    
    private static final long serialVersionUID = 1L;
    
    public IncorrectFileSizeException(String fileName, long maxLength, long actualLength) {
        super(String.format("File size of %s should be from 1 to %d bytes, but actual length is %d bytes",
                     fileName,
                     maxLength,
                     actualLength));
    }
    
}
