/*
 * Lets a teacher sign in and then write each listed student's watch MAC address onto an RFID card
 * through a serial reader. A successful login triggers a fetch of the users managed by this
 * device, keyed by its Wi-Fi MAC address, and only those with a watch enter the list. Tapping a
 * row's button strips the colons from the MAC and passes it to write. write needs the reader
 * opened in onActivityPrepared and plays the success or failure sound loaded there. On success it
 * stores a per-user flag in shared preferences, which the adapter reads to label each row's
 * button.
 */
package com.valdavio.littleant.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.valdavio.littleant.CardApp;
import com.valdavio.littleant.adapter.EXBaseAdapter;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.model.Bracelet;
import com.valdavio.littleant.model.LoginUser;
import com.valdavio.littleant.model.Users;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.utils.ExUploadImageUtils;
import com.valdavio.littleant.utils.Utils;
import com.rfid.reader.Reader;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.List;

import littleant.valdavio.com.littleant_classcard.R;

public class WriteNFCFragment extends BaseFragment implements View.OnClickListener {
    private Button tv_write;
    private ImageView im_closed;
    /**
     * Opened once in initDatas; stays null when the serial port cannot be opened.
     */
    private Reader reader;
    private EditText et_teacherAccount;
    private EditText et_teacherPassword;
    private ListView listView;
    private StudentAdapter mAdapter;
    private LinearLayout loginLayout;
    private LinearLayout studentLayout;

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.write_nfc_fragment_layout, container, false);
        tv_write = (Button) view.findViewById(R.id.tv_write);
        im_closed = (ImageView) view.findViewById(R.id.im_closed);
        loginLayout = (LinearLayout) view.findViewById(R.id.loginLayout);
        studentLayout = (LinearLayout) view.findViewById(R.id.studentLayout);
        et_teacherAccount = (EditText) view.findViewById(R.id.et_teacherAccount);
        et_teacherPassword = (EditText) view.findViewById(R.id.et_teacherPassword);
        listView = (ListView) view.findViewById(R.id.listView);
        // Every touch on the root schedules the keyboard to close 50 ms later; returning false
        // leaves the event unconsumed, so the touched views still handle it.
        view.findViewById(R.id.allLayout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                WriteNFCFragment.this.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Utils.closeSoftKeyboard(getActivity());
                    }
                }, 50);
                return false;
            }
        });
        tv_write.setOnClickListener(this);
        im_closed.setOnClickListener(this);
        return view;
    }

    @Override
    protected boolean hasActionBar() {
        return false;
    }

    /**
     * Created in onActivityPrepared and released in onDestroy; the two ids are the handles that
     * soundPool.load returns and play needs.
     */
    private SoundPool soundPool;
    private int successLoadId;
    private int failLoadId;

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        initDatas();
        // Up to three sounds can play at once, on the music stream.
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 100);
        successLoadId = soundPool.load(getActivity(), com.rfid.readerdemo.R.raw.success_sound_class_card, 1);
        failLoadId = soundPool.load(getActivity(), com.rfid.readerdemo.R.raw.fail_sound_class_card, 1);
        mAdapter = new StudentAdapter();
        listView.setAdapter(mAdapter);
        // Focus goes to the account field first, and the soft keyboard is toggled 200 ms later so
        // that it opens for that field.
        et_teacherAccount.requestFocus();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 200);

    }

    @Override
    public void onClick(View v) {
        // Both fields are trimmed, so input of only spaces counts as empty and stops here with a
        // toast before any request is made.
        if (v == tv_write) {
            final String teacherAccountString = et_teacherAccount.getText().toString().trim();
            String teacherPasswordString = et_teacherPassword.getText().toString().trim();
            if ("".equals(teacherAccountString)) {
                Toast.makeText(getActivity(), "请输入老师账号", Toast.LENGTH_SHORT).show();
                return;
            }
            if ("".equals(teacherPasswordString)) {
                Toast.makeText(getActivity(), "请输入密码", Toast.LENGTH_SHORT).show();
                return;
            }
            WebService.getInsance(getActivity()).login(new ObjectRequest<LoginUser, QXResponse<LoginUser>>() {
                @Override
                public void onRequestStart() {
                    super.onRequestStart();
                    showLoadingDialog();
                }

                @Override
                public void onResponse(QXResponse<LoginUser> response) {
                    super.onResponse(response);
                    dismissLoadingDialog();
                    // A null result is treated as rejected credentials; any non-null LoginUser
                    // counts as success and hides the login form before the student fetch starts.
                    if (response.getResult() != null) {
                        Toast.makeText(getActivity(), "登录成功", Toast.LENGTH_SHORT).show();
                        loginLayout.setVisibility(View.GONE);
                        getAllStudent();
                    } else {
                        Toast.makeText(getActivity(), "请正确输入老师账号", Toast.LENGTH_SHORT).show();
                    }
                }

                // Network or server failures give the same toast as a rejected login and leave the
                // form visible.
                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);
                    dismissLoadingDialog();
                    Toast.makeText(getActivity(), "请正确输入老师账号", Toast.LENGTH_SHORT).show();
                }
            }, teacherAccountString, teacherPasswordString);
        } else if (v == im_closed) {
            // The close icon ends the screen through BaseFragment.finish.
            finish();
        }
    }

    private void getAllStudent() {
        // The device is identified by its Wi-Fi MAC address from CardApp; the second argument is
        // always the literal "0".
        WebService.getInsance(getActivity()).getAllUserManagedByBox(new ObjectRequest<Users, QXResponse<List<Users>>>() {
            @Override
            public void onRequestStart() {
                super.onRequestStart();
                showLoadingDialog();
            }

            @Override
            public void onResponse(QXResponse<List<Users>> response) {
                super.onResponse(response);
                dismissLoadingDialog();
                // A null or empty list brings the login form back. Otherwise rows are added only
                // for users with a watch: of three users where one has no watch, two rows appear,
                // and if none has a watch the list stays empty with no toast.
                if (response.getResult() != null && response.getResult().size() != 0) {
                    studentLayout.setVisibility(View.VISIBLE);
                    for (int i = 0; i < response.getResult().size(); i++) {
                        if (response.getResult().get(i).getWatch() != null) {
                            mAdapter.add(response.getResult().get(i));
                        }
                    }

                } else {
                    loginLayout.setVisibility(View.VISIBLE);
                    Toast.makeText(getActivity(), "暂无绑定学生", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                dismissLoadingDialog();
                loginLayout.setVisibility(View.VISIBLE);
                // The error message goes through String.valueOf, so a null message is shown as the
                // text "null" instead of failing.
                Log.d("xgw2", "error:" + error.getMessage());
                Toast.makeText(getActivity(), String.valueOf(error.getMessage()), Toast.LENGTH_SHORT).show();
            }
        }, CardApp.getLocalMacAddressFromWifiInfo(getActivity()), "0");
    }

    /**
     * Opens the reader on the serial device at 9600 baud via Reader.getInstance; it may throw the
     * declared exceptions, which initDatas catches.
     */
    public Reader getReader() throws SecurityException,
            IOException, InvalidParameterException {
        final String device = "/dev/ttyS1";
        final int baudrate = 9600;
        return Reader.getInstance(device, baudrate);
    }

    /**
     * Any failure is only printed and reader stays null, so the screen still opens without a card
     * reader.
     */
    private void initDatas() {
        try {
            reader = getReader();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // soundPool is null when onActivityPrepared never ran.
        if (soundPool != null) {
            soundPool.release();
        }

    }

    /**
     * Writes data as one 16-byte block. The data must be non-empty and at most 16 bytes in the
     * platform default charset, and shorter data is padded with zero bytes. For a MAC of
     * AA:BB:CC:DD:EE:FF the caller passes AABBCCDDEEFF, 12 bytes, so bytes 12 to 15 of wData stay
     * zero.
     */
    private void write(long userId, String data) {
        if ("".equals(data)) {
            Toast.makeText(getActivity(), "请录入数据", Toast.LENGTH_SHORT).show();
            return;
        }
        byte[] send = data.getBytes();

        // The limit counts encoded bytes, not characters, so a multi-byte character uses more than
        // one of the 16 places.
        if (send.length > 16) {
            Toast.makeText(getActivity(), "数据超过16位", Toast.LENGTH_SHORT).show();
            return;
        }
        byte[] wData = new byte[16];

        int writeLength = send.length;
        for (int i = 0; i < writeLength; i++) {
            wData[i] = send[i];
        }
        byte[] password = {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};

        int result;

        // 写数据
        byte[] errCode = new byte[1];
        // Without an opened reader the write fails like a refused one.
        result = reader == null ? 1 : reader.Iso14443a_Write((byte) 0x01, (byte) 0x00,
                password, wData, errCode);
        // Any non-zero result, including the 1 used when reader is null, plays the fail sound and
        // leaves the row's flag unchanged.
        if (result != 0) {
            soundPool.play(failLoadId, 15, 15, 1, 0, 1.0f);
            Toast.makeText(getActivity(), "录入失败", Toast.LENGTH_SHORT).show();
        } else {
            // Marks the user as written, which relabels the row through the adapter refresh in
            // setHasWrite; the sound then plays once (loop 0) at normal rate.
            setHasWrite(userId);
            soundPool.play(successLoadId, 15, 15, 1, 0, 1.0f);
            Toast.makeText(getActivity(), "录入成功", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Flags live in the private preferences file sp_write_nfc, one boolean per user keyed by the
     * id as a decimal string. For example, user 42 is stored under "42", and users never written
     * read as false.
     */
    public boolean getHasWrite(long userId) {
        SharedPreferences sp_write_nfc = getActivity().getSharedPreferences("sp_write_nfc", Context.MODE_PRIVATE);
        return sp_write_nfc.getBoolean(userId + "", false);
    }

    /**
     * Only sets the flag to true, and nothing in this class clears it, so a student stays marked
     * after any later failed write. apply saves in the background, and notifyDataSetChanged makes
     * getView read the new flag.
     */
    public void setHasWrite(long userId) {
        SharedPreferences sp_write_nfc = getActivity().getSharedPreferences("sp_write_nfc", Context.MODE_PRIVATE);
        sp_write_nfc.edit().putBoolean(userId + "", true).apply();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Each row shows a student's avatar and name plus a write button whose label comes from
     * getHasWrite.
     */
    public class StudentAdapter extends EXBaseAdapter<Users> {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.write_nfc_item_layout, parent, false);
                holder.title = (TextView) convertView.findViewById(com.rfid.readerdemo.R.id.title);
                holder.write = (TextView) convertView.findViewById(R.id.write);
                holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
                convertView.setTag(holder);
            }
            // The holder is read back from the tag for both new and recycled views, so every row
            // binds the same way.
            holder = (ViewHolder) convertView.getTag();
            final Users user = getItem(position);
            if (user != null) {
                holder.avatar.setVisibility(View.VISIBLE);
                ExUploadImageUtils.getInstance(getActivity()).display(user.getAvatar(), holder.avatar);
                holder.title.setText(user.getName());

                // Rows already written get the re-entry label, and others get the first-entry
                // label.
                if (getHasWrite(user.getColUid())) {
                    holder.write.setText("重新录入");
                } else {
                    holder.write.setText("录入");
                }

                // The listener is set again on each bind, so a recycled row writes for the user
                // now at its position, not the one it showed before.
                holder.write.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Nothing is written when the user has no watch or an empty MAC. Removing
                        // the colons turns a 17-character MAC into 12 characters, which fits the
                        // 16-byte block.
                        if (user.getWatch() != null && !"".equals(user.getWatch().getMacAddress())) {
                            Bracelet watch = user.getWatch();
                            String macAddress = watch.getMacAddress();
                            macAddress = macAddress.replace(":", "");
                            write(user.getColUid(), macAddress);
                        }
                    }
                });
            }
            return convertView;
        }

        public class ViewHolder {
            public TextView title;
            public ImageView avatar;
            public TextView write;

        }
    }
}
