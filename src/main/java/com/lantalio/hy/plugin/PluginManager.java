/*
 * Routes messages from the JS bridge to plugins by handler name. Names are looked up in two
 * tables: a static global one shared by every PluginManager and a per-instance project one. The
 * first message for a name loads the plugin class, calls onCreate and caches the instance under
 * that name. Each call to receiveJsMsg is then posted to the Handler. The destroy methods call
 * onDestory once per class and empty the caches, so later messages create fresh instances.
 */
package com.lantalio.hy.plugin;

import android.os.Handler;
import android.text.TextUtils;

import com.lantalio.hy.util.LogTool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PluginManager {
    /**
     * Created plugins keyed by handler name; the global cache is static and shared by all
     * managers, while the project cache belongs to this instance.
     */
    private static Map<String, HyPlugin> pluginInstanceGlobal = Collections.synchronizedMap(new HashMap<String, HyPlugin>());
    private static Map<String, HandlerNameInfo> globalhandlerNameInfos = Collections.synchronizedMap(new HashMap<String, HandlerNameInfo>());
    private Map<String, HyPlugin> pluginInstanceProject = Collections.synchronizedMap(new HashMap<String, HyPlugin>());
    private Handler handler = null;
    private Map<String, HandlerNameInfo> projecthandlerNameInfos = null;

    public PluginManager() {
        // new Handler() binds to the Looper of the constructing thread, so the manager must be
        // built on a looper thread, and every plugin call later runs there.
        handler = new Handler();
        projecthandlerNameInfos = Collections.synchronizedMap(new HashMap<String, HandlerNameInfo>());
    }

    /**
     * Global names come first; a name registered in both tables appears twice.
     */
    public List<String> getHanderNameInfo() {
        List<String> list = new ArrayList<String>();
        list.addAll(globalhandlerNameInfos.keySet());
        list.addAll(projecthandlerNameInfos.keySet());
        return list;
    }

    /**
     * Parse errors are printed and swallowed, which leaves the table unchanged because putAll is
     * never reached.
     */
    public static void addGlobalPlugin(String className) {
        try {
            Map<String, HandlerNameInfo> handlerNameInfos = PluginInfoUtil.parseMethodAnnotation(className, PluginAuthorityEnum.GLOBAL);
            globalhandlerNameInfos.putAll(handlerNameInfos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void addGlobalPlugins(List<String> classNames) {
        try {
            Map<String, HandlerNameInfo> handlerNameInfos = PluginInfoUtil.parseMethodAnnotation(classNames, PluginAuthorityEnum.GLOBAL);
            globalhandlerNameInfos.putAll(handlerNameInfos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addPlugin(String className) {
        try {
            Map<String, HandlerNameInfo> handlerNameInfos = PluginInfoUtil.parseMethodAnnotation(className, PluginAuthorityEnum.PROJECT);
            projecthandlerNameInfos.putAll(handlerNameInfos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addPlugins(List<String> classNames) {
        try {
            Map<String, HandlerNameInfo> handlerNameInfos = PluginInfoUtil.parseMethodAnnotation(classNames, PluginAuthorityEnum.PROJECT);
            projecthandlerNameInfos.putAll(handlerNameInfos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-parses the class to learn its names and drops them from the project table, even if a name
     * now points to another class. Cached instances remain until projectPluginDestroy.
     */
    public void removePlugin(String className) {
        try {
            Map<String, HandlerNameInfo> handlerNameInfos = PluginInfoUtil.parseMethodAnnotation(className, PluginAuthorityEnum.PROJECT);
            for (Map.Entry<String, HandlerNameInfo> entry : handlerNameInfos.entrySet()) {
                projecthandlerNameInfos.remove(entry.getKey());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null or empty handler name is ignored, and no response is sent.
     */
    public void receiveMessge(final ContextParam param) {
        final String handlerName = param.handlerName;
        if (!TextUtils.isEmpty(handlerName)) {
            // project handlers take precedence over global ones
            HandlerNameInfo handlerNameInfo = projecthandlerNameInfos.get(handlerName);
            if (handlerNameInfo == null) {
                handlerNameInfo = globalhandlerNameInfos.get(handlerName);
            }
            if (handlerNameInfo != null) {
                // The instance lookup checks the project cache, then the global one, no matter
                // which table supplied handlerNameInfo.
                HyPlugin plugin = pluginInstanceProject.get(handlerName);
                if (plugin == null) {
                    plugin = pluginInstanceGlobal.get(handlerName);
                }
                if (plugin == null) {
                    String pluginClassName = handlerNameInfo.getClassName();
                    PluginAuthorityEnum pluginAuthorityEnum = handlerNameInfo.getAuthority();
                    try {
                        Class<?> pluginClass = Class.forName(pluginClassName);
                        // Each handler name gets its own instance, so a class registered under two
                        // names, as SendScheme is, gets created twice. newInstance needs an
                        // accessible no-argument constructor.
                        plugin = (HyPlugin) pluginClass.newInstance();
                        plugin.onCreate();
                        // The cache is chosen by the authority recorded at parse time, so plugins
                        // found through the global table go into the static cache.
                        if (pluginAuthorityEnum == PluginAuthorityEnum.GLOBAL) {
                            pluginInstanceGlobal.put(handlerName, plugin);
                        } else if (pluginAuthorityEnum == PluginAuthorityEnum.PROJECT) {
                            pluginInstanceProject.put(handlerName, plugin);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // When creation fails, the bridge gets an error response and no dispatch
                        // happens.
                        param.bridge.response(param.id, false, -1, "api: " + handlerName + " create error!", null, param.hyView);
                        return;
                    }
                }

                final HyPlugin finalPlugin = plugin;
                // Posting means receiveMessge returns before the plugin handles the message, which
                // then runs on the Handler's thread.
                handler.post(new Runnable() {
                    @Override public void run() {
                        JSResponse jsResponse = new JSResponse(param);
                        finalPlugin.receiveJsMsg(jsResponse, handlerName);
                    }
                });

            } else {
                param.bridge.response(param.id, false, -1, "api: " + handlerName + " not exist!", null, param.hyView);
            }
        }
    }

    /**
     * Destruction is deduplicated by class name, because one class may be cached under several
     * handler names.
     */
    public void projectPluginDestroy() {
        LogTool.i("TEST", "------开始销毁project插件------");
        List<String> list = new ArrayList<String>();
        for (HyPlugin hyPlugin : pluginInstanceProject.values()) {
            if(hyPlugin != null) {
                String className = hyPlugin.getClass().getName();
                if (!list.contains(className)) {
                    LogTool.i("TEST", "plugin=" + hyPlugin);
                    list.add(className);
                    hyPlugin.onDestory();
                }
            }
        }
        list.clear();
        // After clearing, the next message for a still-registered name creates and onCreates a new
        // instance.
        pluginInstanceProject.clear();
        LogTool.i("TEST", "------结束销毁project插件------");
    }

    /**
     * The global cache is static, so this tears down plugins for every PluginManager.
     */
    public void globalPluginDestroy() {
        LogTool.i("TEST", "------开始销毁global插件------");
        List<String> list = new ArrayList<String>();
        for (HyPlugin hyPlugin : pluginInstanceGlobal.values()) {
            String className = hyPlugin.getClass().getName();
            if (!list.contains(className)) {
                if(hyPlugin != null) {
                    LogTool.i("TEST", "plugin=" + hyPlugin);
                    list.add(className);
                    hyPlugin.onDestory();
                }
            }
        }
        list.clear();
        pluginInstanceGlobal.clear();
        LogTool.i("TEST", "------结束销毁global插件------");
    }
}
