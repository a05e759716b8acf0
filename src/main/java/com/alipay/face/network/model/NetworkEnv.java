/*
 * Holds the gateway address, given once at construction.
 */
package com.alipay.face.network.model;

/**
 * Where the verification gateway is, e.g. "http://127.0.0.1:8080/gateway".
 */
public class NetworkEnv {
    public String url;

    public NetworkEnv(String url) {
        this.url = url;
    }
}
