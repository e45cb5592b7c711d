/*
 * A two-outcome callback used by the account screens for AccountManager requests.
 */
package com.m2.motusdk.account;

/**
 * Result of an account request; onSuccess carries the request's payload, often "".
 */
public interface LoginCallback {
    void onSuccess(String result);

    void onFailure();
}
