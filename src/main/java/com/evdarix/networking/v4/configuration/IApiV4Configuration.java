package com.evdarix.networking.v4.configuration;

/**
 * What every V4 JSON-RPC request is authenticated with.
 */
public interface IApiV4Configuration {
    String getKioskPointOfSaleMid();

    String getMemberDatabaseMid();

    String getKioskBasicAuth();

    String getKioskBusinessMid();
}
