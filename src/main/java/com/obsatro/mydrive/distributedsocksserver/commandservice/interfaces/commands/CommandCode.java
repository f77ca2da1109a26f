/*
 * Defines the one-byte codes of the seven command types, gives each a readable name for logging,
 * and checks whether a received code is one of them.
 */
package com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands;

/**
 * A generic representation of the different commands, implementation of this :).
 *
 */
public class CommandCode {
    public static final byte CONNECT = 0x01;
    public static final byte KEEPALIVE = 0x00;
    public static final byte CONNECTREPLY = 0x02;
    public static final byte DATA = 0x03;
    public static final byte DATAWRITTEN = 0x04;
    public static final byte CLOSE = 0x05;
    public static final byte INFORMATION = 0x06;

    /**
     * Unknown codes do not fail here; for example code 9 yields "unknown command '9'".
     */
    public static String toString(byte code) {
        String retString = null;
        switch (code) {
            case CONNECT:
                retString = "Connect";
                break;
            case KEEPALIVE:
                retString = "KEEPALIVE";
                break;
            case CONNECTREPLY:
                retString = "ConnectReply";
                break;
            case CLOSE:
                retString = "CLOSE";
                break;
            case DATA:
                retString = "DATA";
                break;
            case DATAWRITTEN:
                retString = "DATAWRITTEN";
                break;
            case INFORMATION:
                retString = "INFORMATION";
                break;
            default:
                retString = "unknown command '" + code + "'";
        }
        return retString;
    }


    public static boolean isValid(byte command) {
        // The codes form the unbroken range 0 to 6, so this test accepts exactly the seven
        // constants above and rejects every other value, negatives included.
        return command >= 0x00 && command < 0x07;
    }

}
