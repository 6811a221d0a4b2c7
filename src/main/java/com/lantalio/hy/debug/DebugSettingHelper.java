/*
 * Keeps the H5 debug switches and the host-to-IP overrides as static state. The static initializer
 * loads that state once from files in the app's files directory, and other code reads it through
 * the static getters. An instance binds the state to a debug screen: initView sets the toggles and
 * radio groups from the flags and attaches listeners, and initData adds one editable row per host
 * entry. Every listener updates a flag and the settings map, then calls save, which rebuilds
 * hostMap from the visible rows and rewrites both the host file and the settings file.
 */
package com.lantalio.hy.debug;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import com.lantalio.core.basectx.application.QApplication;
import com.lantalio.core.basectx.fragment.QFragment;
import com.lantalio.hy.R;
import com.lantalio.hy.debug.fragment.ComponetFragment;
import com.lantalio.hy.debug.fragment.DeInfoFragment;
import com.lantalio.hy.util.LogTool;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 负责debug界面内所有事项
 */
public class DebugSettingHelper implements View.OnClickListener {

    /**
     * Keys of the settings map and of the settings file, where each line is key=value.
     */
    public static final String CACHE="cache";
    public static final String HOST="host";
    public static final String HTTPS="https";
    public static final String CLEARCACHE="clearcache";
    public static final String PRINTMSG="print_msg";
    public static final String PRINTLOG="print_log";


    /**
     * 是否开启调试功能
     */
    private static boolean isDebugOpen = false;
    /**
     * 是否使用 host 进行域名解析
     */
    private static boolean isHostOpen = true;
    /**
     * 是否使用 ZIP 进行加载H5内容
     */
    private static boolean isCacheZip=true;

    public static final int NORMAL = 1;
    public static final int CHECKED_ZIP = 3;
    public static final int ON_LINE = 2;
    /**
     * 是否使用https
     */
    private static boolean isHttpsOpen=false;

    /**
     * 是否清除缓存
     */
    private static boolean isClearCache=false;

    /**
     * 是否打印message
     */
    private static boolean isToastMsg=false;
    /**
     * 是否打印日志
     */
    private static boolean isToastLog =true;


    private ToggleButton mToggCache;
    private ToggleButton mToggHttps;
    private ToggleButton mToggMes;
    private ToggleButton mToggLog;
    private Button mSetLog;
    private Button mSetMes;
    private ViewGroup rootView;
    private Button bSave=null;
    private QFragment qFragment;
    private Button nativeBtn =null;
    private View mRootView;

    /**
     * Holds every key=value read from hy_settings.txt; listeners put "true"/"false" strings here
     * before save writes the whole map back.
     */
    public static  Map<String,String> settings=new HashMap<>();
    /**
     * Host name to IP overrides; filled from hy_host.txt when the class loads and replaced as a
     * whole by save.
     */
    public static Map<String ,String> hostMap=new HashMap<String, String>();

    static {
        /**debug 默认开关是否开启*/
        isDebugOpen = false;
        /**是否走 host 进行数据解析默认状态*/
        isHostOpen = true;
        /**是否使用 本地的 zip 包加载H5 页面默认状态*/
        isCacheZip = true;

        File file = null;
        try {
            // A first line that is exactly "true" after trim turns debug on; a missing or empty
            // file throws, the exception is swallowed, and isDebugOpen stays false.
            file = new File(QApplication.getContext().getFilesDir(), "hy_debug_open");
            BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
            String open = bufferedReader.readLine().trim();
            bufferedReader.close();
            if ("true".equals(open)) {
                isDebugOpen = true;
            }
        } catch (Exception e) {

        }

        // 从文件中读取 设置信息
        try {
            // getFile maps any name other than "host" to hy_settings.txt.
            file = getFile("settings");
            if (file.exists()) {
                List<String> result = FileTool.getInstance().readLines(file);
                settings.clear();
                for (String line:result){
                    if (line.contains("=")){
                        // split drops trailing empty strings, so a line "key=" gives one part and
                        // is stored with an empty value.
                        String[] keyValue=line.split("=");
                        if (keyValue.length==1){
                            settings.put(keyValue[0],"");
                        }else {
                            settings.put(keyValue[0],keyValue[1]);
                        }
                    }
                }
                //是否使用缓存
                if ("false".equals(settings.get(CACHE))){
                    isCacheZip=false;
                }
                //是否使用ｈｏｓｔ
                if ("false".equals(settings.get(HOST))){
                    isHostOpen=false;
                }

                //是否清除缓存
                if ("true".equals(settings.get(CLEARCACHE))){
                    isClearCache=true;
                }
                //是否使用https
                if ("true".equals(settings.get(HTTPS))){
                    isHttpsOpen=true;
                }
                //是否打印message
                if ("true".equals(settings.get(PRINTMSG))){
                    isToastMsg=true;
                }

                //是否打印日志
                if ("false".equals(settings.get(PRINTLOG))){
                    isToastLog =false;
                }
            }
        } catch (Throwable e) {
            LogTool.e("hydev.tag","",e);
        }



        //host 预设存储操作
        file = getFile("host");
        if (file.exists()) {
            String text=FileTool.getInstance().readFile(file);
            String[] hosts=text.split("\\s");
            hostMap.clear();
            for (int i=0;i<hosts.length;i=i+2){
                try {
                    HostBean bean=new HostBean();
                    bean.host=hosts[i];
                    // With an odd token count the last host has no IP, the index goes out of
                    // range, and the break keeps the pairs already read.
                    bean.ip=hosts[i+1];
                    hostMap.put(bean.host,bean.ip);
                } catch (Exception e) {
                    LogTool.e("hydev.tag","",e);
                    break;
                }
            }
        }
    }

