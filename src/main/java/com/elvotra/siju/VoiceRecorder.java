/*
 * Records one voice clip from the microphone into a new file, starting it on a background
 * AsyncTask and stopping it from the caller's thread. The static recordingAllowed flag blocks a
 * second start while a recorder runs, and stop, cancel or a failed start reset it. The background
 * start and the stop and cancel methods lock on the same instance. So a stop either cancels a
 * start that has not yet created its recorder or finds the running recorder. After stopRecording,
 * getOutputPath and getDurationText give the file and its formatted size.
 */
package com.elvotra.siju;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Vibrator;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VoiceRecorder {
    /**
     * In milliseconds, so 60 * 1000 is 60 seconds; it is passed to setMaxDuration for each new
     * recorder.
     */
    public static int maxDuration=60*1000;
    private MediaRecorder recorder;
    private  String fileNamePrefix="X00010010001";
    protected Context context;
    private String durationText,outputPath;
    private AsyncTask<Void, Void, Void> recordTask;
    RecordingListener listener;
    /**
     * Static, so one flag covers every instance; it is false from a successful start until stop or
     * cancel.
     */
    public static boolean recordingAllowed=true;

    protected VoiceRecorder(Context context,RecordingListener listener) {
        super();
        this.context = context;
        durationText="";
        outputPath="";
        this.listener=listener;
    }

    public static VoiceRecorder create(Context context,RecordingListener listener) {
        return new VoiceRecorder(context,listener);
    }

    /**
     * Returns null when external storage is not mounted, and start then records nothing. The name
     * is REC_ plus a timestamp down to the millisecond, so starts in different milliseconds get
     * different files.
     */
    private File createOutputFile() {
        if (!Environment.getExternalStorageState().equalsIgnoreCase(
                Environment.MEDIA_MOUNTED)) {
            return null;
        }
        File imagePath;
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS",
                Locale.US).format(new Date());
        String imageFileName = "REC_" + timestamp;
        imagePath = new File(StorageUtils.getSentAudiosFolder() + File.separator
                + imageFileName + ".mp3");

        return imagePath;
    }

    public String getDurationText(){
        return durationText;
    }

    /**
     * Clears the size text and path first, so values from an earlier recording are gone even if
     * this start records nothing.
     */
    public void start() {
        durationText="";
        outputPath="";
    recordTask = new AsyncTask<Void, Void, Void>() {

        @Override
        protected Void doInBackground(Void... params) {
            //start recording

            if(recordingAllowed) {
                try {
                    // A short 50 ms vibration; any failure, such as a missing vibrator service, is
                    // ignored so recording still goes ahead.
                    Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(50);
                }catch (Exception ignored){

                    }

                synchronized (VoiceRecorder.this) {
                    // A stop or cancel that came first leaves nothing to start.
                    if (isCancelled()) {
                        return null;
                    }
                    File outputFile = createOutputFile();
                    if (outputFile != null) {
                        outputPath = outputFile.getAbsolutePath();
                        recorder = new MediaRecorder();
                        recorder.setMaxDuration(maxDuration);
                        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        // AMR narrowband at 8000 Hz, one channel and 8000 bits per second.
                        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                        recorder.setAudioSamplingRate(8000);
                        recorder.setAudioEncodingBitRate(8000);
                        recorder.setAudioChannels(1);
                        recorder.setOutputFile(outputPath);
                        try {
                            recorder.prepare();
                        } catch (IOException e) {
                            // On prepare or start failure the flag stays true so a later start can try
                            // again, the listener is not notified, and the recorder is released so
                            // that a stop finds nothing recorded.
                            recordingAllowed = true;
                            recorder.release();
                            recorder = null;
                            return null;
                        }

                        try {
                            recorder.start();
                        } catch (Exception e) {
                            recordingAllowed=true;
                            recorder.release();
                            recorder = null;
                            return null;
                        }
                        // Cleared only after both prepare and start succeed. The listener is
                        // called here on the worker thread, not the main thread.
                        recordingAllowed=false;
                        if(listener!=null)
                        listener.onStartedRecord();
                    }
                }
            }
            return null;
        }
    }.execute();
}

    /**
     * Stops any recorder, then cancels the task with interruption and resets the flag even when
     * nothing was recording.
     */
    public synchronized void cancelRecording(){
        stopRecording();
        if(recordTask!=null)
            recordTask.cancel(true);
        recordingAllowed=true;
    }

    /**
     * Returns false when no recorder is active; a start still waiting to run is cancelled.
     * durationText holds the file size formatted by StorageUtils, read before stopping.
     */
    public synchronized boolean stopRecording(){
        if(recordTask!=null)
            recordTask.cancel(false);
        if(recorder!=null){
            File f=new File(outputPath);
            if(f.exists()){
                durationText=StorageUtils.formatFileSize(f.length());
            }
            try {
                // stop throws when no valid audio was captured, for example right after start;
                // that exception is ignored so release still runs.
                recorder.stop();
            }catch (Exception ignored){}
            recorder.release();
            recorder=null;
            recordingAllowed=true;
            return true;
        }
        return false;
    }

    public String getOutputPath() {
        return outputPath;
    }

    /**
     * Removes the file at the latest output path when it exists; the result of delete is not
     * checked.
     */
    void deleteOutputFile() {
        File f=new File(outputPath);
        if(f.exists()){
            try{
                f.delete();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    public interface RecordingListener{
        void onStartedRecord();
    }
}
