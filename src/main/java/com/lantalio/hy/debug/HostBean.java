/*
 * Holds one host-to-IP pair shown on the debug screen.
 */
package com.lantalio.hy.debug;

/**
 * One host name and the IP it resolves to on the debug screen.
 */
public class HostBean {
    public String host;
    public String ip;
}
