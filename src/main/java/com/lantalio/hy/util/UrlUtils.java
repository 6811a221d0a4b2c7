/*
 * String helpers for URLs and OkHttp responses. They extract a host, test a URL's suffix against a
 * fixed list of image and font extensions, check dotted IPv4 text, read one query parameter
 * through android.net.Uri, and read a response body's content type and charset. The only shared
 * state is the suffix list, filled once in a static initializer.
 */
package com.lantalio.hy.util;

import android.net.Uri;

import com.squareup.okhttp.Response;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class UrlUtils {
    /**
     * 通过url得到域名
     * 
     * @param url
     * @return 域名，解析失败时为空字符串
     */
    public static String getHostByUrl(String url) {
        // Any failure, such as a null url or an http URL without "//", is swallowed and yields the
        // empty string.
        String host = "";
        try {
            if (url.startsWith("http")) {
                host = url.split("//")[1].split("/")[0];
            } else {
                host = url.split("/")[0];
            }
        } catch (Throwable e) {
        }
        return host;
    }

    public static boolean urlSuffixed(String url, String suff) {
        // The suffix is matched as plain text with no dot required, either at the end or just
        // before "?" or "#". For example, "x.png?v=2" matches "png", and "/sitemap" matches "map".
        if (url.endsWith(suff) || url.contains(suff + "?") || url.contains(suff + "#"))
            return true;
        else
            return false;
    }

    private static List<String> fontSuff = new ArrayList<String>();
    static {
        fontSuff.add("fh5");
        fontSuff.add("fh4");
        fontSuff.add("si7");
        fontSuff.add("si6");
        fontSuff.add("si9");
        fontSuff.add("rgb");
        fontSuff.add("gif");
        fontSuff.add("nbmp");
        fontSuff.add("fhc");
        fontSuff.add("map");
        fontSuff.add("pcx");
        fontSuff.add("ief");
        fontSuff.add("wbmp");
        fontSuff.add("pda");
        fontSuff.add("ifm");
        fontSuff.add("ifs");
        fontSuff.add("bmp");
        fontSuff.add("pbm");
        fontSuff.add("ras");
        fontSuff.add("dcx");
        fontSuff.add("pgm");
        fontSuff.add("jpe");
        fontSuff.add("jpz");
        fontSuff.add("jpg");
        fontSuff.add("xbm");
        fontSuff.add("j2k");
        fontSuff.add("wi");
        fontSuff.add("wpng");
        fontSuff.add("qtif");
        fontSuff.add("ppm");
        fontSuff.add("pict");
        fontSuff.add("pnz");
        fontSuff.add("pnm");
        fontSuff.add("cod");
        fontSuff.add("png");
        fontSuff.add("jpeg");
        fontSuff.add("qti");
        fontSuff.add("rp");
        fontSuff.add("eri");
        fontSuff.add("rf");
        fontSuff.add("xpm");
        fontSuff.add("toy");
        fontSuff.add("cal");
        fontSuff.add("svf");
        fontSuff.add("svg");
        fontSuff.add("svgz");
        fontSuff.add("svh");
        fontSuff.add("tif");
        fontSuff.add("tiff");
        fontSuff.add("fpx");
        fontSuff.add("nokia-op-logo");
        fontSuff.add("mil");
        fontSuff.add("fif");
        fontSuff.add("xwd");
        fontSuff.add("eot");
        fontSuff.add("woff");
        fontSuff.add("ttf");
    }

    /**
     * True when the url matches any listed suffix, image formats included; list order only changes
     * how soon the loop stops.
     */
    public static boolean isFont(String url) {
        for (String suffix : fontSuff) {
            if (urlSuffixed(url, suffix))
                return true;
        }
        return false;
    }

    public static boolean ipCheck(String text){
        if(text!=null&&!text.isEmpty()){
        // 定义正则表达式
        String regex = "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\."
                      +"(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\."
                         +"(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\."
                       +"(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$";
        // 判断ip地址是否与正则表达式匹配
        if (text.matches(regex))
            return true;
    }
        return false;
    }
    
    
    public static String getQuery(String url, String name) {
        Uri uri = Uri.parse(url);
        // Gives the decoded value of the first parameter with that name, or null when there is
        // none.
        return uri.getQueryParameter(name);
    }
    
    public static String getOkHttpContenttype(Response res){
        // Empty when the body has no media type, otherwise its full text, such as "text/html;
        // charset=utf-8".
        return res.body().contentType()==null?"":res.body().contentType().toString();
    }
    public static String getOkHttpEncoding(Response res){
       // The charset name from the media type, falling back to UTF-8 when the type names none;
       // empty when there is no media type.
       return res.body().contentType()==null?"":res.body().contentType().charset(Charset.forName("UTF-8")).name();
    }
}
