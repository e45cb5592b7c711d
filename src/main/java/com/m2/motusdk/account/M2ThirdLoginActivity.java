package com.m2.motusdk.account;

/**
 * Login screen used when account and phone login are both off: M2LoginActivity then shows no
 * form, only the agreement checkbox and the guest and third-party buttons.
 */
public class M2ThirdLoginActivity extends M2LoginActivity {
}
