/*
 * Exposes methods to JavaScript in a WebView hosted by a BaseFragment and routes named requests
 * from the page to Java handlers. callHandler parses a JSON request and hands its method name to
 * onJsHandler. It sends results or errors back by loading a javascript: URL that calls Bridge.cb
 * with the request's callback id. onJsHandler stores the callback of the latest request, and
 * responseCallBack answers that request. The dialog methods post to the fragment because calls
 * from JavaScript arrive off the main thread.
 */
package com.valdavio.littleant.inf;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valdavio.littleant.activity.ClassCardNewPLVideoPlayActivity;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.fragment.WebViewFragment;

public class JSInterface {
    private BaseFragment mBaseFragment;
    /**
     * Bound to the looper of the thread that builds this object; responses pass through it before
     * reaching the fragment.
     */
    private Handler mHadler = new Handler();

    public JSInterface(BaseFragment baseFragment) {
        this.mBaseFragment = baseFragment;
    }

    @JavascriptInterface
    public void showLoading() {
        mBaseFragment.post(new Runnable() {
            @Override
            public void run() {
                mBaseFragment.showLoadingDialog();
            }
        });
    }

    /**
     * Only the exact string "false" makes the dialog non-cancelable; any other value shows the
     * default dialog.
     */
    @JavascriptInterface
    public void showLoading(final String cancelAble) {
        mBaseFragment.post(new Runnable() {

            @Override
            public void run() {
                if (cancelAble.equals("false")) {
                    mBaseFragment.showLoadingDialog(false);
                } else {
                    mBaseFragment.showLoadingDialog();
                }
            }

        });
    }

    @JavascriptInterface
    public void dismissLoading() {
        mBaseFragment.post(new Runnable() {

            @Override
            public void run() {
                mBaseFragment.dismissLoadingDialog();
            }

        });
    }

    /**
     * Unlike the dialog methods, this calls the fragment's finish directly on the calling thread.
     */
    @JavascriptInterface
    public void finish() {
        Log.d("xgw2", "finish");
        mBaseFragment.finish();
    }

