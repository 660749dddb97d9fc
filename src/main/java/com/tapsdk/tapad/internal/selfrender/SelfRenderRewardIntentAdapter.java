/*
 * Tracks one reward-ad interaction at a time, from a click request through the user leaving the
 * reward activity and coming back, and shows a 1px transparent dialog over that activity while a
 * media pause is requested. Most public entry points repost themselves to the main looper, so the
 * state fields are only touched on the main thread. An armed interaction becomes AWAY when the
 * bound activity pauses or the observed window loses focus. It then reports a return on resume or
 * when focus comes back. If it is not AWAY within five seconds, it reports that the interaction
 * did not start. bind supplies the activity that the click and pause paths need, and release
 * unregisters everything and turns the other entry points into no-ops.
 */
package com.tapsdk.tapad.internal.selfrender;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.util.List;

final class SelfRenderRewardIntentAdapter
	implements Application.ActivityLifecycleCallbacks
{
	private static final String TAG = "SelfRenderRewardIntentAdapter";
	/**
	 * Ids created in onProviderClickObserved come from this range and wrap back to the minimum
	 * after the maximum.
	 */
	private static final int PROVIDER_CALLBACK_INTERACTION_ID_MIN = 1_000_000_000;
	private static final int PROVIDER_CALLBACK_INTERACTION_ID_MAX = 2_000_000_000;
	/**
	 * An ARMED interaction that has not gone AWAY within this time expires.
	 */
	private static final long INTERACTION_ARM_TIMEOUT_MS = 5_000L;
	private static final int PAUSE_PROBE_SIZE_PX = 1;

	/**
	 * IDLE means nothing is tracked, ARMED means waiting for the user to leave, and AWAY means
	 * waiting for the user to return.
	 */
	public enum InteractionState
	{
		IDLE,
		ARMED,
		AWAY
	}

	private final ProviderEventSink eventSink;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Weak references keep the adapter from holding the activity or focus view alive.
	 */
	private WeakReference<Activity> rewardActivity = new WeakReference<>(null);
	private WeakReference<View> interactionFocusView = new WeakReference<>(null);
	private Application registeredApplication;
	private Dialog pauseProbeWindow;
	private InteractionState interactionState = InteractionState.IDLE;
	private int activeInteractionId;
	/**
	 * The counter is incremented before use, so the first generated id is MIN + 1.
	 */
	private int nextProviderCallbackInteractionId = PROVIDER_CALLBACK_INTERACTION_ID_MIN;
	private boolean mediaPauseRequested;
	private boolean released;

	public SelfRenderRewardIntentAdapter(ProviderEventSink eventSink)
	{
		this.eventSink = eventSink;
	}

	public void bind(Activity activity)
	{
		if (Looper.myLooper() != Looper.getMainLooper())
		{
			mainHandler.post(() -> bind(activity));
			return;
		}
		if (released || !isUsable(activity))
		{
			return;
		}
		final Activity previous = rewardActivity.get();
		rewardActivity = new WeakReference<>(activity);
		registerLifecycleCallbacks(activity.getApplication());
		// Moving to a different activity dismisses any probe that is still attached to the old
		// one.
		if (previous != activity)
		{
			dismissPauseProbeWindowOnMain();
		}
		// While a probe is showing, focus is watched on the probe's window, so the observer is not
		// moved back to the activity.
		if (pauseProbeWindow == null || !pauseProbeWindow.isShowing())
		{
			observeInteractionFocus(activity.getWindow().getDecorView());
		}
		// A pause requested before this activity was bound takes effect now.
		if (mediaPauseRequested)
		{
			showPauseProbeWindowOnMain();
		}
	}

	public void onProviderClickRequest(
		int interactionId,
		int actionCode,
		View source,
		List<View> interactionViews)
	{
		if (Looper.myLooper() != Looper.getMainLooper())
		{
			mainHandler.post(() -> onProviderClickRequest(
				interactionId,
				actionCode,
				source,
				interactionViews));
			return;
		}
		if (released)
		{
			return;
		}
		// With no live activity, the failure is reported and nothing is armed.
		if (!isUsable(rewardActivity.get()))
		{
			emitClickRequestFailed(
				interactionId,
				actionCode,
				"Reward provider action surface is unavailable");
			return;
		}
		// A non-positive id is not tracked: it is neither armed nor followed by event 25.
		if (interactionId > 0)
		{
			armInteraction(interactionId, "core_intent");
		}
		// Arming first puts the expiry timer and AWAY detection in place before the action runs.
		final boolean delivered = ProviderMotionAction.performRewardIntent(
			actionCode,
			source,
			interactionViews);
		if (!delivered)
		{
			if (interactionId > 0)
			{
				// Returning to IDLE makes the pending expiry a no-op, so a failed delivery reports
				// only the click failure.
				clearInteraction(interactionId);
			}
			emitClickRequestFailed(
				interactionId,
				actionCode,
				"Reward provider click bridge is unavailable");
			return;
		}
		if (interactionId <= 0)
		{
			return;
		}
		if (eventSink != null)
		{
			eventSink.accept(ProviderEvent.simple(
				25,
				interactionId));
		}
	}

	public void onProviderVideoPauseRequest()
	{
		if (Looper.myLooper() != Looper.getMainLooper())
		{
			mainHandler.post(this::onProviderVideoPauseRequest);
			return;
		}
		if (released)
		{
			return;
		}
		mediaPauseRequested = true;
		showPauseProbeWindowOnMain();
	}

	public void onProviderVideoResumeRequest()
	{
		if (Looper.myLooper() != Looper.getMainLooper())
		{
			mainHandler.post(this::onProviderVideoResumeRequest);
			return;
		}
		// Unlike the pause request, this is not gated on released.
		mediaPauseRequested = false;
		dismissPauseProbeWindowOnMain();
	}

	public void release()
	{
		if (Looper.myLooper() != Looper.getMainLooper())
		{
			mainHandler.post(this::release);
			return;
		}
		if (released)
		{
			return;
		}
		// Calls reposted after this point see released and return.
		released = true;
		mediaPauseRequested = false;
		// Passing the active id always matches, so any interaction is cleared. The expiry still
		// queued then finds IDLE and does nothing.
		clearInteraction(activeInteractionId);
		stopObservingInteractionFocus();
		dismissPauseProbeWindowOnMain();
		rewardActivity = new WeakReference<>(null);
		if (registeredApplication != null)
		{
			registeredApplication.unregisterActivityLifecycleCallbacks(this);
			registeredApplication = null;
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState)
	{
	}

	@Override
	public void onActivityStarted(Activity activity)
	{
	}

	@Override
	public void onActivityResumed(Activity activity)
	{
		// Only the bound activity counts; lifecycle events of other activities in the app are
		// ignored.
		if (released || !isBoundActivity(activity))
		{
			return;
		}
		completeInteractionReturn("activity");
	}

	@Override
	public void onActivityPaused(Activity activity)
	{
		if (released || !isBoundActivity(activity))
		{
			return;
		}
		markInteractionAway("activity");
	}

	@Override
	public void onActivityStopped(Activity activity)
	{
	}

	@Override
	public void onActivitySaveInstanceState(
		Activity activity,
		Bundle outState)
	{
	}

	@Override
	public void onActivityDestroyed(Activity activity)
	{
		// Handled even after release, and it drops the activity reference, the interaction, the
		// focus observer and the probe.
		if (!isBoundActivity(activity))
		{
			return;
		}
		rewardActivity = new WeakReference<>(null);
		clearInteraction(activeInteractionId);
		stopObservingInteractionFocus();
		dismissPauseProbeWindowOnMain();
	}

	/**
	 * Called by the focus listener on whichever view is observed, either the activity's decor view
	 * or the probe's decor view.
	 */
	public void onInteractionWindowFocusChanged(boolean hasFocus)
	{
		if (released)
		{
			return;
		}
		if (hasFocus)
		{
			completeInteractionReturn("window");
		}
		else
		{
			markInteractionAway("window");
		}
	}

	/**
	 * Returns 0 when the click is not tracked. While an interaction is ARMED, repeated callbacks
	 * share its id. Example: if the counter is at MAX, the next id wraps to MIN.
	 */
	public int onProviderClickObserved(int actionCode)
	{
		if (Looper.myLooper() != Looper.getMainLooper()
			|| released
			|| !ProviderClickCallbacks.isCompleteTemplateAction(actionCode)
			|| !isUsable(rewardActivity.get()))
		{
			return 0;
		}
		if (interactionState == InteractionState.ARMED && activeInteractionId > 0)
		{
			return activeInteractionId;
		}
		nextProviderCallbackInteractionId =
			nextProviderCallbackInteractionId >= PROVIDER_CALLBACK_INTERACTION_ID_MAX
				? PROVIDER_CALLBACK_INTERACTION_ID_MIN
				: nextProviderCallbackInteractionId + 1;
		armInteraction(
			nextProviderCallbackInteractionId,
			"provider_callback:" + actionCode);
		return nextProviderCallbackInteractionId;
	}

	private void armInteraction(int interactionId, String reason)
	{
		activeInteractionId = interactionId;
		interactionState = InteractionState.ARMED;
		// Every arm posts its own expiry and drops any earlier pending one.
		mainHandler.removeCallbacksAndMessages(this);
		mainHandler.postAtTime(
			() -> expireUnopenedInteraction(interactionId),
			this,
			SystemClock.uptimeMillis() + INTERACTION_ARM_TIMEOUT_MS);
	}

	private void markInteractionAway(String reason)
	{
		// A second pause or focus loss while already AWAY changes nothing.
		if (interactionState != InteractionState.ARMED
			|| activeInteractionId <= 0)
		{
			return;
		}
		interactionState = InteractionState.AWAY;
	}

	private void completeInteractionReturn(String reason)
	{
		// A resume or focus gain while still ARMED does not count as a return.
		if (interactionState != InteractionState.AWAY)
		{
			return;
		}
		// The id is captured before clearInteraction resets it to 0.
		final int interactionId = activeInteractionId;
		clearInteraction(interactionId);
		if (eventSink != null && interactionId > 0)
		{
			eventSink.accept(ProviderEvent.interactionReturned(interactionId));
		}
	}

	private void expireUnopenedInteraction(int interactionId)
	{
		// A later arm or a clear turns this stale expiry into a no-op.
		if (activeInteractionId != interactionId
			|| interactionState != InteractionState.ARMED)
		{
			return;
		}
		clearInteraction(interactionId);
		if (eventSink != null && !released)
		{
			eventSink.accept(ProviderEvent.interactionNotStarted(interactionId));
		}
	}

	private void clearInteraction(int interactionId)
	{
		// A non-positive id clears unconditionally, and a positive id clears only if it is the
		// active one. Example: clearInteraction(0) with 7 active clears 7.
		if (interactionId > 0 && activeInteractionId != interactionId)
		{
			return;
		}
		interactionState = InteractionState.IDLE;
		activeInteractionId = 0;
	}

	private void emitClickRequestFailed(
		int interactionId,
		int actionCode,
		String reason)
	{
		if (eventSink != null && !released)
		{
			eventSink.accept(ProviderEvent.clickRequestFailed(
				interactionId,
				actionCode,
				reason));
		}
	}

	// Shows a 1px transparent dialog over the reward activity while media pause is requested.
	private void showPauseProbeWindowOnMain()
	{
		if (released || !mediaPauseRequested)
		{
			return;
		}
		// At most one probe dialog exists at a time.
		if (pauseProbeWindow != null && pauseProbeWindow.isShowing())
		{
			return;
		}
		final Activity activity = rewardActivity.get();
		if (!isUsable(activity))
		{
			return;
		}
		final View content = new View(activity);
		content.setBackgroundColor(Color.TRANSPARENT);
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(
			content,
			new ViewGroup.LayoutParams(PAUSE_PROBE_SIZE_PX, PAUSE_PROBE_SIZE_PX));
		final Window window = dialog.getWindow();
		if (window == null)
		{
			return;
		}
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.getDecorView().setPadding(0, 0, 0, 0);
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		window.setWindowAnimations(0);
		// The field is nulled only if it still refers to this dialog, so dismissing an old probe
		// cannot forget a newer one.
		dialog.setOnDismissListener(closed -> {
			if (pauseProbeWindow == dialog)
			{
				pauseProbeWindow = null;
			}
		});
		try
		{
			// The field is assigned before show so the dismiss listener's comparison holds, and it
			// is reset if show fails on a bad window token.
			pauseProbeWindow = dialog;
			dialog.show();
			// Size and bottom-centre gravity are applied to the window attributes after show.
			final WindowManager.LayoutParams attributes = window.getAttributes();
			attributes.width = PAUSE_PROBE_SIZE_PX;
			attributes.height = PAUSE_PROBE_SIZE_PX;
			attributes.gravity = Gravity.CENTER | Gravity.BOTTOM;
			attributes.x = 0;
			attributes.y = 0;
			attributes.dimAmount = 0.0f;
			window.setAttributes(attributes);
			// Focus changes are now read from the probe's window.
			observeInteractionFocus(window.getDecorView());
		}
		catch (WindowManager.BadTokenException e)
		{
			pauseProbeWindow = null;
		}
	}

	private void dismissPauseProbeWindowOnMain()
	{
		final Dialog dialog = pauseProbeWindow;
		// Clearing the field first means the dismiss listener leaves it null.
		pauseProbeWindow = null;
		if (dialog == null || !dialog.isShowing())
		{
			return;
		}
		try
		{
			dialog.dismiss();
		}
		catch (IllegalArgumentException ignored)
		{
		}
		final Activity activity = rewardActivity.get();
		if (!released && isUsable(activity))
		{
			// Focus observation returns to the activity's decor view.
			observeInteractionFocus(activity.getWindow().getDecorView());
		}
	}

	private void registerLifecycleCallbacks(Application application)
	{
		// Registers once per application; switching to a different application unregisters the old
		// one first.
		if (registeredApplication == application)
		{
			return;
		}
		if (registeredApplication != null)
		{
			registeredApplication.unregisterActivityLifecycleCallbacks(this);
		}
		registeredApplication = application;
		application.registerActivityLifecycleCallbacks(this);
	}

	private void observeInteractionFocus(View anchor)
	{
		// The same anchor is not re-registered, and a dead observer leaves nothing observed.
		if (anchor == null || interactionFocusView.get() == anchor)
		{
			return;
		}
		stopObservingInteractionFocus();
		final ViewTreeObserver observer = anchor.getViewTreeObserver();
		if (!observer.isAlive())
		{
			return;
		}
		observer.addOnWindowFocusChangeListener(interactionFocusListener);
		interactionFocusView = new WeakReference<>(anchor);
	}

	private void stopObservingInteractionFocus()
	{
		final View current = interactionFocusView.get();
		interactionFocusView = new WeakReference<>(null);
		if (current == null)
		{
			return;
		}
		final ViewTreeObserver observer = current.getViewTreeObserver();
		if (observer.isAlive())
		{
			observer.removeOnWindowFocusChangeListener(interactionFocusListener);
		}
	}

	/**
	 * A single listener instance lets add and remove refer to the same object.
	 */
	private final ViewTreeObserver.OnWindowFocusChangeListener interactionFocusListener =
		this::onInteractionWindowFocusChanged;

	private boolean isBoundActivity(Activity activity)
	{
		return activity != null && activity == rewardActivity.get();
	}

	/**
	 * A finishing or destroyed activity counts as unavailable.
	 */
	private static boolean isUsable(Activity activity)
	{
		return activity != null
			&& !activity.isFinishing()
			&& !activity.isDestroyed();
	}
}
