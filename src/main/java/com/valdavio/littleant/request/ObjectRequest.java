/*
 * Sends a form POST to the web service through Volley and turns its JSON reply into a QXResponse.
 * The reply's result is parsed into the subclass's first type argument. A reply with "success"
 * true goes through parseResponse; anything else becomes a VolleyError or a user exception.
 * Results reach the overridable onResponse and onErrorResponse, so callers subclass this, usually
 * anonymously. The URL, params and headers are set before the request is queued.
 */
package com.valdavio.littleant.request;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ErrorInfo;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.valdavio.littleant.CardApp;
import com.valdavio.littleant.exception.UserIsRemovedException;
import com.valdavio.littleant.exception.UserNotExistsException;
import com.valdavio.littleant.model.Pagination;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ObjectRequest<E,T extends QXResponse<?>> extends Request<T> implements Response.Listener<T>, Response.ErrorListener, RequestE<E, T> {

    private Map<String, String> mBodyParams;

    private Map<String, String> headers;

    private Class<?> genericClass ;

    private String mRequestUrl;

    public void setRequestUrl(String url){
        this.mRequestUrl = url;
    }

    /**
     * Volley reads the address here, so it comes from setRequestUrl and not from the constructor
     * argument. It stays null until that setter runs; WebService.request calls it before queueing.
     */
    @Override
    public String getUrl() {
        Log.d("xgw2","response:"+mRequestUrl);
        return mRequestUrl ;
    }


    /**
     * Climbs the superclass chain to the first parameterized superclass and adds its type argument
     * at index when that argument is a plain class. For new ObjectRequest<Apk, QXResponse<Apk>>()
     * {} index 0 adds Apk.class. A direct ObjectRequest instance stops at Request<T>, whose
     * argument is a type variable, so nothing is added and the constructor falls back to
     * Object.class.
     */
    public static void getGenericType(Class<?> cls, List<Class<?>> clsList,
                                      int index) {
        Type genType = cls.getGenericSuperclass();
        if (!(genType instanceof ParameterizedType)) {
            getGenericType((Class<?>) genType, clsList, index);
        } else {
            Type[] params = ((ParameterizedType) genType)
                    .getActualTypeArguments();
            if (index >= params.length || index < 0) {
                throw new RuntimeException("Index outof bounds");
            }
            if (params[index] instanceof Class) {
                clsList.add((Class<?>) params[index]);
            }
        }
    }

    public ObjectRequest(int method,String url) {
        super(method, url, null);
        // 60-second timeout with no retries, so a slow or failed call is reported once and not
        // resent.
        setRetryPolicy(new DefaultRetryPolicy(60000, 0, 0f));
        List<Class<?>> list = new ArrayList<>();
        getGenericType(getClass(), list, 0);
        genericClass = list.size() > 0 ? list.get(0) : Object.class;
    }

    public ObjectRequest(){
        this(CardApp.WEBSERVICE_URL) ;
    }

    public ObjectRequest(String url) {
        this(Method.POST, url);
    }

    /**
     * Takes the target class directly instead of resolving it from the subclass, and keeps
     * Volley's default retry policy.
     */
    public ObjectRequest(Class<?> cls) {
        super(Method.POST, CardApp.WEBSERVICE_URL, null);
        this.genericClass = cls;
    }

    public void setParams(Map<String, String> map) {
        mBodyParams = map;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mBodyParams == null ? super.getParams() : mBodyParams;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        // Runs on Volley's network thread. A missing "success" key reads as false, so such replies
        // take the error branch.
        String jsonString = new String(response.data);
        com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSON.parseObject(jsonString) ;
        boolean success = jsonObject.getBooleanValue("success") ;
        Response resp ;
        if(success) {
            resp = Response.success(parseResponse(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        }
        else {//返回错误
            String msg = jsonObject.getString("msg") ;
            // Error codes 10 and 11 map to dedicated user exceptions so callers can tell them
            // apart with instanceof; other codes fall through to the generic error.
            Integer error_code = jsonObject.getInteger("error_code") ;
            if(error_code!=null){
                if(error_code==10){
                    resp = Response.error(new UserIsRemovedException("此用户已被删除！")) ;
                    return resp ;
                }
                else if(error_code==11){
                    resp = Response.error(new UserNotExistsException("此用户不存在！")) ;
                    return resp ;
                }
            }

            // An "error" object takes precedence over the plain "msg" text when building the
            // VolleyError.
            ErrorInfo errorInfo = jsonObject.getObject("error",ErrorInfo.class) ;
            if(errorInfo!=null){
                VolleyError error = new VolleyError(errorInfo) ;
                resp = Response.error(error);
            }
            else {
                VolleyError error = new VolleyError(msg) ;
                resp = Response.error(error);
            }
        }
        return resp ;
    }

    @SuppressWarnings("unchecked")
    protected final T parseResponse(String data) {
        Log.d("xgw2", "response:" + data);
        QXResponse qxResponse = new QXResponse() ;
        com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSON.parseObject(data);
        qxResponse.setRootObject(jsonObject);
        long time = jsonObject.getLongValue("time");
        if(jsonObject.containsKey("pager")){
            com.alibaba.fastjson.JSONObject pagerObject = jsonObject.getJSONObject("pager");
            Pagination pagination = new Pagination() ;
            pagination.setPageNo(pagerObject.getIntValue("pageNo"));
            pagination.setPageCount(pagerObject.getIntValue("pageCount"));
            pagination.setRsCount(pagerObject.getIntValue("rsCount"));
            qxResponse.setPager(pagination);
        }
        qxResponse.setTime(time);
        Object res = jsonObject.get("response") ;
        if(res instanceof JSONObject){
            E t = (E) JSON.parseObject(((JSONObject) res).toJSONString(),genericClass) ;
            qxResponse.setResult(t);
        }
        else if(res instanceof JSONArray){
            List<E> list = null ;
            try {
                list = (List<E>) JSON.parseArray(((JSONArray) res).toJSONString(),genericClass);
            }catch (OutOfMemoryError error){
                Log.d("xgw2","ObjectRequest  parseResponse"+error.getMessage());
                list = new ArrayList<E>() ;
            }
            qxResponse.setResult(list);
        }
        else {
            qxResponse.setResult(res);
        }

        return (T) qxResponse;
    }

    @Override
    public void deliverError(VolleyError error) {
        onErrorResponse(error);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        return;
    }

    @Override
    protected void deliverResponse(T response) {
        try {
            onResponse(response);
        } catch (Exception e) {
            deliverError(new VolleyError(e.getMessage()));
        }
    }

    /**
     * Hook that WebService.request calls right after the request is queued.
     */
    public void onRequestStart() {
    }

    @Override
    public void onResponse(T response) {
        return;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers ;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A null map falls back to Volley's default headers, just as getParams falls back to no
        // form body.
        return headers == null ? super.getHeaders() : headers;
    }

}
