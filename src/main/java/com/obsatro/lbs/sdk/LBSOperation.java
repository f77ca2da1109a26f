package com.obsatro.lbs.sdk;

/**
 * A request to an online LBS service: its URL, the parsing of the answer and the call of its listener.
 */
public abstract class LBSOperation {

    protected final int type;
    protected final Object payload;
    /** the parsed answer */
    protected Object data;

    public LBSOperation(final int type, final Object payload) {
        this.type = type;
        this.payload = payload;
    }

    public abstract void parseData(String dataString);

    public abstract void callListener(Object payload);

    public abstract String getTemplateUrl(String requestVersion);
}
