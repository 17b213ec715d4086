package com.evdarix.lib.mlkc.context;

/**
 * What a content request came with: the page the reader should open on (-1 when none).
 */
public class RequestContext {

    public int readerTargetPage = -1;

    public static RequestContext none() {
        return new RequestContext();
    }
}
