/*
 * Builds handler-name tables by reflecting over plugin classes. Each declared method that carries
 * PluginAnnotation yields one HandlerNameInfo, stored under every name listed in that annotation.
 */
package com.lantalio.hy.plugin;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PluginInfoUtil {
    public static Map<String, HandlerNameInfo> parseMethodAnnotation(String className, PluginAuthorityEnum pluginAuthority) throws Exception {
        Map<String, HandlerNameInfo> handlerNames = new HashMap<String, HandlerNameInfo>();
        // A class that can't be loaded throws out of this method, and PluginManager's callers
        // catch the exception.
        Class<?> clazz = Class.forName(className);
        // getDeclaredMethods covers only methods declared in this class, not inherited ones.
        Method methods[] = clazz.getDeclaredMethods();
        for (Method method : methods) {
            if (method.isAnnotationPresent(PluginAnnotation.class)) {
                PluginAnnotation annotation = method.getAnnotation(PluginAnnotation.class);
                HandlerNameInfo handlerNameInfo = new HandlerNameInfo();
                handlerNameInfo.setClassName(className);
                handlerNameInfo.setFunction(method.getName());
                handlerNameInfo.setAuthority(pluginAuthority);
                // one annotation may register several handler names separated by '|'
                String[] names = annotation.name().split("\\|");
                for (int i = 0; i < names.length; i++) {
                    // All names from one annotation share the same HandlerNameInfo object. If two
                    // methods list the same name, the method seen last wins, and
                    // getDeclaredMethods leaves that order unspecified.
                    handlerNames.put(names[i].trim(), handlerNameInfo);
                }
            }
        }

        return handlerNames;
    }

    public static Map<String, HandlerNameInfo> parseMethodAnnotation(List<String> classNames, PluginAuthorityEnum pluginAuthority) throws Exception {
        Map<String, HandlerNameInfo> handlerNames = new HashMap<String, HandlerNameInfo>();
        for (String className : classNames) {
            // A later class overrides an earlier one's entry for the same name, and one class that
            // fails to load aborts the whole list.
            handlerNames.putAll(parseMethodAnnotation(className, pluginAuthority));
        }
        return handlerNames;
    }
}
