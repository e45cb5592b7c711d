package com.m2.motusdk.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the SDK's native request cipher (a native library that cannot be had). AccountManager
 * encrypts a request with a() and decrypts an answer with b(); here both are plain standard Base64
 * over UTF-8, which the stand-in account server mirrors.
 */
public class M2Native {

    public static String a(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String b(String text) {
        return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
