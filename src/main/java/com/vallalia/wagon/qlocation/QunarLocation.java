/*
 * Runs Baidu location requests for one caller at a time through a lazily created singleton. init
 * must be called first, because startLocation, stopLocation and updateLocation all post to or
 * cancel on the handler it installs. startLocation moves client setup onto that handler's thread
 * and arms a timeout. The listener then stores an acceptable reading, cancels the timeout and
 * sends Location_GPS_SUCCESS; if the timeout fires first, it sends MSG_TIME_OUT. Position stops
 * the client when either message arrives.
 */
package com.vallalia.wagon.qlocation;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.lantalio.hy.util.GenerateRequestCode;
import com.lantalio.hy.util.LogTool;

import java.util.ArrayList;

/**
 * Process-wide wrapper around the Baidu LocationClient. Each init call swaps in the caller's
 * application context and handler.
 */
public class QunarLocation {

    /**
     * Message codes for the caller's handler, taken from GenerateRequestCode when the class loads;
     * Position compares msg.what against them.
     */
    public static final int Location_GPS_SUCCESS = GenerateRequestCode.getRequestCode();
    public static final int MSG_TIME_OUT=GenerateRequestCode.getRequestCode();
    private static QunarLocation mLocation = null;
    private Context mContext = null;
    private Handler mHandler = null;
    private LocationManager locationManager = null;
    private BDLocation location = null;
    private final String TAG="QunarLocation";
    private LocationClient locationClient=null;    //声明LocationClient类
    private BDLocationListener locationListener=null;
    private TimeOutRunnable mRunnable;
    private boolean  enableHighAccuracy;
    private long timeout;

    private ArrayList<QunarLocationHandler> mResponders;

    private QunarLocation() {
    }

    /**
     * Created on the first call and returned to every later caller.
     */
    public static QunarLocation getInstance() {
        if (mLocation == null) {
            mLocation = new QunarLocation();
        }
        return mLocation;
    }

    public void init(Context context, Handler handle) {
        // The previous caller's timer is posted on its own handler, so it is dropped before the swap.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        this.mContext = context.getApplicationContext();
        this.mHandler = handle;
        // Each init replaces the responder list, so responders queued through updateLocation
        // before the call are no longer notified.
        mResponders = new ArrayList<QunarLocationHandler>();
         locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }



    public BDLocation getLocation() {
        return location;
    }



    public void stopLocation()
    {
        if(locationClient!=null) {
            locationClient.unRegisterLocationListener(locationListener);
            //停止定位服务
            locationClient.stop();
            locationClient=null;
        }
        mHandler.removeCallbacks(mRunnable);

    }

    /**
     * These fields are read when the posted setup runs, not when startLocation is called, so
     * values set before that moment still take effect.
     */
    public void setLocationParameters(boolean enableHighAccuracy,long timeout)
    {
        this.enableHighAccuracy=enableHighAccuracy;
        this.timeout=timeout;
    }


    public void startLocation() {
        // 使用任务队列
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The mode follows enableHighAccuracy, with bd09ll coordinates, address lookup and
                // a 30-second scan span. A running client therefore keeps reporting, and each
                // report sends another success message until stopLocation is called.
                LocationClientOption option = new LocationClientOption();
                // 设置定位模式
                LogTool.i("TEST","enableHighAccuracy:"+enableHighAccuracy);
                if(enableHighAccuracy) {
                    option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
                }else
                {
                    option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
                }

                // 设置返回的定位结果坐标系
                option.setCoorType("bd09ll");
                // 设置发起定位请求的间隔时间
                option.setScanSpan(30 * 1000);
                // 设置是否返回地址信息
                option.setIsNeedAddress(true);

                // A client still running for an earlier request is stopped before it is replaced.
                stopLocation();
                locationClient=new LocationClient(mContext);
                locationClient.setLocOption(option);
                //注册监听函数
                locationListener=new MyBDLocationListener();
                locationClient.registerLocationListener(locationListener);
                locationClient.start();

                // With a timeout of zero or less no timer is armed, and only a location report
                // ends the run.
                if (mHandler != null && timeout > 0) {
                    mRunnable = new TimeOutRunnable();
                    mHandler.postDelayed(mRunnable, timeout);
                }
            }
        });
    }

    private class TimeOutRunnable implements Runnable {
        @Override
        public void run() {
            // Goes through the caller's handler, so the timeout arrives as an ordinary message
            // beside the success message.
            mHandler.sendEmptyMessage(MSG_TIME_OUT);
        }
    }

    /**
     * The responder is queued, and a fresh reading requested, only if a client is running when the
     * posted task executes; otherwise it is dropped without any callback.
     */
    public void updateLocation(QunarLocationHandler responder) {
        final QunarLocationHandler tempResponder = responder;
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (locationClient != null) {
                    mResponders.add(tempResponder);
                    // 主动请求更新一次定位信息
                    locationClient.requestLocation();
                }
            }
        });
    }


    class MyBDLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            // 只接受经纬度都大于阈值的定位结果
            if(bdLocation.getLatitude()>locationError&&bdLocation.getLongitude()>locationError)
            {
                QunarLocation.this.location = bdLocation;
            }

            // remove runnable
            mHandler.removeCallbacks(mRunnable);
            mHandler.sendEmptyMessage(Location_GPS_SUCCESS);

            for (QunarLocationHandler handler : mResponders) {
                handler.onLocationUpdated(bdLocation);
            }
            // Responders are one-shot: the list is emptied after each report.
            mResponders.clear();
        }

        @Override
        public void onReceivePoi(BDLocation location) {

        }
    }

    private double locationError=5.1;

}
