/*
 * Checks how Task.order sorts startup tasks by their dependencies: the first test expects a
 * dependency named only in another class's @Initialize annotation to be loaded and placed first,
 * and the second expects a two-task cycle to fail with IllegalStateException.
 */
package com.taptap.sdk.startup.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.login.LoginInitializeTask;
import com.taptap.sdk.startup.annotation.Initialize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {
    /**
     * An empty execute, so only the order of tasks is under test.
     */
    public static class A implements InitializeTask {
        public void execute(Context context, TapTapSdkOptions options) {
        }
    }

    @Initialize(dependsOn = {"com.taptap.sdk.login.LoginInitializeTask"})
    public static class Named extends A {
    }

    @Test
    public void tasksRunAfterTheTasksTheyNameWhichAreLoadedWithTheirOwnDependencies() {
        // The expected list leaves out the gid task named here, giving LoginInitializeTask
        // (reached through Named's annotation), then Named, then A.
        Task a = new Task("A", A.class, false, 0, Set.of(Named.class.getName(), "com.taptap.sdk.gid.GidInitializeTask"));
        List<String> order = Task.order(List.of(a)).stream().map(t -> t.getClazz().getName()).collect(Collectors.toList());
        assertEquals(List.of(LoginInitializeTask.class.getName(), Named.class.getName(), A.class.getName()), order);
    }

    @Test
    public void tasksThatDependOnEachOtherAreRefused() {
        // A needs Named and Named needs A, so no order exists.
        Task a = new Task("A", A.class, false, 0, Set.of(Named.class.getName()));
        Task named = new Task("Named", Named.class, false, 0, Set.of(A.class.getName()));
        assertThrows(IllegalStateException.class, () -> Task.order(List.of(a, named)));
    }
}
