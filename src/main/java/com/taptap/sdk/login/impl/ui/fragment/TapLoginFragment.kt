package com.taptap.sdk.login.impl.ui.fragment

import android.app.Activity
import android.app.Fragment
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import com.taptap.sdk.login.impl.data.model.Actions
import com.taptap.sdk.login.impl.data.model.LoginRequest

/**
 * A fragment without a view that opens the sign-in app's screen (the intent action for the
 * request's region) and hands back the authorization code it answers with (null if cancelled).
 */
class TapLoginFragment : Fragment() {
    /** Kept under the request's id, so a fragment restored with a recreated activity still answers. */
    internal var onCode: ((code: String?, error: String?) -> Unit)?
        get() = callbacks[arguments.getString(KEY_REQUEST_ID)]
        set(value) {
            callbacks[arguments.getString(KEY_REQUEST_ID)] = value
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) return
        try {
            startActivityForResult(Intent(arguments.getString(KEY_ACTION)).putExtras(arguments), REQUEST_CODE)
        } catch (e: ActivityNotFoundException) {
            finish(null, "no sign-in app answers ${arguments.getString(KEY_ACTION)}")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The fragment has no view or state of its own to save: this marks a restored one, so that it
        // doesn't open the screen a second time.
        outState.putBoolean("started", true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CODE) return
        val code = data?.getStringExtra("code")
        finish(code.takeIf { resultCode == Activity.RESULT_OK }, data?.getStringExtra("error"))
    }

    private fun finish(code: String?, error: String?) {
        fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        callbacks.remove(arguments.getString(KEY_REQUEST_ID))?.invoke(code, error)
    }

    companion object : TapLoginFragmentProvider {
        private const val REQUEST_CODE = 0x7a9
        private const val KEY_ACTION = "action"
        private const val KEY_REQUEST_ID = "request_id"
        private val callbacks = mutableMapOf<String?, ((code: String?, error: String?) -> Unit)?>()

        override fun provide(request: LoginRequest): Fragment = TapLoginFragment().apply {
            arguments = Bundle().apply {
                putString(KEY_ACTION, Actions.from(request.regionType).action)
                putString(KEY_REQUEST_ID, request.request_id)
                putString("data", request.data)
            }
        }
    }
}
