/*
 * Builds and queues the app's web-service calls. Each public method packs a "method" name and its
 * arguments into a map. request wraps that map as JSON in a single form field, adds version
 * headers and hands the caller's ObjectRequest to the shared Volley queue. Instances are cached
 * per application context, and replies are handled by the ObjectRequest's own callbacks.
 */
package com.valdavio.littleant.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.toolbox.ClearCacheRequest;
import com.valdavio.littleant.CardApp;
import com.valdavio.littleant.model.Apk;
import com.valdavio.littleant.model.ClassRoom;
import com.valdavio.littleant.model.LoginUser;
import com.valdavio.littleant.model.Users;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WebService {

    /**
     * Keyed by application context, so every context of one app shares one instance and its
     * request counter.
     */
    private static Map<Context,WebService> sMap = new HashMap<Context,WebService>() ;

    private Context mContext ;

    private long invokeCount = 0 ;

    private WebService(Context context){
        mContext = context ;
    }

    /**
     * A null context, or one without an application context, gets a fresh uncached instance with
     * no context. Its request calls do nothing and its getVersion returns 0.
     */
    public static WebService getInsance(Context context){
        if(context==null||context.getApplicationContext()==null){
            return new WebService(null) ;
        }
        Context c = context.getApplicationContext() ;
        WebService webService ;
        if(sMap.containsKey(c)) webService = sMap.get(c) ;
        else {
            sMap.put(c,new WebService(c)) ;
            webService = sMap.get(c) ;
        }
        return webService ;
    }

    /**
     * The request is tagged with this instance, so a queue cancelAll by that tag reaches every
     * call made through it.
     */
    private void request(Map<String, String> params,ObjectRequest<?, ?> r,Object tag){
        if(mContext==null) return ;
        r.setTag(tag);
        r.setRequestUrl(CardApp.WEBSERVICE_URL);
        // All arguments travel in one form field. Login with a and b is sent as
        // params={"method":"login","username":"a","password":"b"}, though key order may differ. A
        // null map sends no form body.
        if (params != null) {
            Map<String,String> prs = new HashMap<>() ;
            prs.put("params",JSON.toJSONString(params)) ;
            Log.d("xgw2","mater:"+params.get("method"));
            r.setParams(prs);
        }
        // LinkedHashMap keeps version before machineType; version is this app's versionCode from
        // getVersion.
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("version", getVersion() + "");
        headers.put("machineType", "android");
        r.setHeaders(headers);

        CardApp.getInstance(mContext).getVolleyUtils().getRequestQueue().add(r);
        // onRequestStart runs after the request is already on the queue.
        r.onRequestStart();
        invokeCount++ ;
        // 每 3000 次请求清理一次缓存
        if(invokeCount>=3000){
            // On the 3000th call the counter resets to 0 and a ClearCacheRequest with no callback
            // is queued to empty the queue's cache.
            invokeCount = 0 ;
            CardApp.getInstance(mContext).getVolleyUtils().getRequestQueue().add(new ClearCacheRequest(CardApp.getInstance(mContext).getVolleyUtils().getRequestQueue().getCache(),null)) ;
        }
    }

    /**
     * Reads this app's versionCode from the package manager; 0 when there is no context or the
     * lookup fails.
     */
    public int getVersion() {
        int versionCode = 0;
        if(mContext!=null){
            PackageManager manager;
            PackageInfo info;
            try {
                manager = mContext.getPackageManager();
                info = manager.getPackageInfo(mContext.getPackageName(), 0);
                versionCode = info.versionCode;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return versionCode;
    }

    /**
     * bind box
     * REQUEST:method:checkRepeatBindBox,mac,type
     */
    public void checkRepeatBindBox(ObjectRequest<ClassRoom, QXResponse<ClassRoom>> r,String mac,String type) {
        Map<String, String> map = new HashMap<>();
        map.put("method", "checkRepeatBindBox");
        map.put("mac",mac);
        map.put("type",type);
        request(map, r, this);
    }

    public void checkForUpdates3(ObjectRequest<Apk, QXResponse<Apk>> r,String identification,String type) {
        Map<String, String> map = new HashMap<>();
        map.put("method", "checkForUpdates3");
        // The identification argument is sent under the key "ident".
        map.put("ident",identification);
        map.put("type",type);
        request(map, r, this);
    }

    /**
     * 查询盒子管理的所有用户
     * REQUEST:method:getAllUserManagedByBox,mac
     */
    public void getAllUserManagedByBox(ObjectRequest<Users, QXResponse<List<Users>>> r,String mac) {
        Map<String, String> map = new HashMap<>();
        map.put("method", "getAllUserManagedByBox");
        map.put("mac",mac);
        request(map, r, this);
    }

    /**
     * 查询盒子管理的所有用户
     * REQUEST:method:getAllUserManagedByBox,mac,type
     */
    public void getAllUserManagedByBox(ObjectRequest<Users, QXResponse<List<Users>>> r,String mac,String type) {
        Map<String, String> map = new HashMap<>();
        map.put("method", "getAllUserManagedByBox");
        map.put("mac",mac);
        // Same call as the overload above plus a "type" key; that overload omits the key entirely
        // rather than sending an empty one.
        map.put("type",type);
        request(map, r, this);
    }

    /**
     * 检测更新
     * REQUEST:method:checkForUpdates2,type
     */
    public void checkForUpdates2(ObjectRequest<Apk, QXResponse<Apk>> r,String type) {
        Map<String, String> map = new HashMap<>();
        map.put("method", "checkForUpdates2");
        map.put("type",type);
        request(map, r, this);
    }
    /**
     * 查询课程时间安排
     * REQUEST:method:getClazzPlanTimeBySchoolId,sid
     */

    public void getClazzPlanTimeBySchoolId(ObjectRequest<JSONObject,QXResponse<JSONObject>> r,String sid) {
        Map<String, String> map = new HashMap<>();
        map.put("method", "getClazzPlanTimeBySchoolId");
        map.put("sid",sid);
        request(map, r, this);
    }

    /**
     * 登录
     * REQUEST:method:login,username,password
     */

    public void login(ObjectRequest<LoginUser, QXResponse<LoginUser>> r, String username, String psw) {
        Map<String, String> map = new HashMap<>();
        map.put("method", "login");
        // Username and password are placed in the params field as given.
        map.put("username", username);
        map.put("password", psw);
        request(map, r, this);
    }


    /**
     * 根据(手环)macaddress查询家长
     * REQUEST:method:findStudentParentByMacAddress,macAddress
     */

    public void findStudentParentByMacAddress(ObjectRequest<Users, QXResponse<List<Users>>> r, String macAddress) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("method", "findStudentParentByMacAddress");
        map.put("macAddress", macAddress);
        request(map, r, this);
    }

    /**
     * 手环考勤
     * REQUEST:method:attendByBracelet,mac,vid
     */

    public void attendByBracelet(ObjectRequest<Boolean, QXResponse<Boolean>> r, String vid, String mac) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("method", "attendByBracelet");
        // Call sites pass vid before mac; the keys sent are mac and vid.
        map.put("mac", mac);
        map.put("vid",vid);
        request(map, r, this);
    }



    /**
     * 手环考勤(房间-班级)
     * REQUEST:method:attendByBraceletRoomVersion,mac,cid
     */

    public void attendByBraceletRoomVersion(ObjectRequest<Boolean, QXResponse<Boolean>> r, String cid, String mac) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("method", "attendByBraceletRoomVersion");
        // Here cid comes before mac in the argument list.
        map.put("mac", mac);
        map.put("cid",cid);
        request(map, r, this);
    }

    /**
     * 根据手环MAC地址查询用户
     * REQUEST:method:findUserNameHexByBraceletMACAddress,macAddress
     */
    public void findUserNameHexByBraceletMACAddress(ObjectRequest<String, QXResponse<String>> r, String macAddress) {
        Map<String, String> map = new HashMap<String, String>();
        // With String as the result type, a plain string "response" reaches the caller unchanged,
        // while an object or array would be parsed into String.
        map.put("method", "findUserNameHexByBraceletMACAddress");
        map.put("macAddress", macAddress);
        request(map, r, this);
    }





}
