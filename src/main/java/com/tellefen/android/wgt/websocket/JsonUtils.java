/*
 * Static helpers over fastjson that turn an object into JSON text and parse JSON text back into
 * one typed object or a typed list.
 */
package com.tellefen.android.wgt.websocket;

import com.alibaba.fastjson.JSON;

import java.util.List;

public class JsonUtils {
    public static String getJson(Object object){
        return JSON.toJSONString(object);
    }

    public static <T> T getObject(String json, Class<T> t){
        return JSON.parseObject(json, t);
    }

    public static <T>List<T> getObjectList(String json, Class<T> t){
        return JSON.parseArray(json,t);
    }
}
