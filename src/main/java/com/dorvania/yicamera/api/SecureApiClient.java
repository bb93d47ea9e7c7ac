/*
 * Adds only a constructor that stores the key and secret in BaseApiClient.
 */
package com.dorvania.yicamera.api;

public class SecureApiClient extends BaseApiClient {

    public SecureApiClient(String APIKey, String APISecret) {
        super(APIKey, APISecret);
    }
}
