package com.valdavio.littleant.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jaldero.bleControl.ExBleManager;
import com.valdavio.littleant.base.BaseFragment;

import java.util.List;
import java.util.UUID;

import littleant.valdavio.com.littleant_classcard.R;

/**
 * 管理员向手环发送消息
 */
public class SendMessageToDeviceFragment extends BaseFragment implements View.OnClickListener, ExBleManager.BleMessageSendCallback {
    private LinearLayout logo_container;
    private EditText et_macAddress;
    private EditText et_messageContent;
    private Button bt_send;
    /**
     * UUID of the last queued text; results of other messages are not shown here.
     */
    private String messageUUID;

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.send_message_to_device_layout, container, false);
        logo_container = (LinearLayout) view.findViewById(R.id.logo_container);
        et_macAddress = (EditText) view.findViewById(R.id.et_macAddress);
        et_messageContent = (EditText) view.findViewById(R.id.et_messageContent);
        bt_send = (Button) view.findViewById(R.id.bt_send);
        logo_container.setOnClickListener(this);
        bt_send.setOnClickListener(this);
        return view;
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        ExBleManager.getInstance().addBleMessageSendCallback(this);
    }

    @Override
    protected boolean hasActionBar() {
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v == logo_container) {
            finish();
        } else if (v == bt_send) {
            String macAddress = et_macAddress.getText().toString().trim();
            String content = et_messageContent.getText().toString().trim();
            if ("".equals(macAddress)) {
                Toast.makeText(getActivity(), "请输入手环MAC地址", Toast.LENGTH_SHORT).show();
                return;
            }
            if ("".equals(content)) {
                Toast.makeText(getActivity(), "请输入消息内容", Toast.LENGTH_SHORT).show();
                return;
            }
            messageUUID = UUID.randomUUID().toString();
            ExBleManager.getInstance().sendMessage(macAddress, messageUUID, content, macAddress, "");
        }
    }

    private boolean isMine(ExBleManager.DeviceMessage message) {
        return message != null && "".equals(message.newName) && messageUUID != null
                && messageUUID.equals(message.messageUUID)
                && getActivity() != null;
    }

    @Override
    public void onSendFail(String macAddress, ExBleManager.DeviceMessage message) {
        if (isMine(message)) {
            Toast.makeText(getActivity(), "发送失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSendSuccess(String macAddress, ExBleManager.DeviceMessage message) {
        if (isMine(message)) {
            Toast.makeText(getActivity(), "发送成功", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onConnectFail(String macAddress, List<ExBleManager.DeviceMessage> messages) {
        for (ExBleManager.DeviceMessage message : messages) {
            if (isMine(message)) {
                Toast.makeText(getActivity(), "发送失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onConnectSuccess(String macAddress, String name) {

    }
}
