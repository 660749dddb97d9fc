/*
 * Supplies the moment module's startup tasks: each call builds a new list holding one Task for
 * MomentInitializeTask.
 */
package com.taptap.sdk.initialize;

import com.taptap.sdk.moment.MomentInitializeTask;
import com.taptap.sdk.startup.task.Task;

import kotlin.collections.SetsKt;

import java.util.ArrayList;
import java.util.List;

public final class Sdk_tap_moment_TaskFactory {
    public final List<Task> create() {
        ArrayList<Task> arrayList = new ArrayList<>();
        // The set passed last names three other task classes by fully qualified name: the gid, db
        // and login initialize tasks.
        arrayList.add(new Task("MomentInitializeTask", MomentInitializeTask.class, false, 0, SetsKt.setOf("com.taptap.sdk.gid.GidInitializeTask", "com.taptap.sdk.db.DBInitializeTask", "com.taptap.sdk.login.LoginInitializeTask")));
        return arrayList;
    }
}
