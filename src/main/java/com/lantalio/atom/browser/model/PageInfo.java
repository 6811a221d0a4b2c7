/*
 * Holds the plain data for one page, shared by reference between a page's view and its activity's
 * page list.
 */
package com.lantalio.atom.browser.model;

/**
 * One page of the web container: the params it was opened with (JSON text), its url, the hybrid
 * id taken from that url, and its name.
 */
public class PageInfo {

    /**
     * Also written as "params" on this page: the JSON text the page was opened with.
     */
    public String params;

    public String url;

    public String hybridId;

    public String name;
}
