/*
 * Overrides three ContextWrapper getters, so code given this context reads resources, assets and
 * classes from the objects passed in. Services, files and everything else still come from the base
 * context. The three fields are set once in the constructor and never change. A null passed for
 * one makes its getter return null; it does not fall back to the base.
 */
package com.lantalio.hy.hywebview.xwalk;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

/**
 * A context that answers with the Crosswalk apk's resources, assets and class loader, and with the
 * wrapped context for everything else.
 */
public class AssetContextWrapper extends ContextWrapper {
    private Resources resources;
    private AssetManager assetManager;
    private ClassLoader classLoader;

    public AssetContextWrapper(Context base, Resources resources, AssetManager assetManager, ClassLoader classLoader) {
        super(base);
        this.resources = resources;
        this.assetManager = assetManager;
        this.classLoader = classLoader;
    }

    @Override
    public Resources getResources() {
        return resources;
    }

    @Override
    public AssetManager getAssets() {
        return assetManager;
    }

    @Override
    public ClassLoader getClassLoader() {
        return classLoader;
    }
}
