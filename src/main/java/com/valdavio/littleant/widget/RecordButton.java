/*
 * Records from the microphone while the button is held. A down touch starts a MediaRecorder
 * writing to one fixed cache file. An up touch stops it and reports the path, while a cancel stops
 * it without reporting. The recorder field is set only between a successful start and a stop, and
 * stopRecord returns early while it is null.
 */
package com.valdavio.littleant.widget;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Button;

import java.io.File;

/**
 * Press and hold to record AMR audio into the cache file record.amr; on release the file's path
 * goes to the OnFinishedRecordListener. A cancelled or failed recording hands nothing on.
 */
public class RecordButton extends Button {
    private MediaRecorder recorder;
    private String path;
    private OnFinishedRecordListener onFinishedRecordListener;

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnFinishedRecordListener(OnFinishedRecordListener onFinishedRecordListener) {
        this.onFinishedRecordListener = onFinishedRecordListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only down, up and cancel are handled; moves and other actions leave the recording
        // running.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                startRecord();
                break;
            case MotionEvent.ACTION_UP:
                setPressed(false);
                stopRecord(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                stopRecord(false);
                break;
        }
        // Consuming every event keeps the up or cancel coming to this view. Because
        // super.onTouchEvent is never called, click listeners do not fire.
        return true;
    }

    private void startRecord() {
        // The path is the same each time, so every recording overwrites the previous one.
        path = new File(getContext().getCacheDir(), "record.amr").getAbsolutePath();
        recorder = new MediaRecorder();
        try {
            // MediaRecorder requires this order: source, then format, then encoder, then output
            // file, then prepare, then start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(path);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            Log.e("RecordButton", "record failed", e);
            recorder.release();
            recorder = null;
        }
    }

    private void stopRecord(boolean finished) {
        // Covers a failed start, or an up or cancel with no recording in progress.
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when nothing was recorded (released too soon)
            finished = false;
        }
        // The recorder is released even when stop failed, so the microphone is freed in every
        // case.
        recorder.release();
        recorder = null;
        // Reports only a recording that stopped cleanly after a release, never one ended by
        // cancel.
        if (finished && onFinishedRecordListener != null) {
            onFinishedRecordListener.onFinishedRecord(path);
        }
    }

    public interface OnFinishedRecordListener {
        void onFinishedRecord(String audioPath);
    }
}
