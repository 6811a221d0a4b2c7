/*
 * Plain holder that ties a handler name to the plugin class serving it, the annotated method's
 * name and its global or project scope; PluginInfoUtil fills it and PluginManager reads it.
 */
package com.lantalio.hy.plugin;

public class HandlerNameInfo {
    private String className = null;
    private String function = null;
    private PluginAuthorityEnum authority = null;

    public void setClassName(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public String getFunction() {
        return function;
    }

    public void setAuthority(PluginAuthorityEnum authority) {
        this.authority = authority;
    }

    public PluginAuthorityEnum getAuthority() {
        return authority;
    }
}
