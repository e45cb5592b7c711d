/*
 * A callback type with one method per bind outcome: success, failure or pending.
 */
package com.m2.motusdk.account;

/**
 * Result of a bind request. onBindPending: the target is bound to another account, and the game
 * decides whether to switch to it.
 */
public interface BindCallback {
    void onSuccess();

    void onFailure();

    void onBindPending();
}
