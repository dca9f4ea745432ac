package com.tonyodev.fetch2okhttp;

import java.net.CookieManager;

import okhttp3.CookieJar;
import okhttp3.JavaNetCookieJar;

/** Stand-in for fetch2's OkHttp helpers (stubs/, see README). */
public class OkHttpUtils {

    public static CookieJar getDefaultCookieJar() {
        return new JavaNetCookieJar(new CookieManager());
    }
}
