/*
 * Runs asynchronous fetches across an ordered, immutable list of OAID sources and signals
 * completion exactly once. prefetchAll starts every source's fetchAsync in the loop without
 * waiting on any of them, and a shared pending counter drops as each source calls back or throws.
 * A single daemon scheduler thread runs a watchdog that fires onComplete after the timeout, and
 * the shared completed flag lets only the first of the two paths run it. getBestAvailable reads
 * cached values only, in insertion order.
 */
package com.tapsdk.tapad.internal.oaid;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * OAID 数据源链
 * <p>
 * 按优先级依次分发异步预取，状态机通过 fetchAsync 回调驱动。
 */
public final class OaidSourceChain {
	private static final String TAG = "OaidSourceChain";
	private static final long DEFAULT_COMPLETION_TIMEOUT_MS = 15_000L;
	/**
	 * Shared by every chain; when the timeout wins, onComplete runs on this single thread, so long
	 * callbacks delay the other chains' watchdogs.
	 */
	private static final java.util.concurrent.ScheduledExecutorService COMPLETION_WATCHDOG =
			Executors.newSingleThreadScheduledExecutor(runnable -> {
				Thread thread = new Thread(runnable, "TapAd-OaidCompletion");
				thread.setDaemon(true);
				return thread;
			});

	private final List<OaidSource> sources;

	private OaidSourceChain(List<OaidSource> sources) {
		// Copies the builder's list, so later addSource calls on the same builder do not change a
		// chain already built.
		this.sources = Collections.unmodifiableList(new ArrayList<>(sources));
	}

	/**
	 * 异步预取所有数据源
	 */
	public void prefetchAll(Context context) {
		prefetchAll(context, null);
	}

	/**
	 * 异步预取所有数据源，所有 source 完成（或超时）后调用 onComplete。
	 *
	 * @param context   上下文
	 * @param onComplete 所有源完成时的回调
	 */
	public void prefetchAll(Context context, Runnable onComplete) {
		prefetchAll(context, onComplete, DEFAULT_COMPLETION_TIMEOUT_MS);
	}

	/**
	 * 异步预取所有数据源，带 watchdog：超过 timeoutMs 后强制调用 onComplete，避免慢源永久卡住链。
	 *
	 * @param onComplete 所有源完成时的回调
	 * @param timeoutMs  最长等待完成的毫秒
	 */
	public void prefetchAll(Context context, Runnable onComplete, long timeoutMs) {
		// Checked before the empty-list shortcut, so a non-positive timeout throws even when there
		// are no sources.
		if (timeoutMs <= 0) {
			throw new IllegalArgumentException("completionTimeoutMs must be positive");
		}
		if (sources.isEmpty()) {
			if (onComplete != null) {
				// With no sources, onComplete runs synchronously on the caller's thread.
				onComplete.run();
			}
			return;
		}
		final java.util.concurrent.atomic.AtomicInteger pending =
				new java.util.concurrent.atomic.AtomicInteger(sources.size());
		final java.util.concurrent.atomic.AtomicBoolean completed =
				new java.util.concurrent.atomic.AtomicBoolean(false);
		// Without a callback no watchdog is scheduled; sources are still counted down, but nothing
		// is notified.
		final java.util.concurrent.ScheduledFuture<?> watchdog = onComplete == null ? null :
				COMPLETION_WATCHDOG.schedule(() -> {
					if (completed.compareAndSet(false, true)) {
						onComplete.run();
					}
				}, timeoutMs, TimeUnit.MILLISECONDS);
		for (OaidSource src : sources) {
			// Guards against one source calling back twice, or calling back and then throwing;
			// with two sources, a double callback from one would drop pending 2→1→0 while the
			// other was still fetching.
			final java.util.concurrent.atomic.AtomicBoolean sourceCompleted =
					new java.util.concurrent.atomic.AtomicBoolean(false);
			try {
				src.fetchAsync(context, oaid -> completeSource(
						sourceCompleted, pending, completed, watchdog, onComplete));
			} catch (Throwable t) {
				// A source that throws while starting counts as finished, so it cannot hold the
				// chain open until the timeout.
				completeSource(sourceCompleted, pending, completed, watchdog, onComplete);
			}
		}
	}

	private static void completeSource(java.util.concurrent.atomic.AtomicBoolean sourceCompleted,
									   java.util.concurrent.atomic.AtomicInteger pending,
									   java.util.concurrent.atomic.AtomicBoolean completed,
									   java.util.concurrent.ScheduledFuture<?> watchdog,
									   Runnable onComplete) {
		if (!sourceCompleted.compareAndSet(false, true)) {
			return;
		}
		if (pending.decrementAndGet() == 0 && onComplete != null) {
			if (watchdog != null) {
				// cancel(false) does not interrupt a watchdog that is already running; the
				// completed check below then decides which path runs onComplete.
				watchdog.cancel(false);
			}
			if (completed.compareAndSet(false, true)) {
				onComplete.run();
			}
		}
	}

	/**
	 * 获取最高优先级的可用 OAID
	 */
	public String getBestAvailable() {
		// Fetches nothing; returns the first non-empty cached value, or an empty string when every
		// cache is empty.
		for (OaidSource src : sources) {
			String oaid = src.getCached();
			if (!TextUtils.isEmpty(oaid)) {
				return oaid;
			}
		}
		return "";
	}

	/**
	 * 链构建器
	 */
	public static final class Builder {
		private final List<OaidSource> sources = new ArrayList<>();

		/**
		 * Neither nulls nor duplicates are rejected; a source added twice is fetched and counted
		 * twice.
		 */
		public Builder addSource(OaidSource source) {
			sources.add(source);
			return this;
		}

		public OaidSourceChain build() {
			return new OaidSourceChain(sources);
		}
	}
}
