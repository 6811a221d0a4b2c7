/*
 * Supplies the default web view filter and the helpers that go with it. It hands URLs with the app
 * scheme to SchemeDispatcher and lets every resource request pass through untouched. It can fetch
 * a URL as a stream over OkHttp. ReplaceURLStream buffers an HTML stream and rewrites the listed
 * resource URLs onto another host. getFontUrl gathers a hybrid package's font URLs, caching them
 * per page in a static map.
 */
package com.lantalio.hy;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.lantalio.core.basectx.SchemeDispatcher;
import com.lantalio.hy.filter.IFilter;
import com.lantalio.hy.res.HybridManager;
import com.lantalio.hy.util.LogTool;
import com.lantalio.hy.util.QunarWebResourceResponse;
import com.lantalio.hy.util.UrlUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DefaultFilter implements IFilter {

    private static final String TAG = "DefaultFilter";
    public static boolean hasL = false;

    @Override
    public boolean shouldOverrideUrlLoading(View view, String url) {
        boolean ret = false;
        Uri uri = Uri.parse(url);
        if(ProjectManager.getInstance().getScheme().equalsIgnoreCase(uri.getScheme())) {
            ret = true;
            try {
                SchemeDispatcher.sendScheme(view.getContext(), url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public QunarWebResourceResponse shouldInterceptRequest(View view, String url, String sourceUrl) {
        // Logs the URL and always returns null, so no request is intercepted here.
        QunarWebResourceResponse response = null;
        LogTool.i(TAG, "interceptRequest url=" + url);
        return response;
    }

    public InputStream netGetStream(String url) {// 网络请求
        // Builds a new client for each call with a 5 second connect timeout. Returns null if the
        // request throws IOException, so callers must check for null.
        InputStream is = null;
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setConnectTimeout(5, TimeUnit.SECONDS);
        Request request = new Request.Builder().url(url).build();
        try {
            Response response = okHttpClient.newCall(request).execute();
            is = response.body().byteStream();
        } catch (IOException e) {
            LogTool.e("waimai", String.format("网络请求异常url=%s", url), e);
        }

        return is;
    }

    /**
     * Reads the whole source the first time read() is called, rewrites it line by line, then
     * serves the bytes from memory.
     */
    public static class ReplaceURLStream extends InputStream {// 替换html页面资源url的流

        private InputStream originInputStream;
        /**
         * Used both to decode the source and to encode the result. A null or empty constructor
         * argument keeps utf-8.
         */
        private String encode = "utf-8";
        private boolean readFinished = false;
        private StringBuilder resultStr = new StringBuilder();
        private byte[] byteResult;
        private List<String> urls = new ArrayList<String>();
        private int index = 0;
        private List<String> noUsedForNotGC = new ArrayList<String>();
        private String hostDomain;

        public ReplaceURLStream(InputStream inputStream, String encode, List<String> urls, String hostDomain) {
            originInputStream = inputStream;
            if (!TextUtils.isEmpty(encode)) {
                this.encode = encode;
            }
            if (urls != null) {
                this.urls = urls;
            }
            this.hostDomain = hostDomain;
        }

        @Override
        public int available() throws IOException {
            return originInputStream.available();
        }

        @Override
        public int read() throws IOException {
            if (!readFinished) {
                readAllStream();
                readFinished = true;
            }
            // Bytes are masked with 0xff so the values fall in 0..255, and -1 can only mean end of
            // stream.
            return index >= byteResult.length ? -1 : (byteResult[index++] & 0xff);
        }

        private void readAllStream() throws IOException {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(originInputStream, encode));
                String line = null;
                // readLine drops line terminators and each line is re-added with "\n", so CRLF
                // input comes out as LF and the output always ends with a newline.
                while ((line = reader.readLine()) != null) {
                    noUsedForNotGC.add(line);
                    for (String url : urls) {
                        if (line.contains(url)) {
                            String hostPort = url.split("\\/+")[1];// host:port
                            String result = url.replace(hostPort, hostDomain);
                            if (!result.contains("?")) {
                                result += "?";
                            } else if (!result.endsWith("?") && !result.endsWith("&")) {
                                result += "&";
                            }
                            result += crossDomainPrefix + UrlUtils.getHostByUrl(url);
                            // Replaces every occurrence of the URL in the line, and later entries
                            // in urls act on the already rewritten line.
                            line = line.replace(url, result);
                        }
                    }
                    resultStr.append(line).append("\n");
                }
                noUsedForNotGC = null;
                byteResult = resultStr.toString().getBytes(encode);
            } catch (UnsupportedEncodingException e) {
                LogTool.e("input", "", e);
                throw e;
            } catch (IOException e) {
                LogTool.e("input", "", e);
                throw e;
            }
        }

        @Override
        public void close() throws IOException {
            originInputStream.close();
        }
    }

    public static final String crossDomainPrefix = "Hy_origin_host_domain=";

    /**
     * Static, so the cache is shared by every DefaultFilter. It is keyed by the page (sourceUrl)
     * that loads the resources.
     */
    private static Map<String, List<String>> fontUrl = new HashMap<String, List<String>>();

    public List<String> getFontUrl(String url, String sourceUrl) {
        // A request for the page itself clears that page's entry, so the list is rebuilt on each
        // fresh page load.
        if (url.equals(sourceUrl)) {
            fontUrl.remove(sourceUrl);
        }
        List<String> urlList = fontUrl.containsKey(sourceUrl) ? fontUrl.get(sourceUrl) : null;
        if (null == urlList) {
            // Looks up the hybrid id from the request URL first and falls back to the page URL.
            String hybridid = HybridManager.getInstance().getHybrididByUrl(url);
            if (TextUtils.isEmpty(hybridid)) {
                hybridid = HybridManager.getInstance().getHybrididByUrl(sourceUrl);
            }
            urlList = new ArrayList<String>();
            if (!TextUtils.isEmpty(hybridid)) {
                List<String> urls = HybridManager.getInstance().getUrlsByHyId(hybridid);
                for (String resUrl : urls) {
                    if (UrlUtils.isFont(resUrl)) {
                        urlList.add(resUrl);
                    }
                }
                // Caches only when a hybrid id was found. Otherwise an empty list is returned and
                // the lookup is repeated on the next call.
                fontUrl.put(sourceUrl, urlList);
            }
        }
        return urlList;
    }

}
