/*
 * Sends show, update and dismiss requests to the dialog screen, and passes key events on to a
 * single listener. The show methods build one explicit intent that carries the title, message and
 * type. If DialogActivity.instance is null or finishing, they start the activity with that intent.
 * Otherwise they send the same intent as a local broadcast to the running instance. The update and
 * dismiss methods only broadcast, so they have an effect only while a receiver is registered for
 * the action.
 */
package com.zendaza.utang.chart;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import com.telvitia.state.LogHelper;
import com.zendaza.utang.activity.DialogActivity;

/**
 * Drives DialogActivity through local broadcasts with the action "DialogActivity". The "Receiver"
 * extra selects the operation: 9001 dismiss, 9002 message, 9003 progress, 9004 show in the running
 * instance. The "type" extra is 8002 for loading and 8003 for a progress bar.
 */
public class ActivityDialogHandler {
    /**
     * Created on the first getInstance call. Later calls return it and ignore their context
     * argument.
     */
    private static ActivityDialogHandler instance;
    private Context appContext;
    private KeyEventListener keyListener;

    public ActivityDialogHandler(Context context){
        // Only the application context is kept, so the handler does not hold on to the activity
        // that was passed in.
        appContext = context.getApplicationContext();
    }
    public static ActivityDialogHandler getInstance(Context context){
        if(instance == null){
            instance = new ActivityDialogHandler(context);
        }
        return instance;
    }
    public void dismissDialog(){
        LogHelper.debug("ActivityDialogHandler","ActivityDialogHandler.dismiss()");
        Intent in = new Intent("DialogActivity");
        in.putExtra("Receiver", 9001);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(in);
    }
    public void updateProgress(int max, int progress){
        Intent in = new Intent("DialogActivity");
        in.putExtra("Receiver", 9003);
        in.putExtra("progress", progress);
        in.putExtra("progress_max", max);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(in);
    }
    public void dispatchKeyEvent(int keyCode, KeyEvent event){
        // keyListener is null until setKeyListener has been called, so that call must come first.
        keyListener.onKeyEvent(keyCode,event);
    }

    public void setKeyListener(KeyEventListener keyListener) {
        this.keyListener = keyListener;
    }

    public interface KeyEventListener{
        public void onKeyEvent(int keyCode, KeyEvent event);
    }

    public void showLoadingDialog(String message){
        LogHelper.debug("ActivityDialogHandler","ActivityDialogHandler.showLoadingDialog(" +
                "message = [" + message + "])");
        Intent intent = new Intent(appContext, DialogActivity.class);
        intent.putExtra("title","");
        intent.putExtra("message",message);
        intent.putExtra("type",8002);
        // Starting an activity from an application context rather than an activity context
        // requires FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        LogHelper.debug("ActivityDialogHandler","showLoadingDialog "+ DialogActivity.instance);
        // A live instance that is not finishing gets the request by broadcast instead of a second
        // activity launch.
        if(DialogActivity.instance == null || DialogActivity.instance.isFinishing()){
            appContext.startActivity(intent);
        }else{
            // The action lets the receiver's filter for "DialogActivity" match this intent, which
            // already holds title, message and type.
            intent.setAction("DialogActivity");
            intent.putExtra("Receiver",9004);
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        }
    }

    public void showProgressBarDialog(String message){
        Intent intent = new Intent(appContext, DialogActivity.class);
        intent.putExtra("title","");
        intent.putExtra("message",message);
        intent.putExtra("type",8003);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        LogHelper.debug("ActivityDialogHandler","showProgressBarDialog "+ DialogActivity.instance);
        // Same choice as in showLoadingDialog. Only the type differs: 8003 instead of 8002.
        if(DialogActivity.instance == null || DialogActivity.instance.isFinishing()){
            appContext.startActivity(intent);
        }else{
            intent.setAction("DialogActivity");
            intent.putExtra("Receiver",9004);
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        }
    }

    /**
     * Changes only the message text of an open dialog and sends no type, so it does not start the
     * activity.
     */
    public void updateMessage(String message) {
        Intent in = new Intent("DialogActivity");
        in.putExtra("Receiver", 9002);
        in.putExtra("message", message);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(in);
    }
}
