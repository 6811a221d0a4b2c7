/*
 * A singleton created eagerly, with no state. Both lookups answer as they would for a url that
 * belongs to no package.
 */
package com.lantalio.hy.res;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps urls to the offline packages (hybrid ids) that hold them. This app installs no offline
 * package, so no url has a hybrid id and no id has urls.
 */
public class HybridManager {
    private static final HybridManager hybridManager = new HybridManager();

    private HybridManager() {
    }

    public static HybridManager getInstance() {
        return hybridManager;
    }

    /**
     * Callers must handle null.
     */
    public String getHybrididByUrl(String url) {
        return null;
    }

    /**
     * A new list on each call, so a caller may change it freely.
     */
    public List<String> getUrlsByHyId(String hybridId) {
        return new ArrayList<String>();
    }
}
