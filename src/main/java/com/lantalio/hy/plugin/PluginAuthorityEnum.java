/*
 * Two scopes for plugin instances; PROJECT ones end with their project.
 */
package com.lantalio.hy.plugin;

/**
 * Where a plugin instance is kept: shared by every project, or owned by one project.
 */
public enum PluginAuthorityEnum {
    GLOBAL,
    PROJECT
}
