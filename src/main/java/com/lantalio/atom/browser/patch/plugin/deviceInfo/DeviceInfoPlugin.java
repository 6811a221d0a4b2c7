/*
 * Answers the script call native.getDeviceInfo. It copies the identifiers held by the GlobalEnv
 * singleton and the application version info into one JSON object, then returns that object
 * through the response.
 */
package com.lantalio.atom.browser.patch.plugin.deviceInfo;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.atomenv.GlobalEnv;
import com.lantalio.core.basectx.application.QApplication;
import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.plugin.PluginAnnotation;

public class DeviceInfoPlugin implements HyPlugin {
	@Override
	public void onCreate() {
		
	}

	@Override
	public void onDestory() {
		
	}

	@PluginAnnotation(name = "native.getDeviceInfo")
	@Override
	public void receiveJsMsg(JSResponse jsResponse,String handlerName) {
		  GlobalEnv env = GlobalEnv.getInstance();
          JSONObject json = new JSONObject();
          // If a put throws, the catch only logs it and the partly filled object is still sent as
          // success, so the caller never receives an error for this call.
          try {
              json.put("uid", env.getUid());
              json.put("uuid", env.getUUID());
              json.put("gid", env.getGid());
              json.put("pid", env.getPid());
              json.put("vid", env.getVid());
              json.put("cid", env.getCid());
              json.put("sid", env.getSid());
              json.put("mac", env.getMac());
              json.put("versioninfo",QApplication.getVersionInfo());
          } catch (JSONException e) {
              e.printStackTrace();
          }
		jsResponse.success(json);
	}
}
