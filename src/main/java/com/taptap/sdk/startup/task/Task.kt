package com.taptap.sdk.startup.task

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.startup.annotation.Initialize

/** An InitializeTask class with the full class names of the tasks it depends on. */
data class Task @JvmOverloads constructor(
    val name: String,
    val clazz: Class<out InitializeTask>,
    val async: Boolean = false,
    val priority: Int = 0,
    val dependsOn: Set<String> = emptySet(),
) {
    companion object {
        /**
         * [tasks] plus every task their dependsOn names (loaded by class name, with the names of
         * its own @Initialize), each after the tasks it depends on. A named task whose class is not
         * in the build is left out; a cycle throws IllegalStateException.
         */
        @JvmStatic
        fun order(tasks: List<Task>): List<Task> {
            val byClass = LinkedHashMap<String, Task>()
            val pending = ArrayDeque(tasks)
            while (pending.isNotEmpty()) {
                val task = pending.removeFirst()
                if (byClass.putIfAbsent(task.clazz.name, task) != null) continue
                task.dependsOn.filter { it !in byClass }.mapNotNullTo(pending, ::named)
            }
            val ordered = LinkedHashMap<String, Task>()
            val visiting = HashSet<String>()
            fun visit(task: Task) {
                if (task.clazz.name in ordered) return
                check(visiting.add(task.clazz.name)) { "init tasks depend on each other: ${task.clazz.name}" }
                task.dependsOn.mapNotNull { byClass[it] }.forEach(::visit)
                ordered[task.clazz.name] = task
            }
            byClass.values.forEach(::visit)
            return ordered.values.toList()
        }

        /** The task of the InitializeTask class [className], or null if it is not in the build. */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun named(className: String): Task? = try {
            val clazz = Class.forName(className) as Class<out InitializeTask>
            Task(clazz.simpleName, clazz, dependsOn = clazz.getAnnotation(Initialize::class.java)?.dependsOn?.toSet() ?: emptySet())
        } catch (e: ClassNotFoundException) {
            TapLogger.logi("TapSDK", "init task $className is not in this build")
            null
        }
    }
}