    /**
     * The request needs a method field and may carry callbackId and errorbackId. For
     * {"method":"finish","callbackId":"3"} the fragment finishes, and id 3 is kept for a later
     * responseCallBack.
     */
    @JavascriptInterface
    public void callHandler(String data) {

        JSONObject object = JSON.parseObject(data);
        final String method = object.getString("method");
        final String callbackId = object.getString("callbackId");
        final String errorbackId = object.getString("errorbackId");
        try {
            onJsHandler(method, object, new JsHandlerCallback() {

                @Override
                public void onResponse(final String response) {
                    Log.d("kk", "to-----Response: " + response);
                    // Without a callbackId the response is dropped. Otherwise it hops through
                    // mHadler and then the fragment's post before loadUrl runs
                    // Bridge.cb[id](response). The cast requires the host fragment to be a
                    // WebViewFragment.
                    if (callbackId != null) {
                        mHadler.post(new Runnable() {

                            @Override
                            public void run() {
                                mBaseFragment.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        ((WebViewFragment) mBaseFragment).loadUrl("javascript:Bridge.cb[" + toJsString(callbackId) + "](" + toJsString(response) + ");");
                                    }
                                });
                            }
                        });
                    }
                }
            });
        } catch (final Exception e) {
            // Any exception from onJsHandler, including the one for an unknown method name, is
            // reported to errorbackId with its message; without that id it is ignored.
            if (errorbackId != null) {
                mBaseFragment.post(new Runnable() {

                    @Override
                    public void run() {
                        ((WebViewFragment) mBaseFragment).loadUrl("javascript:Bridge.cb[" + toJsString(errorbackId) + "](" + toJsString(e.getMessage()) + ");");
                    }
                });
            }
        }
    }

    /**
     * Matches the method name against a fixed set of names, and each known name calls its handler.
     * Any other name throws, which callHandler turns into an error callback. The callback is saved
     * first, so it replaces the previous one even when the name is unknown.
     */
    protected void onJsHandler(String method, JSONObject data, JsHandlerCallback callback) throws Exception {
        Log.d("xgw2", "method:" + method);
        saveCallBack(callback);

        if ("openNewPage".equals(method)) {
            openNewPager(data);

        } else if ("finish".equals(method)) {
            finish();

        } else if ("goBackWeb".equals(method)) {
            goBackWeb(data);
        } else if ("arrangementWork".equals(method)) {//出试卷
            arrangementWork(data);
        } else if ("callBackSubjectsId".equals(method)) {
            callBackSubjectsId();
        } else if ("pushSubjects".equals(method)) {//试题推送
            pushSubject(data);
        } else if ("viewGroupInformation".equals(method)) {//聊天群管理面板
            checkGroupInfo(data);
        } else if ("updateChatGroupName".equals(method)) {//更新群的名称
            updateChatGroupName(data);
        } else if ("delChatGroupMember".equals(method)) {//退群
            delChatGroupMember(data);
        } else if ("delGroupPerson".equals(method)) {//踢人
            delGroupPerson(data);
        } else if ("addGroupPerson".equals(method)) {//加人
            addGroupPerson(data);
        } else if ("changeOwener".equals(method)) {//转让群主
            changeOwener(data);
        } else if ("gotoNFCbyKK".equals(method)) {
            gotoNFC(data);
        } else if ("startPlayer".equals(method)) {
            // Opens the video player screen with the URL and the isClick flag as the extras
            // videopath and isClick.
            String url = data.getString("url");
            boolean isClick = data.getBoolean("isClick");
            Intent intent = new Intent();
            intent.setClass(mBaseFragment.getActivity(), ClassCardNewPLVideoPlayActivity.class);
            intent.putExtra("videopath", url);
            intent.putExtra("isClick", isClick);
            mBaseFragment.getActivity().startActivity(intent);

        } else if ("closePlayer".equals(method)) {
            // Sends a broadcast with the action closeActivity to any receiver registered for it.
            Intent intent = new Intent();
            intent.setAction("closeActivity");
            mBaseFragment.getActivity().sendBroadcast(intent);
        } else if ("adminentrance".equals(method)) {
            startAdministrators(data);
        } else if ("timeCheck".equals(method)) {
            timeCheck();
        } else {
            throw new Exception("没有找到" + method + "处理逻辑！");
        }
    }

    public void timeCheck() {

    }

    public void getAbCode(JSONObject data) {

    }

    public void gotoNFC(JSONObject data) {

    }

    public void changeOwener(JSONObject data) {

    }

    public void addGroupPerson(JSONObject data) {

    }

    public void delGroupPerson(JSONObject data) {

    }

    public void delChatGroupMember(JSONObject data) {

    }

    public void updateChatGroupName(JSONObject data) {

    }

    public void checkGroupInfo(JSONObject data) {

    }

    protected void openNewPager(JSONObject data) {

    }

    protected void pushSubject(JSONObject data) {

    }

    protected void callBackSubjectsId() {

    }

    protected void arrangementWork(JSONObject data) {

    }

    protected void goBackWeb(JSONObject data) {

    }

    protected void startMultipleChoice(JSONObject data) {

    }

    protected void startJudgeSubject(JSONObject data) {

    }

    protected void startShortAnswer(JSONObject data) {

    }

    protected void startSingleChoice(JSONObject data) {

    }

    protected void startSingleChoiceCloud(JSONObject data) {

    }

    protected void startMultipleChoiceCloud(JSONObject data) {

    }

    protected void startJudgeSubjectCloud(JSONObject data) {

    }

    protected void startShortAnswerCloud(JSONObject data) {

    }

    protected void startTeachingSelectClassesFragment(JSONObject data) {

    }

    protected void startTeachingVideoClass(JSONObject data) {

    }

    protected void startTeacherOpenElearningClassPagerFragment(JSONObject data) {

    }

    protected void startTeachScheduleFragment_my_all_subject(JSONObject data) {

    }

    protected void startEnterResouce(JSONObject data) {

    }

    protected void startenterSubject(JSONObject data) {

    }

    protected void startDiscussFragment(JSONObject data) {

    }

    protected void startTeacherOutdoorShouhuanFragment(JSONObject data) {

    }

    protected void startSiftTeacherFragment(JSONObject data) {

    }

    protected void startKSYRecordScreenFragment(JSONObject data) {

    }


    protected void startPublishedHomeworkListFragment(JSONObject data) {

    }

    protected void startHomeworkForCorrentFragment(JSONObject data) {

    }

    protected void startHomeworkDoneListFragment(JSONObject data) {

    }


    protected void startTeacherZuJuanListFragment(JSONObject data) {

    }

    protected void startExamFragment(JSONObject data) {

    }

    protected void startWebViewFragment(JSONObject data) {

    }

    protected void startAdministrators(JSONObject data) {

    }

    /**
     * Keeps a single callback, so a newer request overwrites it before an older one is answered.
     */
    private void saveCallBack(JsHandlerCallback callback) {
        this.callback = callback;
    }

    private static String toJsString(String value) {
        return JSON.toJSONString(String.valueOf(value))
                .replace("%", "\\u0025")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    private JsHandlerCallback callback;

    /**
     * Lets a handler answer later; does nothing when no request has been handled yet.
     */
    public void responseCallBack(String response) {
        if (callback != null) {
            callback.onResponse(response);
        }
    }

    /**
     * Receives the response text that callHandler forwards to the page's Bridge.cb.
     */
    public interface JsHandlerCallback {
        public void onResponse(String response);
    }
}
