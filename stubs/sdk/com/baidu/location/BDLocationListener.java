/*
 * Stand-in for com.baidu.location.BDLocationListener of the Baidu location SDK, which no registry
 * here serves.
 */
package com.baidu.location;

/**
 * Receives the results of a LocationClient on the main thread. This stand-in finds no points of
 * interest, so onReceivePoi is never called.
 */
public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);

    void onReceivePoi(BDLocation location);
}
