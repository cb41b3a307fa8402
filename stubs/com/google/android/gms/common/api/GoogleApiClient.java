package com.google.android.gms.common.api;

import android.content.Context;

/**
 * Stand-in for play-services-base's GoogleApiClient, whose served client needs Google Play services
 * on the device. The stand-in APIs it is built with (Auth) work without a connection, so connect
 * and disconnect have nothing to bind and are accepted as they are.
 */
public class GoogleApiClient {
    private GoogleApiClient() {
    }

    public void connect() {
    }

    public void disconnect() {
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
