/*
 * Shows log lines in a ListView. It starts with the constructor's url string as the first row,
 * when that string is non-empty, then appends each line that LogCatUtils reports. The listener is
 * registered in onActivityPrepared and removed in onDestroy. isLogSyncTime decides which of the
 * two log callbacks add rows: with the default false, only onLog lines appear. A subclass can
 * return true to show onLogSyncTime lines instead. Tapping the logo container finishes the
 * fragment.
 */
package com.valdavio.littleant.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valdavio.littleant.adapter.EXBaseAdapter;
import com.valdavio.littleant.base.BaseFragment;
import com.jaldero.bleControl.Utils.LogCatUtils;

import littleant.valdavio.com.littleant_classcard.R;

@SuppressLint("ValidFragment")
public class LogTextContentFragment extends BaseFragment implements OnClickListener{

	private ListView recyclerview_text;
	private LinearLayout logo_container;
	private LogTextRecyclerAdapter adapter;
	private String url;
	/**
	 * Kept so onDestroy can unregister the same listener instance that was added.
	 */
	private LogCatUtils.LogCatListener logCatListener;
	
	public LogTextContentFragment(String url) {
		super();
		this.url = url;
	}

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.log_text_layout, container, false);
		recyclerview_text = (ListView) view.findViewById(R.id.recyclerview_text);
		logo_container = (LinearLayout) view.findViewById(R.id.logo_container);
		logo_container.setOnClickListener(this);
		return view;
	}
	
	protected boolean hasBack() {
		return true;
	}
	
	@Override
	protected void onActivityPrepared(Bundle savedInstanceState) {
		// hasBack returns true here, so the logo container shows unless a subclass overrides it.
		if(hasBack()){
			logo_container.setVisibility(View.VISIBLE);
		}else{
			logo_container.setVisibility(View.GONE);
		}
		adapter = new LogTextRecyclerAdapter();
		recyclerview_text.setAdapter(adapter);
		if(url != null && !"".equals(url)){
			adapter.add(url);
			adapter.notifyDataSetChanged();
		}
		LogCatUtils.getInstance().addLogCatListener(logCatListener = new LogCatUtils.LogCatListener() {
			@Override
			public void onLog(final String log) {
				if(!isLogSyncTime()){
				// Log callbacks may arrive off the UI thread, so the adapter is changed only
				// inside runnables posted to handler.
				handler.post(new Runnable() {
					@Override
					public void run() {
						adapter.add(log);
						adapter.notifyDataSetChanged();
					}
				});
				}
			}

			@Override
			public void onLogSyncTime(final String log) {
				if(isLogSyncTime()){
					handler.post(new Runnable() {
						@Override
						public void run() {
							adapter.add(log);
							adapter.notifyDataSetChanged();
						}
					});
				}
			}
		});
	}

	protected boolean isLogSyncTime() {
		return false;
	}

	/**
	 * Used only through post, so handleMessage adds nothing. Posted runnables run on the looper of
	 * the thread that created the fragment.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LogCatUtils.getInstance().removeLogCatListener(logCatListener);
	}

	@Override
	protected boolean hasActionBar() {
		return false;
	}

	
	@Override
	public void onClick(View v) {
		if(v == logo_container){
			finish();
		}
	}
	
	public class LogTextRecyclerAdapter extends EXBaseAdapter<String> {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row is inflated only when no recycled view is offered. A recycled view already
			// carries its ViewHolder tag, so just the text is reset.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity())
						.inflate(R.layout.log_text_recyclerview_itme, null);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.title = (TextView) convertView
						.findViewById(R.id.text_log);
				convertView.setTag(viewHolder);

			}

			ViewHolder viewHolder = (ViewHolder) convertView.getTag();
			viewHolder.title.setText(getItem(position));

			return convertView;
		}

		public class ViewHolder {
			private TextView title;
		}
	}
}
