package com.evdarix.networking;

import com.evdarix.networking.v4.configuration.IApiV4Configuration;

/**
 * The API settings: the V4 ones, the V5 client and databases, the redirect uris of the OAuth2
 * flows, and the base urls the clients are built on.
 */
public interface IApiConfiguration extends IApiV4Configuration {
    String getClientId();

    String getClientSecret();

    String getDeviceDatabaseMid();

    /** Base of the SSO redirects; "/login" and "/logout" are appended to it. */
    String v5AuthRedirectUri();

    /** Redirect uri of the login/password flow. */
    String v5LoginRedirectUri();

    /** Base url of the V4 JSON-RPC services, ending with "/". */
    String getV4BaseUrl();

    /** Base url of the V5 REST api (users, rights, feeds), ending with "/". */
    String getV5BaseUrl();

    /** Base url of the V5 auth server, ending with "/". */
    String getV5AuthBaseUrl();

    /** Base url of the issue archives, ending with "/": "<ticket>/download.complete" is appended. */
    String getContentBaseUrl();

    /** Base url of the static files (covers under "thumbnail/"), ending with "/"; null keeps the models' hosts. */
    default String getStaticBaseUrl() {
        return null;
    }
}
