/*
 * Reads launch parameters from a scheme Uri. parser stores the Uri and its url value. It then
 * either hands a url whose host is outside the allowed domain to another activity, or adds the
 * Uri's plugin list to the project for the url's hybrid id. The getters read the stored Uri, so
 * they return empty strings until parser has run.
 */
package com.lantalio.atom.browser.project;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.Project;
import com.lantalio.hy.ProjectManager;
import com.lantalio.hy.util.URLHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 解析Scheme信息
 */
public class ParseScheme {

    private Activity act;
    private Uri uri = null;
    private String url = "";

    public ParseScheme(Activity act) {
        this.act = act;
    }

    /**
     * Returns 0 only when the url is present and passes checkUrl. An empty url or an outside host
     * gives -1.
     */
    public int parser(Uri uri) {
        this.uri = uri;
        url = getQueryParameter("url");
        if (!TextUtils.isEmpty(url)) {
            if (!checkUrl(url)){
                try {
                    // The outside url is parsed as an intent and given the browsable category. Its
                    // explicit component, selector and URI grant flags are cleared before it is
                    // started, and any failure is only logged.
                    Intent intentjump = Intent.parseUri(url, 0);
                    intentjump.addCategory(Intent.CATEGORY_BROWSABLE);
                    intentjump.setComponent(null);
                    intentjump.setSelector(null);
                    intentjump.setFlags(intentjump.getFlags()
                            & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                    act.startActivity(intentjump);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return -1;
            }
            String hybridId= URLHelper.getHybridId(url);
            Project project=ProjectManager.getInstance().getProject(hybridId);
            project.addPlugins(getPlugins());
            return 0;
        }
        return -1;
    }

    private boolean checkUrl(String url){
        Uri checkUri=Uri.parse(url);
        String host = checkUri.getHost();
        // Accepts the exact domain or any subdomain of it; a host that merely ends with the domain
        // name, without the dot, does not match.
        return host != null && (host.equals("vallalia.com") || host.endsWith(".vallalia.com"));
    }

    public String getNavigation() {
        return getQueryParameter("navigation");
    }

    public String getType() {
        return getQueryParameter("type");
    }

    public String getUrl() {
        return url;
    }

    public String getWebViewName() {
        return getQueryParameter("name");
    }

    public List<String> getPlugins(){
        String plugins=getQueryParameter("plugins");
        JSONArray array=str2JSONArray(plugins);
        return jsonArray2List(array);
    }

    private String getQueryParameter(String key) {
        // Before parser runs this returns "". Afterwards, a missing key yields null from
        // Uri.getQueryParameter.
        return uri == null ? "" : uri.getQueryParameter(key);
    }

    private JSONObject str2JSONObject(String jsonStr) {
        JSONObject jsonObject = null;
        try {
            jsonObject = (JSONObject) JSONObject.parse(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    private JSONArray str2JSONArray(String str){
        JSONArray array=null;
        try {
            array= com.alibaba.fastjson.JSONArray.parseArray(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return array;
    }

    private List<String> jsonArray2List(JSONArray array){
        List<String> list=new ArrayList<>();
        // A null array, from a missing or unparsable plugins value, gives an empty list rather
        // than null.
        if(array!=null){
            for(int i=0,len=array.size();i<len;i++){
                list.add(array.getString(i));
            }
        }
        return list;
    }

}
