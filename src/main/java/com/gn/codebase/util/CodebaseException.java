/*
 * Checked exception for the codebase's own errors, with or without a detail message.
 */
package com.gn.codebase.util;

public final class CodebaseException extends Exception {

    public CodebaseException(final String detailMessage) {
        super(detailMessage);
    }

    public CodebaseException() {
        super();
    }
}
