/*
 * Runs MyWorker once through a test WorkManager and checks that it finishes SUCCEEDED and logs its
 * task message under the MyWorker tag.
 */
package org.cocos2dx.javascript.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** MyWorker run by WorkManager. */
@RunWith(RobolectricTestRunner.class)
public class MyWorkerTest {

    @Test
    public void workManagerRunsTheWorkerToSuccess() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // SynchronousExecutor runs the worker on the calling thread, so the worker has finished
        // once enqueue's result is read; setMinimumLoggingLevel lets WorkManager log at DEBUG.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setMinimumLoggingLevel(Log.DEBUG).setExecutor(new SynchronousExecutor()).build());
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MyWorker.class).build();
        WorkManager.getInstance(context).enqueue(request).getResult().get();

        WorkInfo info = WorkManager.getInstance(context).getWorkInfoById(request.getId()).get();
        assertEquals(WorkInfo.State.SUCCEEDED, info.getState());
        boolean logged = false;
        // Uses a contains match over every MyWorker message, so other lines under that tag do not
        // break it.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MyWorker")) {
            logged |= item.msg.contains("Performing long running task");
        }
        assertTrue(logged);
    }
}
