/*
 * Holds a debug URL in a static field backed by the LAXIN_DEBUG shared preferences, and serves as
 * the single list adapter that shows the WebView cookies stored for that URL. loadConfig must run
 * first: it reads the saved URL and keeps the context that setDebugURL and the save button's
 * toasts use. initView then fills the URL field, parses the cookies into mCookies and binds this
 * adapter to the list. The save button stores the typed URL only when URLUtil accepts it.
 */
package com.lantalio.hy.debug;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lantalio.hy.ProjectManager;
import com.lantalio.hy.R;

import java.util.ArrayList;

public class LaxinSettingHelper extends BaseAdapter {

    View mSettingView;

    private static String debugURL; //手动输入的URL
    EditText mURLText;
    ListView mCookieList;

    ArrayList<CookieItem> mCookies;

    private static LaxinSettingHelper instance;
    private static Context mContext;

    /**
     * Creates the one instance lazily; synchronized so that concurrent first calls get the same
     * object.
     */
    public static synchronized LaxinSettingHelper getInstance(){
        if(instance == null){
            instance = new LaxinSettingHelper();
        }
        return instance;
    }

    private LaxinSettingHelper(){

    }

    public static void loadConfig(Context context){
        if(context == null){
            return;
        }
        mContext = context;
        SharedPreferences sharedPreferences = context.getSharedPreferences("LAXIN_DEBUG", Context.MODE_PRIVATE);
        // A missing key yields an empty URL.
        debugURL = sharedPreferences.getString("url", "");

    }

    public static String getDebugURL(){
        return debugURL;
    }

    public static void setDebugURL(String url){
        debugURL = url;
        // Without an earlier loadConfig the URL is kept in memory only.
        if(mContext != null){
            SharedPreferences sharedPreferences = mContext.getSharedPreferences("LAXIN_DEBUG", Context.MODE_PRIVATE);
            sharedPreferences.edit().putString("url", debugURL).commit();
        }
    }

    public void initView(View settingView){
        mSettingView = settingView;
        mURLText = (EditText)settingView.findViewById(R.id.atom_laxin_et_url);
        mURLText.setText(debugURL);
        // Cookies must be loaded before setAdapter, since getCount reads mCookies.
        loadCookies();
        mCookieList = (ListView)settingView.findViewById(R.id.atom_laxin_lv_cookie);
        mCookieList.setAdapter(this);

        Button saveButton = (Button)settingView.findViewById(R.id.atom_laxin_btn_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newURL = mURLText.getEditableText().toString();
                Uri newUri = Uri.parse(newURL);
                // Only a URL that URLUtil accepts is saved; the typed text is stored as entered.
                if(URLUtil.isValidUrl(newUri.toString())){
                    setDebugURL(newURL);
                    Toast.makeText(mContext, "URL已保存", Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(mContext, "URL不合法", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    private void loadCookies(){
        mCookies = new ArrayList<CookieItem>();

        // createInstance runs before CookieManager is used; the cookies for debugURL come back as
        // one string such as "a=1; b=2".
        CookieSyncManager.createInstance(ProjectManager.getInstance().getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        String cookieString = cookieManager.getCookie(debugURL);

        if(!TextUtils.isEmpty(cookieString)){
            String[] cookies = cookieString.split(";");
            for (String cookie : cookies) {
                String[] kv = cookie.split("=");
                // Parts that do not split into exactly one name and one value are skipped, e.g.
                // "a=1; flag; b=x=y" yields only a=1.
                if(kv.length != 2){
                    continue;
                }
                String key = kv[0].trim();
                String value = kv[1].trim();
                CookieItem cookieItem = new CookieItem();
                cookieItem.name = key;
                cookieItem.value = value;
                mCookies.add(cookieItem);
            }
        }
    }

    @Override
    public int getCount() {
        return mCookies.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return mCookies.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            // Reuses convertView when the list passes one and inflates a new row only otherwise.
            convertView = View.inflate(ProjectManager.getInstance().getContext(), R.layout.atom_laxin_debug_cookie_item, null);
        }
        TextView nameTV = (TextView)convertView.findViewById(R.id.atom_laxin_cookie_name);
        TextView valueTV = (TextView)convertView.findViewById(R.id.atom_laxin_cookie_item_value);
        nameTV.setText(mCookies.get(position).name);
        valueTV.setText(mCookies.get(position).value);
        return convertView;
    }

    class CookieItem{
        public String name;
        public String value;
    }
}
