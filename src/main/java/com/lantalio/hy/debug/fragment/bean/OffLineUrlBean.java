/*
 * Holds one URL for the offline URL list.
 */
package com.lantalio.hy.debug.fragment.bean;

/**
 * One URL in the debug list of offline URLs.
 */
public class OffLineUrlBean {
    public String url;
}
