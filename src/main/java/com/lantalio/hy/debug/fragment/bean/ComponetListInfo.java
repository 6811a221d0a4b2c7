/*
 * Holds one component package for the debug list, with getters and setters. onLine defaults to
 * false and filePath stays null until a downloaded package is found, so a new instance describes a
 * built-in package.
 */
package com.lantalio.hy.debug.fragment.bean;

/**
 * One component package of the app's version info. onLine and filePath are set when a downloaded
 * online package of it is found.
 */
public class ComponetListInfo {
    private String packageName;
    private String version;
    /**
     * ComponentListAdapter picks the row label from this flag.
     */
    private boolean onLine;
    /**
     * Path of the downloaded package file. It is null for a built-in package.
     */
    private String filePath;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isOnLine() {
        return onLine;
    }

    public void setOnLine(boolean onLine) {
        this.onLine = onLine;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
