/*
 * Shows a grid of Users for the device identified by macAddress and opens a voice-message screen
 * for the user tapped. The list comes from the constructor when one is supplied; otherwise it is
 * fetched once through WebService.findStudentParentByMacAddress. After each fill, notifyEmpty
 * switches between the grid and an empty-state layout. The views must be inflated in
 * onCreateContentView before onActivityPrepared attaches the adapter.
 */
package com.valdavio.littleant.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.valdavio.littleant.adapter.EXBaseAdapter;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.model.Users;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.utils.ExUploadImageUtils;
import com.valdavio.littleant.widget.CircleImageView;
import com.valdavio.littleant.widget.WrapContentGridView;

import java.util.List;

import littleant.valdavio.com.littleant_classcard.R;

/**
 * The lint suppression is needed because data is passed through a non-default constructor rather
 * than arguments.
 */
@SuppressLint("ValidFragment")
public class BoundedParentFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private String macAddress="";
    private WrapContentGridView grid;
    private ImageView im_closed;
    private MyAdapter myAdapter;
    private LinearLayout ll_empty;
    private List<Users> userses;

    /**
     * Passing null users makes the fragment fetch them by macAddress; passing any list, even an
     * empty one, skips the network.
     */
    public BoundedParentFragment(String macAddress,List<Users> userses) {
        this.macAddress = macAddress;
        this.userses=userses;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        View inflate = inflater.inflate(R.layout.bounded_parent_layout, container, false);
        ll_empty = (LinearLayout) inflate.findViewById(R.id.ll_empty);
        grid = (WrapContentGridView) inflate.findViewById(R.id.grid);
        im_closed = (ImageView) inflate.findViewById(R.id.im_closed);
        im_closed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        return inflate;
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        grid.setOnItemClickListener(this);
        myAdapter = new MyAdapter();
        grid.setAdapter(myAdapter);
        // An empty supplied list shows ll_empty straight away without a request.
        if(userses!=null){
            myAdapter.addAll(userses);
            notifyEmpty();
        }else{
            initData();
        }
        }

    @Override
    protected boolean hasActionBar() {
        return false;
    }

    private void initData() {
        WebService.getInsance(getActivity()).findStudentParentByMacAddress(new ObjectRequest<Users, QXResponse<List<Users>>>() {
            @Override
            public void onRequestStart() {
                super.onRequestStart();
                showLoadingDialog();
            }

            @Override
            public void onResponse(QXResponse<List<Users>> response) {
                super.onResponse(response);
                dismissLoadingDialog();
                List<Users> usersList = response.getResult();
                if (usersList != null) {
                    // Clearing first keeps a repeated response from appending duplicates.
                    myAdapter.clear();
                    myAdapter.addAll(usersList);
                    notifyEmpty();
                }else{
                    // A null result leaves the adapter as it is, which is empty on the first load,
                    // so the empty layout is shown.
                    notifyEmpty();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                dismissLoadingDialog();
                // On error only a toast appears; neither the grid nor ll_empty has its visibility
                // changed here.
                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, macAddress);


    }

    /**
     * Visibility depends only on the adapter's current size, so it must be called after every
     * change to its data.
     */
    private void notifyEmpty() {
        List<Users> datas = myAdapter.getDatas();
        if (datas.size() == 0) {
            ll_empty.setVisibility(View.VISIBLE);
            grid.setVisibility(View.GONE);
        } else {
            ll_empty.setVisibility(View.GONE);
            grid.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position comes straight from the grid, so it indexes the adapter's data list.
        Users item = myAdapter.getItem(position);
        if(item!=null){
            finish();
            enterVoiceMessage(item);
        }
    }
    private void enterVoiceMessage(Users parent) {
        finish();
        // The same macAddress and the selected user are handed to the voice-message fragment.
        startFragment(new VoiceMessageFragment(macAddress,parent));
    }

    public class MyAdapter extends EXBaseAdapter<Users> {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // ViewHolder pattern: child views are looked up once per recycled row and cached in
            // the tag.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.push_topic_popwindow_type_item_layout, null);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                // This id is resolved through com.rfid.readerdemo.R, unlike tv_name, which uses
                // the app's own R.
                viewHolder.image = (CircleImageView) convertView.findViewById(com.rfid.readerdemo.R.id.image);
                convertView.setTag(viewHolder);
            }
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            Users item = getItem(position);
            viewHolder.tv_name.setText(item.getName());
            // Avatar loading is delegated to ExUploadImageUtils with the row's image view as
            // target.
            ExUploadImageUtils.getInstance(getActivity()).display(item.getAvatar(), viewHolder.image);
            return convertView;
        }

        public class ViewHolder {
            TextView tv_name;
            CircleImageView image;
        }
    }
}
