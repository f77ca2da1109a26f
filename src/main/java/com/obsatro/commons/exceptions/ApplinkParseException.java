package com.obsatro.commons.exceptions;

import java.io.IOException;

/**
 * This exception should be used when a bytebuffer containing an application link fails during parsing.
 *
 */
public class ApplinkParseException extends IOException {

    /**
     * Constructor from superclass.
     *
     * @param detailMessage the detailed message
     */
    public ApplinkParseException(final String detailMessage) {
        // Extending IOException lets callers that already catch stream errors also catch parse
        // failures.
        super(detailMessage);
    }
}
