/*
 * Holds one process-wide set of environment values (release flag, scheme, several ids, mac) behind
 * an eagerly created singleton. Until init is called, the getters return the defaults built into
 * HyConfig. init swaps in a caller's HyConfig, and each getter reads the field of whichever config
 * object is current.
 */
package com.lantalio.atomenv;

public class GlobalEnv {

    private HyConfig hyConfig = new HyConfig();

    private static final GlobalEnv globalEnv = new GlobalEnv();

    private GlobalEnv() {
    }

    public static GlobalEnv getInstance(){
        return globalEnv;
    }

    /**
     * Keeps the caller's object by reference, so later edits to its public fields show through the
     * getters. Passing null makes every getter throw NullPointerException.
     */
    public void init(HyConfig hyConfig) {
        this.hyConfig = hyConfig;
    }

    public boolean isRelease(){
        return hyConfig.isRelease;
    }

    public String getScheme(){
        return hyConfig.scheme;
    }

    public String getVid() {
        return hyConfig.vid;
    }

    public String getUid() {
        return hyConfig.uid;
    }

    public String getPid() {
        return hyConfig.pid;
    }

    public String getUUID() {
        return hyConfig.uuid;
    }

    public String getGid() {
        return hyConfig.gid;
    }

    public String getCid() {
        return hyConfig.cid;
    }

    public String getSid() {
        return hyConfig.sid;
    }

    public String getMac(){
        return hyConfig.mac;
    }

    /**
     * Mutable holder whose field initialisers are the values used before init.
     */
    public static class HyConfig{
        public boolean isRelease = true;
        public String scheme = "qunaraphone";
        public String vid = "60001234";
        public String uid = "";
        public String uuid = "";
        public String gid = "";
        public String cid = "C9999";
        public String sid = "";
        public String pid = "11111";
        public String mac = "02:00:00:00:00:00";
    }
}
