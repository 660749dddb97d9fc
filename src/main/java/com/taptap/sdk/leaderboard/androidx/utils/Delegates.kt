package com.taptap.sdk.leaderboard.androidx.utils

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.taptap.sdk.leaderboard.LeaderboardInitializeTask
import com.taptap.sdk.leaderboard.androidx.LeaderboardFactory
import java.lang.ref.SoftReference
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** The view model of type VM kept in the store [storeProducer] gives, made on first use. */
internal inline fun <reified VM : ViewModel> viewModels(noinline storeProducer: () -> ViewModelStore): Lazy<VM> =
    lazy { ViewModelProvider.create(storeProducer(), LeaderboardFactory(LeaderboardInitializeTask.sdkOptions)).get(VM::class) }

/** A property that holds its value softly: it reads null once memory ran short. */
internal fun <T> softReference() = object : ReadWriteProperty<Any, T?> {
    private var reference: SoftReference<T>? = null

    override fun getValue(thisRef: Any, property: KProperty<*>): T? = reference?.get()

    override fun setValue(thisRef: Any, property: KProperty<*>, value: T?) {
        reference = value?.let { SoftReference(it) }
    }
}
