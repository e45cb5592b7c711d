/*
 * Callback that carries one string result back to the caller.
 */
package com.m2.motusdk.api;

/**
 * Single-result callback used across the SDK; the result is a JSON string or "".
 */
public interface M2CommonCallback {
    void onResult(String result);
}
