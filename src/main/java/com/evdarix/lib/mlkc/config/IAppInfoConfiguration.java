package com.evdarix.lib.mlkc.config;

/**
 * What the app tells its libraries about its build.
 */
public interface IAppInfoConfiguration {
    /** A debug build: the API clients log their requests and responses. */
    boolean isDebug();
}
