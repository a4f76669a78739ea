/*
 * Administrator screen for the class card whose buttons all route through one onClick switch on
 * view id. It opens the log viewer or the send-to-device screen, locks or unlocks the system UI
 * through InstallApkUtils, resets the UI, or closes itself. Lock and unlock first persist their
 * mode code (1 or 2) to the "type" preferences and then apply the same code, so the stored value
 * matches the last choice made here.
 */
package com.valdavio.littleant.fragment;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.utils.InstallApkUtils;

import littleant.valdavio.com.littleant_classcard.R;

/**
 * 班牌管理员操作界面
 */
@SuppressLint("ValidFragment")
public class ClassAdministrators extends BaseFragment implements View.OnClickListener {
    private LinearLayout log_layout;
    private LinearLayout lock_layout;
    private LinearLayout unlock_layout;
    private LinearLayout logo_container;
    private LinearLayout resetLayout;
    private LinearLayout sendMessageLayout;
    private String url;
    /**
     * url is the log location handed on to LogTextContentFragment; it may be null.
     */
    public ClassAdministrators(String url) {
        this.url = url;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.admin_layout, container, false);
        log_layout = (LinearLayout) view.findViewById(R.id.log_layout);
        lock_layout = (LinearLayout) view.findViewById(R.id.lock_layout);
        unlock_layout = (LinearLayout) view.findViewById(R.id.unlock_layout);
        logo_container = (LinearLayout) view.findViewById(R.id.logo_container);
        resetLayout = (LinearLayout) view.findViewById(R.id.resetLayout);
        sendMessageLayout = (LinearLayout) view.findViewById(R.id.sendMessageLayout);
        log_layout.setOnClickListener(this);
        lock_layout.setOnClickListener(this);
        unlock_layout.setOnClickListener(this);
        resetLayout.setOnClickListener(this);
        logo_container.setOnClickListener(this);
        sendMessageLayout.setOnClickListener(this);
        return view;
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {

    }

    @Override
    protected boolean hasActionBar() {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.logo_container:
                finish();
                break;
            case R.id.log_layout:
                // Null and empty both lead to an empty string being passed, so the log fragment
                // never receives null; e.g. url=null opens LogTextContentFragment("").
                if(url!=null&&!"".equals(url)){
                    startFragment(new LogTextContentFragment(url));
                }else{
                    startFragment(new LogTextContentFragment(""));
                }
                break;
            case R.id.lock_layout:
                // The mode is saved before being applied, with 1 meaning lock here and 2 meaning
                // unlock below, the same codes passed to setHideOrShowSystemUi.
                setSharPreferencesType(1);
                InstallApkUtils.setHideOrShowSystemUi(getActivity(), 1);
                Toast.makeText(getActivity(), "状态栏已锁定成功", Toast.LENGTH_SHORT).show();
                break;
            case R.id.unlock_layout:
                setSharPreferencesType(2);
                InstallApkUtils.setHideOrShowSystemUi(getActivity(), 2);
                Toast.makeText(getActivity(), "状态栏已解锁成功", Toast.LENGTH_SHORT).show();
                break;
            case R.id.resetLayout:
                InstallApkUtils.resetUI(getActivity());
                break;
            case R.id.sendMessageLayout:
                startFragment(new SendMessageToDeviceFragment());
                break;

        }
    }

    /**
     * Writes the int under key "type" in the private preferences file "type"; commit writes
     * synchronously, so the value is stored when this returns.
     */
    private void setSharPreferencesType(int type){
        SharedPreferences sharedPreferences=getActivity().getSharedPreferences("type",getActivity().MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putInt("type",type);
        editor.commit();

    }
}
