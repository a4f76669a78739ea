/*
 * Runs doInBackground on a pool of 20 threads shared by every instance and hands the result to
 * onPostExecute through a Handler. onPreExecute runs synchronously on the caller's thread before
 * the task is queued; tasks beyond 20 wait in the pool's queue.
 */
package com.valdavio.littleant.base;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 功能描述:线程池类ExecutorService，同一时刻只能运行指定数目的线程，
 *         如果有超过最大线程数的任务，将被添加到队列中等待
 */
public abstract class ExAsyncTask<ARG> {
	private static ExecutorService executors = Executors
			.newFixedThreadPool(20);

	abstract public ARG doInBackground();

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// 2 is the only code sent, from execute.
			if (msg.what == 2) {
				try {
					onPostExecute((ARG) msg.obj);
				} catch (ClassCastException e) {
				}
			}
		}
	};

	public void onPreExecute() {
	}

	public void onPostExecute(ARG result) {
	}

	public void execute() {
		onPreExecute();
		executors.execute(new Runnable() {
			@Override
			public void run() {
				ARG result = doInBackground();
				Message postMessage = new Message();
				postMessage.what = 2;
				postMessage.obj = result;
				handler.sendMessage(postMessage);
			}
		});
	}
}
