package com.obsatro.navcloud.common;

/**
 * Interface defining a logger for logging normal and exception information.
 */
public interface Logger {
    /**
     * Print a message when debug is enabled.
     * @param msg The message to print with the log.
     */
    void debug(String msg);

    /**
     * Print a message and exception when debug is enabled.
     * @param msg The message to print with the log.
     * @param e The exception to print with the log.
     */
    void debug(String msg, Exception e);

    /**
     * Print a message.
     * @param msg The message to print with the log.
     */
    void info(String msg);

    /**
     * Return if debug is enabled.
     * @return true if debug is enabled
     */
    boolean isDebugEnabled();

    /**
     * Print a message and exception.
     * @param msg The message to print with the log.
     * @param e The exception to print with the log.
     */
    void warn(String msg, Exception e);
}