    /**
     * mCheckLinear is the debug layout that holds all the ids looked up in initView; initView must
     * run before initData, since initData inflates rows into rootView using qFragment's activity.
     */
    public DebugSettingHelper(View mCheckLinear,QFragment fragment){
        mRootView=mCheckLinear;
        qFragment=fragment;
        initView(mCheckLinear);
        initData();
    }

    private void initData() {
        // With no stored hosts one blank row is still added, so there is a place to type a new
        // entry.
        if (hostMap.isEmpty()){
            getHostView();
        }else {
            for (Map.Entry<String, String> entry : hostMap.entrySet()) {
                ViewHub viewHub = getHostView();
                viewHub.name.setText(entry.getKey());
                viewHub.value.setText(entry.getValue());
            }

        }
    }

    private void initView(View view) {
        mToggHttps= (ToggleButton) view.findViewById(R.id.pub_hy_tb_https);
        mToggCache= (ToggleButton) view.findViewById(R.id.pub_hy_tb_net_cache);
        mToggMes= (ToggleButton) view.findViewById(R.id.pub_hy_tb_mess_hide);
        mToggLog= (ToggleButton) view.findViewById(R.id.pub_hy_tb_log_hide);
        mSetLog= (Button) view.findViewById(R.id.pub_hy_setting_log);
        mSetMes= (Button) view.findViewById(R.id.pub_hy_setting_message);
        mSetLog.setOnClickListener(this);
        mSetMes.setOnClickListener(this);
        // Initial states are set before the listeners are attached, so filling the screen does not
        // trigger save.
        mToggHttps.setChecked(isHttpsOpen);
        // This toggle shows and changes the clear-cache flag (CLEARCACHE); the zip/online choice
        // is made by rgResource.
        mToggCache.setChecked(isClearCache);
        mToggLog.setChecked(isToastLog);
        mToggMes.setChecked(isToastMsg);

        nativeBtn=(Button)view.findViewById(R.id.pub_hy_native);
        nativeBtn.setOnClickListener(this);

        bSave=(Button)view.findViewById(R.id.pub_hy_save);
        bSave.setOnClickListener(this);

        rootView=(LinearLayout)view.findViewById(R.id.pub_hy_root);
        Button bAddHost=(Button) view.findViewById(R.id.pub_hy_add_host);
        bAddHost.setOnClickListener(this);

        RadioGroup rgSwitch= (RadioGroup)view.findViewById(R.id.pub_hy_host_on_off);
        if (isHostOpen){
            RadioButton radioButton= (RadioButton)view.findViewById(R.id.pub_hy_host_open);
            radioButton.setChecked(true);
            radioButton= (RadioButton)view.findViewById(R.id.pub_hy_host_close);
            radioButton.setChecked(false);
        } else {
            RadioButton radioButton= (RadioButton)view.findViewById(R.id.pub_hy_host_open);
            radioButton.setChecked(false);
            radioButton= (RadioButton)view.findViewById(R.id.pub_hy_host_close);
            radioButton.setChecked(true);
        }
        rgSwitch.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId== R.id.pub_hy_host_open){
                    isHostOpen=true;
                    settings.put(HOST,"true");
                    // save also rewrites the host file from the current rows, so any switch change
                    // persists host edits that have not been saved yet.
                    save();
                }else if (checkedId== R.id.pub_hy_host_close){
                    isHostOpen=false;
                    settings.put(HOST,"false");
                    save();
                }
            }
        });

        RadioGroup rgResource= (RadioGroup)view.findViewById(R.id.pub_hy_resource);
        if (isCacheZip){
            RadioButton radioButton= (RadioButton)view.findViewById(R.id.pub_hy_zip);
            radioButton.setChecked(true);
            radioButton= (RadioButton)view.findViewById(R.id.pub_hy_online);
            radioButton.setChecked(false);
        } else {
            RadioButton radioButton= (RadioButton)view.findViewById(R.id.pub_hy_zip);
            radioButton.setChecked(false);
            radioButton= (RadioButton)view.findViewById(R.id.pub_hy_online);
            radioButton.setChecked(true);
        }
        rgResource.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId== R.id.pub_hy_zip) {
                    isCacheZip = true;
                    settings.put(CACHE,"true");
                    save();
                }
                else if (checkedId== R.id.pub_hy_online) {
                    isCacheZip=false;
                    settings.put(CACHE,"false");
                    save();
                }
            }
        });


        // Each toggle below copies its state into its flag and into settings as "true"/"false",
        // then persists at once.
        mToggHttps.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isHttpsOpen=isChecked;
                if (isChecked){
                    settings.put(HTTPS,"true");
                }else {
                    settings.put(HTTPS,"false");
                }
                save();
            }
        });
        mToggCache.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isClearCache=isChecked;
                if (isChecked){
                    settings.put(CLEARCACHE,"true");
                }else {
                    settings.put(CLEARCACHE,"false");
                }
                save();
            }
        });
        mToggLog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isToastLog=isChecked;
                if (isChecked){
                    settings.put(PRINTLOG,"true");
                }else {
                    settings.put(PRINTLOG,"false");
                }
                save();
            }
        });
        mToggMes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isToastMsg=isChecked;
                if (isChecked){
                    settings.put(PRINTMSG,"true");
                }else {
                    settings.put(PRINTMSG,"false");
                }
                save();
            }
        });
    }

    /**
     * Next row id; it only grows, so ids stay unique even after rows are deleted.
     */
    private int index=0;

    private List<ViewHub> hostViews=new ArrayList<>();

    /**
     * One host row: its id, the host and IP fields, and the inflated row view used for removal.
     */
    private static class ViewHub{
        public int index;
        public EditText name=null;
        public EditText value=null;
        public View parent=null;
    }
    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.pub_hy_save){
            save();
            // Saving also closes the hosting activity.
            qFragment.getActivity().finish();
        }else if (v.getId()==R.id.pub_hy_add_host){
            getHostView();
        }
        else if (v.getId()==R.id.pub_hy_host_del){
            // The delete button's tag is the row id set in getHostView.
            int index=(Integer) v.getTag();
            for (ViewHub viewHub:hostViews){
                if (viewHub.index==index){
                    rootView.removeView(viewHub.parent);
                    hostViews.remove(viewHub);
                    // The break is needed, because continuing the for-each after removing from
                    // hostViews could throw ConcurrentModificationException.
                    break;
                }
            }
        }else if(v.getId()==R.id.pub_hy_native){
           qFragment.startFragment(ComponetFragment.class);
        }else if (v.getId() == R.id.pub_hy_setting_message) {
            Bundle bundle=new Bundle();
            bundle.putInt("type",DeInfoFragment.DE_MESSAGE);
            // The title is set statically on DeInfoFragment before it is started with the matching
            // type in the bundle.
            DeInfoFragment.setTitle(DeInfoFragment.DE_MESSAGE,"前端消息");
            qFragment.startFragment(DeInfoFragment.class,bundle);

        } else if (v.getId() == R.id.pub_hy_setting_log) {
            Bundle bundle=new Bundle();
            bundle.putInt("type",DeInfoFragment.DE_LOG);
            DeInfoFragment.setTitle(DeInfoFragment.DE_LOG,"日志信息");
            qFragment.startFragment(DeInfoFragment.class,bundle);
        }

    }

    private ViewHub getHostView() {
        // Inflated with attachToRoot false so the row takes rootView's layout params; addView
        // below appends it at the end.
        ViewGroup result=(ViewGroup) LayoutInflater.from(qFragment.getActivity()).inflate(R.layout.pub_hy_to_host_item,rootView,false);
        ViewHub viewHub=new ViewHub();
        viewHub.name=(EditText)result.findViewById(R.id.pub_hy_host_name);
        viewHub.value=(EditText)result.findViewById(R.id.pub_hy_host_value);
        Button btn=(Button)result.findViewById(R.id.pub_hy_host_del);
        btn.setOnClickListener(this);
        viewHub.parent=result;
        hostViews.add(viewHub);
        // The same id goes on the row, its delete button and the ViewHub, so onClick can match
        // them.
        result.setTag(index);
        btn.setTag(index);
        viewHub.index=index;
        index++;
        rootView.addView(result);
        return viewHub;
    }



    /**
     * Both files live in the app's internal files directory.
     */
    private  static File getFile (String name) {
        File file;
        if ("host".equals(name)){
            file = new File(QApplication.getContext().getFilesDir(), "hy_host.txt");
        }else {
            file = new File(QApplication.getContext().getFilesDir(), "hy_settings.txt");
        }
        return file;
    }

    /**
     * Host 存储去重 校验操作
     */
    public void save(){
        // Rows with an empty name or IP after trim are skipped; for duplicate names the later row
        // in hostViews wins.
        Map<String ,String> map=new HashMap<>();
        for (ViewHub viewHub:hostViews){
            String n=viewHub.name.getText().toString().trim();
            String v=viewHub.value.getText().toString().trim();

            if (TextUtils.isEmpty(n)){
                continue;
            }
            if (TextUtils.isEmpty(v)){
                continue;
            }
            map.put(n,v);
        }

        // hostMap is replaced before writing, so getHostIP sees the new rows even if the file
        // write fails.
        hostMap = map;
        File file = null;
        BufferedWriter bufferedWriter = null;
        boolean isFirst=true;
        try {
            file = getFile("host");
            bufferedWriter = new BufferedWriter(new FileWriter(file));

            // 写文本文件
            for (Iterator<Map.Entry<String, String>> it = hostMap.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String , String> item = it.next();
                String key =  item.getKey().trim();
                String  value = item.getValue().trim();
                // Entries with an inner space are left out of the file, since the reader splits on
                // whitespace, but they stay in hostMap until the next load.
                if (key.contains(" ")){
                    continue;
                }
                if (value.contains(" ")){
                    continue;
                }

                if(isFirst){
                    bufferedWriter.write(key+" "+value);
                    isFirst=false;
                }else {
                    bufferedWriter.write(" "+key+" "+value);
                }
            }

            bufferedWriter.flush();
            bufferedWriter.close();
        } catch (Exception e) {
            LogTool.e("hydev", "host 存储", e);
        }

        isFirst=true;
        try {
            // The settings file is fully rewritten from the settings map, one key=value per line,
            // in HashMap iteration order.
            file = getFile("settings");
            bufferedWriter = new BufferedWriter(new FileWriter(file));

            // 写文本文件
            for (Iterator<Map.Entry<String, String>> it = settings.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String , String> item = it.next();
                String key =  item.getKey().trim();
                String  value = item.getValue().trim();
                if (key.contains(" ")){
                    continue;
                }
                if (value.contains(" ")){
                    continue;
                }

                if(isFirst){
                    bufferedWriter.write(key+"="+value);
                    isFirst=false;
                }else {
                    bufferedWriter.newLine();
                    bufferedWriter.write(key+"="+value);
                }
            }

            bufferedWriter.flush();
            bufferedWriter.close();
        } catch (Exception e) {
            LogTool.e("hydev", "setting 存储", e);
        }
    }


    /**
     * These getters read the static flags set at class load and changed by the listeners, so
     * callers need no instance.
     */
    public static boolean isPrintMsg() {
        return isToastMsg;
    }

    public static boolean isPrintLog() {
        return isToastLog;
    }

    public static boolean isDebugOpen() {
        return isDebugOpen;
    }

    public static boolean isCacheZip() {
        return isCacheZip;
    }

    public static boolean isHttpsOpen() {
        return isHttpsOpen;
    }


    public static boolean isClearCache() {
        return isClearCache;
    }

    public static boolean isHostOpen() {
        return isHostOpen;
    }


    /**
     * Returns the same value as isCacheZip.
     */
    public static boolean isIsCacheZip() {
        return isCacheZip;
    }


    /**
     * Returns null when the host has no override.
     */
    public static String getHostIP(String host) {
        return hostMap.get(host);
    }

    public static boolean containsHost(String host) {
        return hostMap.containsKey(host);
    }

}
