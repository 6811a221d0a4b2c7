/*
 * Callback for one location report queued through QunarLocation.updateLocation.
 */
package com.vallalia.wagon.qlocation;

import com.baidu.location.BDLocation;

public interface QunarLocationHandler {
    void onLocationUpdated(BDLocation bdLocation);
}
