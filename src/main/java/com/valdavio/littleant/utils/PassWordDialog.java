/*
 * Wraps a transparent-themed AlertDialog around a custom layout with a title, an input field and
 * confirm and cancel buttons, and routes button taps to an OnDiaLogClickListener. Text given to
 * setMessage, setLeft, setRight and setEditText is stored in fields first and copied into the
 * views when setEditDialogAndShow inflates them, so the setters work before or after showing. The
 * confirm button rejects empty input with a toast; otherwise it dismisses the dialog and passes
 * the entered text to the listener. A Handler opens the soft keyboard 100 ms after the dialog is
 * shown.
 */
package com.valdavio.littleant.utils;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valdavio.littleant.CardApp;

import littleant.valdavio.com.littleant_classcard.R;

public class PassWordDialog implements View.OnClickListener {

	private Context context;
	private AlertDialog dialog;
	private TextView title, cancel, sure;
	private LinearLayout liearlayout;
	private String titleMessage;
	private ImageView image;
	private int res;
	private String editText;
	private EditText editMessage;
	/**
	 * leftMessage labels the confirm (sure) button and rightMessage labels the cancel button.
	 */
	private String leftMessage = "确定", rightMessage="取消";
	private OnDiaLogClickListener listener;
	/**
	 * Nothing in this class changes it, so confirming always dismisses the dialog and closes the
	 * keyboard.
	 */
	private boolean isDismissDialog = true;
	/**
	 * Bound to the looper of the thread that builds the dialog, so construct it on the main
	 * thread; it is used only for the delayed keyboard open.
	 */
	private Handler handler = new Handler();

	public PassWordDialog(Context context) {
		// A null context falls back to the application context from CardApp; the single
		// AlertDialog is created here and reused by every show.
		if (context == null) {
			this.context = CardApp.getContext();
			dialog = new AlertDialog.Builder(CardApp.getContext(),R.style.Theme_Transparent).create();
		} else {
			this.context = context;
			dialog = new AlertDialog.Builder(context,R.style.Theme_Transparent).create();
		}
	}
	
	/**
	 * 设置输入框信息
	 */
	public void setEditText(String message){
		this.editText = message;
		if (editMessage != null) {
			editMessage.setText(message);
		}
	}

	

	public int getRes() {
		return res;
	}

	public void setRes(int res) {
		this.res = res;
	}
	
	/**
	 * 显示输入框Dialog
	 */
	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	public void setEditDialogAndShow(boolean isShowCancel, final int inputType){
		// Each call inflates a new view and rebinds all view fields, so showing again replaces the
		// previous views.
		View view =  LayoutInflater.from(context).inflate(R.layout.password_dialog, null);
		title = (TextView) view.findViewById(com.rfid.readerdemo.R.id.title);
		liearlayout = (LinearLayout) view.findViewById(R.id.liearlayout);
		sure = (TextView) view.findViewById(R.id.edit_sure);
		cancel = (TextView) view.findViewById(R.id.edit_cancel);
		editMessage = (EditText) view.findViewById(R.id.edit_message);
		// inputType is an InputType constant from the caller, for example a password type to mask
		// the characters.
		editMessage.setInputType(inputType);
		cancel.setOnClickListener(this);
		sure.setOnClickListener(this);
		// Clears the window background so that only the layout's own drawing is visible.
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.setView(view);
		if (isShowCancel == false) {
			cancel.setVisibility(View.GONE);
		}else {
			cancel.setVisibility(View.VISIBLE);
		}
		sure.setText(leftMessage);
		cancel.setText(rightMessage);
		title.setText(titleMessage);
		editMessage.setText(editText);
		dialog.show();
		// Posting the keyboard request 100 ms later makes it run after dialog.show() has attached
		// the window and the input field.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				Utils.openSoftKeyboard(editMessage);
				
			}
		}, 100);
	}
	public void show(){
		
	}
	public AlertDialog getDialog(){
		return dialog;
	}

	public void setMessage(String message) {
		this.titleMessage = message;
		if (title != null) {
			title.setText(message);
		}
	}

	public void setLeft(String message) {
		this.leftMessage = message;
		if (sure != null) {
			sure.setText(message);
		}
	}

	public void setRight(String message) {
		this.rightMessage = message;
		if (cancel != null) {
			cancel.setText(message);
		}
	}

	public void dismiss() {
		dialog.dismiss();
	}
	
	/**
	 * Back-key cancelling and touch-outside cancelling are switched together.
	 */
	public void setCancelable(boolean flag){
		dialog.setCancelable(flag);
		dialog.setCanceledOnTouchOutside(flag);
	}

	@Override
	public void onClick(View v) {
		if (v == sure) {
			// Empty input shows a toast and keeps the dialog open; the text is not trimmed, so
			// whitespace-only input passes.
			if (editMessage != null && "".equals(editMessage.getText().toString())) {
				Toast.makeText(context, CardApp.getContext().getResources().getString(R.string.Please_enter_correctly), Toast.LENGTH_SHORT).show();
				return;
			}
			if (isDismissDialog){
				dialog.dismiss();
			}
			if (listener != null) {
				// editMessage is null only if setEditDialogAndShow never ran; then the callback
				// without a message is used.
				if (editMessage == null) {
					listener.onLeftButtonClick(dialog);
				}else {
					if (isDismissDialog) {
						Utils.closeSoftKeyboard(editMessage);
					}
					listener.onLeftButtonClick(dialog,editMessage.getText().toString());
				}
			} else {
				if (isDismissDialog) {
					dismiss();
				}
			}
		} else if (v == cancel) {
			// Cancel always dismisses the dialog and hides the keyboard before notifying; this
			// class never calls the two-argument onRightButtonClick.
			dialog.dismiss();
			if (editMessage != null) {
				Utils.closeSoftKeyboard(editMessage);
			}
			if (listener != null) {
				listener.onRightButtonClick(dialog);
			} else {
				dismiss();
			}
		}
	}

	public void setOnDiaLogClickListener(OnDiaLogClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Implementers must supply all four methods, even though onClick calls only three of them.
	 */
	public interface OnDiaLogClickListener {
		
		public void onLeftButtonClick(AlertDialog dialog);

		public void onRightButtonClick(AlertDialog dialog);
		
		public void onLeftButtonClick(AlertDialog dialog,String message);

		public void onRightButtonClick(AlertDialog dialog,String message);
	}

}
