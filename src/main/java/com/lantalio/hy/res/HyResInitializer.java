/*
 * A lazily created singleton that holds a server url and a CommonParam. The host sets both before
 * it calls sendUpdateRequest. The setters only store their values.
 */
package com.lantalio.hy.res;

import android.content.Context;

import com.lantalio.hy.res.model.CommonParam;

/**
 * Entry to the offline-package update: the host sets the package server and its common parameters
 * and asks for an update. This app keeps that path off (Config.isNeedResourceIntercept is false),
 * and no package server exists for it, so the request sends nothing.
 */
public class HyResInitializer {
    private static HyResInitializer instance;

    private String serverUrl;
    private CommonParam cParam;

    private HyResInitializer() {
    }

    /**
     * The first call creates the one instance and every later call returns that same one.
     */
    public static HyResInitializer getInstance(Context context) {
        if (instance == null) {
            instance = new HyResInitializer();
        }
        return instance;
    }

    /**
     * Stored on the singleton, so a later call replaces the value for every user.
     */
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setCParam(CommonParam cParam) {
        this.cParam = cParam;
    }

    public void sendUpdateRequest() {
    }
}
