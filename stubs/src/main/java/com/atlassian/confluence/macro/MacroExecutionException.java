// Stand-in for Confluence's macro failure: only what this plug-in uses.
package com.atlassian.confluence.macro;

public class MacroExecutionException extends Exception {
    public MacroExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
