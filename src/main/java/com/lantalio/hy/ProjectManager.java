/*
 * Singleton registry that maps each hybrid id to its Project, creating projects lazily. It also
 * keeps one-shot JS callbacks keyed by id and a resource-intercept flag. Scheme, release mode and
 * user agent are read from GlobalEnv.
 */
package com.lantalio.hy;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.atomenv.GlobalEnv;
import com.lantalio.core.basectx.application.QApplication;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.plugin.PluginManager;
import com.lantalio.hy.util.HyWebSynCookieUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProjectManager {

    private static final ProjectManager projectManager = new ProjectManager();

    /**
     * Remembers the last non-empty id passed to getProject. It starts as DEFAULT_HYBRID_ID.
     */
    private String hybridId = DEFAULT_HYBRID_ID;
    private Map<String, Project> projectMap = null;
    private Map<String, JSResponse> jsResponseMap = null;
    private boolean isResourceIntercept = false;

    private ProjectManager() {
        projectMap = new HashMap<String, Project>();
        jsResponseMap = new HashMap<String, JSResponse>();
    }

    public static ProjectManager getInstance() {
        return projectManager;
    }

    public Project getProject(String hybridId) {
        // A null or empty id reuses the remembered one. After getProject("a"), a call to
        // getProject(null) returns project "a", not the default.
        if (!TextUtils.isEmpty(hybridId)) {
            this.hybridId = hybridId;
        }
        if (projectMap.containsKey(this.hybridId)) {
            return projectMap.get(this.hybridId);
        } else {
            Project project = new Project(this.hybridId);
            projectMap.put(this.hybridId, project);
            return project;
        }
    }

    public Collection<Project> getProjectCollection() {
        return projectMap.values();
    }

    public Context getContext() {
        return QApplication.getContext();
    }

    public boolean isRelease() {
        return GlobalEnv.getInstance().isRelease();
    }

    public String getScheme() {
        return GlobalEnv.getInstance().getScheme();
    }

    public String getUserAgent() {
        // Gives a leading space, then scheme, "/" and vid, shaped to be appended to an existing
        // user agent string.
        return " " + GlobalEnv.getInstance().getScheme() + "/" + GlobalEnv.getInstance().getVid();
    }

    public void addGlobalPlugins(List<String> pluginNames) {
        PluginManager.addGlobalPlugins(pluginNames);
    }

    public void setJsResponse(String id, JSResponse jsResponse) {
        // A second registration with the same id replaces the earlier callback.
        jsResponseMap.put(id, jsResponse);
    }

    public void setJsResponseResultSucess(String id, JSONObject data) {
        // Removing before calling makes each callback fire at most once. Unknown or already-used
        // ids are ignored.
        JSResponse jsResponse = jsResponseMap.remove(id);
        if (jsResponse != null) {
            jsResponse.success(data);
        }
    }

    public void setJsResponseResultError(String id, int errcode, String errmsg, JSONObject data) {
        JSResponse jsResponse = jsResponseMap.remove(id);
        if (jsResponse != null) {
            jsResponse.error(errcode, errmsg, data);
        }
    }

    public void setSyncCookieCallback(HyWebSynCookieUtil.ISyncCookie cookieUtil) {
        HyWebSynCookieUtil.setSyncCookieCallback(cookieUtil);
    }
    
    /**
     * Only stores the flag, which starts as false. Callers read it back through
     * isResourceIntercept.
     */
    public void isNeedResourceIntercept(boolean isNeedResourceIntercept) {
        this.isResourceIntercept = isNeedResourceIntercept;
    }
    
    public boolean isResourceIntercept() {
        return isResourceIntercept;
    }

    public static final String DEFAULT_HYBRID_ID = "HybridId";

}
