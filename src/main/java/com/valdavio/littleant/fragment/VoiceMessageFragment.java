/*
 * Records a voice clip, uploads it, and then pushes a message that points at the uploaded file to
 * a device. When recording finishes, the RecordButton listener calls upLoadVoice. That method
 * builds multipart parameters from the audio file on a background thread, then posts them to the
 * upload URL with HttpUtils. If the upload succeeds, the server's reply text is passed to
 * sendVoiceMessage as the remote path and the fragment closes. The device address and the
 * recipient id are fixed at construction and reused for every send.
 */
package com.valdavio.littleant.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valdavio.littleant.CardApp;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.base.ExAsyncTask;
import com.valdavio.littleant.base.OrderRequestParams;
import com.valdavio.littleant.client.ClassCardMsgConnection;
import com.valdavio.littleant.model.Users;
import com.valdavio.littleant.protocol.ClassCardProtocol;
import com.valdavio.littleant.utils.ExUploadImageUtils;
import com.valdavio.littleant.widget.CircleImageView;
import com.valdavio.littleant.widget.RecordButton;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import littleant.valdavio.com.littleant_classcard.R;

public class VoiceMessageFragment extends BaseFragment implements View.OnClickListener {
    private Users parent;
    private String macAddress;
    private String toUsersId;

    private RecordButton tv_start_voice;
    private ImageView im_closed;
    private CircleImageView image;
    private TextView tv_name;

    /**
     * parent must be non-null here, because its uid is read right away. Concatenating with ""
     * turns the numeric uid into the string that is sent as toUserId.
     */
    public VoiceMessageFragment(String macAddress, Users parent) {
        this.macAddress = macAddress;
        this.parent = parent;
        this.toUsersId = parent.getColUid() + "";
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.voice_message_fragment_layotu, container, false);
        tv_start_voice = (RecordButton) view.findViewById(R.id.tv_start_voice);
        im_closed = (ImageView) view.findViewById(R.id.im_closed);
        image = (CircleImageView) view.findViewById(com.rfid.readerdemo.R.id.image);
        tv_name = (TextView) view.findViewById(R.id.tv_name);
        im_closed.setOnClickListener(this);
        // Uploading starts only when a recording has finished, and it receives the path of the
        // recorded file.
        tv_start_voice.setOnFinishedRecordListener(new RecordButton.OnFinishedRecordListener() {
            @Override
            public void onFinishedRecord(String audioPath) {
                upLoadVoice(audioPath);
            }
        });
        return view;
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        if (parent != null) {
            // The avatar and name are filled in only here, after the activity is ready and the
            // views from onCreateContentView exist.
            ExUploadImageUtils.getInstance(getActivity()).display(parent.getAvatar(), image);
            tv_name.setText(parent.getName());
        }
    }

    @Override
    protected boolean hasActionBar() {
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v == im_closed) {
            finish();
        }
    }

    /**
     * The file stream is opened in doInBackground, so the file is never read on the UI thread. The
     * network send starts from onPostExecute, and HttpUtils delivers its callbacks asynchronously.
     */
    private void upLoadVoice(final String path) {
        new ExAsyncTask<OrderRequestParams>() {
            @Override
            public void onPreExecute() {
                super.onPreExecute();
                // The loading dialog stays up through both the file step and the upload. Every
                // exit path below dismisses it: open failure, upload failure or upload success.
                showLoadingDialog();
            }

            @Override
            public OrderRequestParams doInBackground() {
                OrderRequestParams params = new OrderRequestParams();
                try {
                    InputStream in = new FileInputStream(path);
                    // The declared length is whatever available() reports for the file stream. The
                    // uploaded file name is always "1.amr", whatever the local path is.
                    params.addBodyParameter("file", in, in.available(), "1.amr");
                    params.addBodyParameter("fileFileName", "1.amr");
                } catch (IOException e) {
                    e.printStackTrace();
                    // Returning null is the signal that tells onPostExecute to skip the upload.
                    dismissLoadingDialog();
                    return null;
                }
                return params;
            }

            @Override
            public void onPostExecute(OrderRequestParams params) {
                // A null value means the audio file could not be opened, so no request is sent.
                if (params == null) {
                    return;
                }
                HttpUtils http = new HttpUtils();
                http.send(HttpRequest.HttpMethod.POST, CardApp.UPLOAD_URL_NEW, params,
                        new RequestCallBack<String>() {
                            @Override
                            public void onFailure(HttpException erro, String smg) {
                                dismissLoadingDialog();
                                // The library's failure message is shown as it is, and the
                                // fragment stays open so the user can record again.
                                Toast.makeText(getActivity(), smg, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onSuccess(ResponseInfo<String> res) {
                                dismissLoadingDialog();
                                // The response body is taken whole as the remote path of the
                                // stored clip. It is not parsed or checked before it is forwarded.
                                sendVoiceMessage(res.result);
                            }

                            @Override
                            public void onLoading(long total, long current, boolean isUploading) {
                            }
                        });
            }
        }.execute();
    }

    /**
     * 发送语音消息
     */
    private void sendVoiceMessage(String path) {
        // The message carries three fields: the uploaded path, the recipient uid captured in the
        // constructor, and the target device's MAC address.
        ClassCardProtocol smartBraceletProtocol = new ClassCardProtocol("braceletBoxPushVoiceMessage");
        smartBraceletProtocol.put("path", path);
        smartBraceletProtocol.put("toUserId", toUsersId);
        smartBraceletProtocol.put("macAddress", macAddress);
        ClassCardMsgConnection.getInstance(getActivity()).send(smartBraceletProtocol);
        // The success toast appears as soon as the send call returns. Right after it, finish
        // closes this fragment.
        Toast.makeText(getActivity(), "消息发送成功", Toast.LENGTH_SHORT).show();
        finish();
    }
}
