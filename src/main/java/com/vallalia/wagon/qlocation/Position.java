/*
 * Answers the JavaScript call geolocation.getCurrentPosition with one position reading.
 * receiveJsMsg reads options from the request. startLocation then either replies at once with the
 * QunarLocation singleton's last fix, when the previous success is recent enough, or starts a
 * Baidu run. That run ends on locationHandler with a success or timeout message, which is answered
 * through the saved jsResponse and stops the run. The time of each success is kept in the
 * hy_location_info preferences so later calls can reuse it.
 */
package com.vallalia.wagon.qlocation;

import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.baidu.location.BDLocation;
import com.lantalio.hy.plugin.ContextParam;
import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.plugin.PluginAnnotation;
import com.lantalio.hy.util.LogTool;
import com.lantalio.hy.util.SPUtil;

public class Position implements HyPlugin {

    private QunarLocation qunarLocation = null;
    private JSResponse jsResponse=null;
    private SPUtil spUtil=null;
    /**
     * Bound to the looper of the thread that constructs the plugin; QunarLocation.init hands it to
     * the singleton, so this plugin's success and timeout messages arrive here.
     */
    Handler locationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogTool.i("TEST","msg:"+msg.what);
            if (msg.what == QunarLocation.Location_GPS_SUCCESS) {
                BDLocation location = qunarLocation.getLocation();
                // The time is stored even when getLocation is null, because the listener sends
                // this message whether or not it accepted the reading.
                spUtil.putLong("location_time",System.currentTimeMillis());
                 JSONObject jsonObject= createPositionJsonData(location);
                 jsResponse.success(jsonObject);
                qunarLocation.stopLocation();
                if (location != null) {
                    LogTool.i("TEST","经度："+location.getLatitude()+"; 纬度："+location.getLongitude());
                }
            } else if(msg.what==QunarLocation.MSG_TIME_OUT)
            {
                // A timeout replies with error code 1 and the same JSON shape, with every
                // coordinate empty.
                JSONObject jsonObject= createPositionJsonData(null);
                jsResponse.error(1,"location timeout",jsonObject);
                qunarLocation.stopLocation();
            }
            super.handleMessage(msg);
        }
    };

    private void startLocation(JSONObject jsonObject,JSResponse jsResponse)
    {
        if(jsonObject!=null)
        {
            boolean enableHighAccuracy=false;
            if(jsonObject.containsKey("enableHighAccuracy"))
            {
                // When an options object is present, enableHighAccuracy defaults to false; with no
                // object it is true. timeout and maximumAge default to 5000 and 3000 ms in both
                // cases.
                enableHighAccuracy=jsonObject.getBoolean("enableHighAccuracy");
            }
            long timeOut=5000;
            if(jsonObject.containsKey("timeout"))
            {
                timeOut=jsonObject.getLong("timeout");
            }
            long maximumage=3000;
            if(jsonObject.containsKey("maximumAge"))
            {
                maximumage=jsonObject.getLong("maximumAge");
            }
            startLocation(enableHighAccuracy,timeOut,maximumage,jsResponse);
        }else
        {
            startLocation(true,5000,3000,jsResponse);
        }
    }

    private void startLocation(boolean enableHighAccuracy,long timeoutLong,long maximumAge,JSResponse jsResponse)
    {
        qunarLocation = QunarLocation.getInstance();
        qunarLocation.setLocationParameters(enableHighAccuracy,timeoutLong);
        // The singleton takes this view's context and this plugin's handler, replacing whatever an
        // earlier caller had set.
        qunarLocation.init(jsResponse.getContextParam().hyView.getContext(),locationHandler);

        //get cache
        long locationTime= spUtil.getLong("location_time");
        long currentTime=System.currentTimeMillis();
        // A stored success no older than maximumAge is reused. For example, saved at 10,000 ms,
        // now 12,000 ms, with maximumAge 3000: the age is 2000, so the reply is immediate. A
        // stored time of zero or less always starts a new run.
        if ((locationTime>0)&&((currentTime-locationTime)<=maximumAge))
        {
            // The cached reply sends the singleton's last accepted fix; when that is null, the
            // empty-coords shape goes out, and no handler message is involved.
            BDLocation location = qunarLocation.getLocation();
            JSONObject jsonObject=createPositionJsonData(location);
            jsResponse.success(jsonObject);
        }else
        {
            qunarLocation.startLocation();
        }
    }


    private  JSONObject createPositionJsonData(BDLocation location)
    {
        JSONObject PositionJson=null;
       try {
           PositionJson=new JSONObject();
           // Every result carries type "baidu" and the same keys. accuracy is always "-", and a
           // null location gives empty strings for the other fields.
           PositionJson.put("type","baidu");
           if(location!=null) {
               // add timestap
               PositionJson.put(PositionEnum.TIMESTAPS.getName(), location.getTime());
               JSONObject coordsJson = new JSONObject();
               coordsJson.put(PositionEnum.LATITUDE.getName(), location.getLatitude());
               coordsJson.put(PositionEnum.LONGITUDE.getName(), location.getLongitude());
               coordsJson.put(PositionEnum.ALTITUDE.getName(), location.getAltitude());
               coordsJson.put(PositionEnum.ACCURACY.getName(), "-");
               coordsJson.put(PositionEnum.SPEED.getName(), location.getSpeed());
               PositionJson.put("coords", coordsJson);
               LogTool.i("TEST","Location json:"+coordsJson.toString());
           }else {
               // add timestap
               PositionJson.put(PositionEnum.TIMESTAPS.getName(), "");
               JSONObject coordsJson = new JSONObject();
               coordsJson.put(PositionEnum.LATITUDE.getName(), "");
               coordsJson.put(PositionEnum.LONGITUDE.getName(), "");
               coordsJson.put(PositionEnum.ALTITUDE.getName(), "");
               coordsJson.put(PositionEnum.ACCURACY.getName(), "-");
               coordsJson.put(PositionEnum.SPEED.getName(), "");
               PositionJson.put("coords", coordsJson);
           }
        } catch (JSONException e) {
            e.printStackTrace();
            // After a JSONException the method returns null, and callers pass that null straight
            // to the JSResponse.
            PositionJson=null;
        }
        return PositionJson;
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestory() {

    }

    @Override
    @PluginAnnotation(name = "geolocation.getCurrentPosition")
    public void receiveJsMsg(JSResponse jsResponse, String jsHandler) {
        // The preferences store is rebuilt on every call from the calling view's context.
        spUtil=new SPUtil(jsResponse.getContextParam().hyView.getContext(),"hy_location_info");
        ContextParam contextParam = jsResponse.getContextParam();
        if (contextParam != null) {
            startLocation(contextParam.data,jsResponse);
            this.jsResponse=jsResponse;
        }
    }



}
