/*
 * Holds one parsed web-service reply: the "response" value as result, the server time, optional
 * paging data and the raw root JSON object for reading extra top-level keys.
 */
package com.valdavio.littleant.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valdavio.littleant.model.Pagination;

import java.util.List;

public class QXResponse<E> {


    private long time;

    private E result;

    private Pagination pager;

    private JSONObject rootObject ;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public E getResult() {
        return result;
    }

    public void setResult(E result) {
        this.result = result;
    }

    public Pagination getPager() {
        return pager;
    }

    public void setPager(Pagination pager) {
        this.pager = pager;
    }

    public void setRootObject(JSONObject rootObject) {
        this.rootObject = rootObject;
    }

    /**
     * Both lookups need the root object set first, as parseResponse does, and return null when the
     * key is absent.
     */
    public <T> T getObject(String key,Class<T> cls){
        if(!rootObject.containsKey(key)) return null ;
        return rootObject.getObject(key,cls) ;
    }

    public <T> List<T> getArray(String key,Class<T> cls){
        if(!rootObject.containsKey(key)) return null ;
        return JSON.parseArray(rootObject.getJSONArray(key).toJSONString(),cls) ;
    }
}
