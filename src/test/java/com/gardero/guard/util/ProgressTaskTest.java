/*
 * Exercises ProgressTask, which behaves as an AsyncTask: it shows a dialog on its activity, runs
 * load off the main thread and delivers the result to onSuccess. The task helper wraps a lambda as
 * load and records which thread it ran on and what onSuccess received, and finish waits for the
 * background work to end. An error must dismiss the dialog and show one toast from ErrorMessages.
 * A frozen account must open LoginActivity with its own toast instead, and cancelling the dialog
 * must cancel the task without calling onSuccess.
 */
package com.gardero.guard.util;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;

import com.gardero.guard.LoginActivity;
import com.gardero.guard.api.exception.AccountFrozenException;
import com.gardero.guard.api.exception.BizException;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.text.ParseException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProgressTaskTest {

    /**
     * A plain Activity is enough as host, since the tests only need it to carry the dialog, the
     * toasts and the LoginActivity start.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private String success;
    /**
     * Set inside load, so it records the thread that load actually ran on.
     */
    private boolean offMainThread;

    /**
     * Lets each test supply load's body, including throwing any of the checked exceptions load
     * declares.
     */
    private interface Load {
        String call() throws AccountFrozenException, IOException, JSONException;
    }

    private ProgressTask<String> task(final Load load) {
        return new ProgressTask<String>(activity) {
            @Override
            public String load() throws AccountFrozenException, IOException, JSONException {
                offMainThread = Looper.myLooper() != Looper.getMainLooper();
                return load.call();
            }

            @Override
            public void onSuccess(String result) {
                success = result;
            }
        };
    }

    /** 等后台 load() 结束，并让主线程处理它发回的消息 */
    private static void finish(ProgressTask<String> task) throws InterruptedException {
        // Polls up to 250 times at 20 ms, about five seconds, idling the main looper each round;
        // without idling, the paused looper never runs the completion step and the status stays
        // RUNNING.
        for (int i = 0; i < 250 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    @Test
    public void loadRunsInBackgroundBehindDialogThenOnSuccess() throws Exception {
        ProgressTask<String> task = task(() -> "ok");
        task.execute();
        // The dialog must already be showing right after execute, before load has finished.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        finish(task);
        assertTrue(offMainThread);
        assertEquals("ok", success);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void errorDismissesDialogAndToastsItsMessage() throws Exception {
        ProgressTask<String> task = task(() -> {
            throw new IOException("timeout");
        });
        task.execute();
        finish(task);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // An IOException maps to the read-timeout text whatever its own message is.
        assertEquals("网络读取超时", ShadowToast.getTextOfLatestToast());
        assertNull(success);
    }

    @Test
    public void errorMessagesFollowTheRules() {
        // IOException gives a network-timeout text, JSONException a server-data parse failure,
        // BizException its own message, ParseException a date-format error, and anything else the
        // unknown-error prefix plus its message, so "boom" becomes 未知错误:boom.
        assertEquals("网络读取超时", ErrorMessages.toUserMessage(new IOException("x")));
        assertEquals("服务器数据解析失败", ErrorMessages.toUserMessage(new JSONException("x")));
        assertEquals("余额不足", ErrorMessages.toUserMessage(new BizException("余额不足")));
        assertEquals("日期格式出错", ErrorMessages.toUserMessage(new ParseException("x", 0)));
        assertEquals("未知错误:boom", ErrorMessages.toUserMessage(new IllegalStateException("boom")));
    }

    @Test
    public void frozenAccountOpensLoginWithItsOwnToast() throws Exception {
        ProgressTask<String> task = task(() -> {
            throw new AccountFrozenException();
        });
        task.execute();
        finish(task);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Exactly one toast, so the frozen-account text replaces the generic error toast rather
        // than adding to it.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("您的账户已被冻结！", ShadowToast.getTextOfLatestToast());
        assertNull(success);
    }

    @Test
    public void cancellingDialogCancelsTask() throws Exception {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch never = new CountDownLatch(1);
        // Load signals that it has started, then blocks on a latch that nobody counts down; the
        // test relies on cancellation interrupting it, and its late result must then be dropped.
        ProgressTask<String> task = task(() -> {
            started.countDown();
            try {
                never.await();
            } catch (InterruptedException e) {
                // 取消时被中断
            }
            return "late";
        });
        task.execute();
        // Waiting for the start makes cancellation hit a running load, not a task that has not
        // begun.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        ShadowDialog.getLatestDialog().cancel();
        finish(task);
        assertTrue(task.isCancelled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(success);
    }
}
