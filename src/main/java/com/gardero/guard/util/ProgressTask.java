/*
 * AsyncTask base that shows a spinner dialog while load() runs on a worker thread. On the main
 * thread it then passes the result to onSuccess, or sends failures to handleError. An exception
 * from load() is posted through a Handler and sets `failed`, which stops onPostExecute from
 * calling onSuccess. Cancelling the dialog cancels the task, and onCancelled reports it as an
 * empty BizException. A frozen account sends the user to LoginActivity.
 */
package com.gardero.guard.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.gardero.guard.LoginActivity;
import com.gardero.guard.R;
import com.gardero.guard.api.exception.AccountFrozenException;
import com.gardero.guard.api.exception.BizException;

import java.io.IOException;

import org.json.JSONException;

import common.ui.toast.util.ToastUtils;

public abstract class ProgressTask<E> extends AsyncTask<Void, Void, E> {

    // 加载状态的dialog
    private AlertDialog progressDialog;
    // 是否显示加载状态，默认是
    private boolean showProgress = true;
    // 是否在错误时提示吐司，默认是
    private boolean showErrorToast = true;
    // 在doInBackground()方法执行过程中是否发生过异常
    private boolean failed = false;

    /**
     * The activity is the dialog's context, the toast target and the screen navigated away from
     * when the account is frozen.
     */
    protected Activity activity;

    public ProgressTask(Activity activity){

        this.activity = activity;
        // The dialog is built here but shown only in onPreExecute.
        initDialog();
    }


    private void initDialog(){
        progressDialog = new AlertDialog.Builder(activity,R.style.barcode_dialog).create();
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                // cancel(true) may interrupt the worker thread; AsyncTask then calls onCancelled
                // instead of onPostExecute.
                ProgressTask.this.cancel(true);
            }
        });
        // Touches outside the dialog don't dismiss it, but the back key still cancels it and so
        // cancels the task.
        progressDialog.setCanceledOnTouchOutside(false);
    }



    /**
     * 在子线程中（非主线程）执行异步任务，异步任务返回的结果在onPostExecute()中接收
     * 发生异常时通过Handler把异常发送给主线程处理，此时不再调用onSuccess()，异常由handleError()来处理
     */
    @Override
    protected E doInBackground(Void... params) {

        try {
            failed = false;
            return load();
        } catch (Exception e) {
            e.printStackTrace();
            // The null result still reaches onPostExecute; this flag makes it skip onSuccess
            // there.
            failed = true;
            // Message what 1 carries the exception as obj to the Handler, which calls handleError
            // on its own thread.
            handler.sendMessage(handler.obtainMessage(1, e));
        }
        return null;
    }

    /**
     * 加载
     * 返回类型由E决定
     */
    public abstract E load() throws AccountFrozenException, IOException, JSONException;

    /**
     * 在主线程处理doInBackground()中发生的异常
     */
    private Handler handler = new Handler() {

        // The Handler is created with the task, on that thread's looper, so handleError can touch
        // the UI when the task is built on the main thread.
        @Override
        public void handleMessage(Message msg) {
            // 异常在此都统一处理，就不在具体异步任务处理
            Exception e = (Exception) msg.obj;
            handleError(e);
        }
    };

    /**
     * 处理异步任务中发生的异常
     *
     * @param e 异常
     */
    protected void handleError(Exception e) {

        e.printStackTrace();
        // Exceptions from dismiss are swallowed so the error toast and redirect still happen.
        if(showProgress){
            try {
                progressDialog.dismiss();
            }
            catch (Exception e2) {
            }
        }
        // A frozen account skips the generic toast and gets its own message after navigating to
        // login.
        if(showErrorToast &&  !(e instanceof AccountFrozenException)){
            // 提示异常对应的描述信息
            ToastUtils.show(activity, ErrorMessages.toUserMessage(e));
        }
        if(e instanceof AccountFrozenException){

            ActivityNavigator.start(activity, LoginActivity.class);
            ToastUtils.show(activity, "您的账户已被冻结！");
        }

    }

    /**
     * 在异步任务没有发生异常时处理返回的数据
     */
    public abstract void onSuccess(E result);

    /**
     * 处理异步任务被取消时的UI
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();

        // The empty message makes toUserMessage return "", so the dialog is dismissed and the
        // toast text is empty.
        handleError(new BizException(""));
    }



    @Override
    protected void onPostExecute(E result) {
        super.onPostExecute(result);
        if(showProgress){
            try {
                progressDialog.dismiss();
            }
            catch (Exception e) {
            }
        }
        try {
            // When failed is set, the Handler has already reported the error.
            if (!failed) {
                onSuccess(result);
            }
        } catch (Exception e) {
            // Exceptions thrown by onSuccess are shown the same way as load() failures.
            handleError(e);
        }
    }



    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(showProgress){
            try {
                // Dismissing first keeps a dialog that is already showing from being shown twice.
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                progressDialog.show();
            }
            catch (Exception e) {
            }

            // The layout is set after show(), replacing the alert's own content with the spinner.
            Window window = progressDialog.getWindow();
            window.setContentView(R.layout.spinner_progress_bar_dialog);
        }

    }



}
