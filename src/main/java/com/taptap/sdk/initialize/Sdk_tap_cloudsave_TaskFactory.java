/*
 * Supplies the cloud save module's startup tasks: each call builds a new list holding one Task for
 * TapCloudSaveInitTask.
 */
package com.taptap.sdk.initialize;

import com.taptap.sdk.cloudsave.internal.TapCloudSaveInitTask;
import com.taptap.sdk.startup.task.Task;

import kotlin.collections.SetsKt;

import java.util.ArrayList;
import java.util.List;

public final class Sdk_tap_cloudsave_TaskFactory {
    public final List<Task> create() {
        ArrayList<Task> arrayList = new ArrayList<>();
        // The set passed last names one other task class, the login initialize task, by its fully
        // qualified name.
        arrayList.add(new Task("TapCloudSaveInitTask", TapCloudSaveInitTask.class, false, 0, SetsKt.setOf("com.taptap.sdk.login.LoginInitializeTask")));
        return arrayList;
    }
}
