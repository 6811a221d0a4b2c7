/*
 * Groups the state of one hybrid id: the web views showing it, a PluginManager, and a Bridge built
 * on that same PluginManager. Removing a web view drives plugin teardown. Project plugins are
 * destroyed when this project has no views left. Global plugins are destroyed once no project
 * known to ProjectManager has any views.
 */
package com.lantalio.hy;

import com.lantalio.hy.bridge.Bridge;
import com.lantalio.hy.bridge.IBridge;
import com.lantalio.hy.hywebview.HyPRWebView;
import com.lantalio.hy.plugin.PluginManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Project {

    private String hybridId = null;
    private List<HyPRWebView> hyPRWebViewList = null;
    private IBridge bridge = null;
    private PluginManager pluginManager = null;

    public Project(String hybridId) {
        this.hybridId = hybridId;
        hyPRWebViewList = new ArrayList<HyPRWebView>();
        pluginManager = new PluginManager();
        // The bridge and the project share one PluginManager, so plugins added through addPlugin
        // are the ones the bridge uses.
        bridge = new Bridge(pluginManager);
    }

    public String getHybridId() {
        return hybridId;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public IBridge getBridge() {
        return bridge;
    }

    public boolean addHyPRWebView(HyPRWebView hyPRWebView) {
        return hyPRWebViewList.add(hyPRWebView);
    }

    public boolean removeHyPRWebView(HyPRWebView hyPRWebView) {
        // The teardown checks below run even when the view was not in the list.
        boolean removed = hyPRWebViewList.remove(hyPRWebView);
        //所有HywebView上下文都已经退出,销毁工程插件
        if (hyPRWebViewList.size() == 0) {
            destroyProjectPlugins();
        }
        // Scans every project registered in ProjectManager, this one included when it is
        // registered. A Project built directly, outside getProject, is not counted.
        Collection<Project> projectList = ProjectManager.getInstance().getProjectCollection();
        boolean isNeedDestroy = true;
        for (Project project : projectList) {
            if (project.getHyPRWebViewList().size() > 0) {
                //还有工程未退出
                isNeedDestroy = false;
                break;
            }
        }
        //所有工程都已经退出
        if (isNeedDestroy) {
            destroyGlobalPlugins();
        }
        return removed;
    }

    public boolean containsHyPRWebView(HyPRWebView hyPRWebView) {
        return hyPRWebViewList.contains(hyPRWebView);
    }

    public List<HyPRWebView> getHyPRWebViewList() {
        return hyPRWebViewList;
    }

    public void addPlugin(String pluginName) {
        pluginManager.addPlugin(pluginName);
    }

    public void addPlugins(List<String> pluginNameList) {
        pluginManager.addPlugins(pluginNameList);
    }

    //<<<<<<<<<<<<<<<<<<<<<<<<销毁工程插件及全局插件

    private void destroyProjectPlugins() {
        pluginManager.projectPluginDestroy();
    }

    private void destroyGlobalPlugins() {
        pluginManager.globalPluginDestroy();
    }

}
