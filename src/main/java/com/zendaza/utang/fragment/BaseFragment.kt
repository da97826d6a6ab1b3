package com.zendaza.utang.fragment

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View

import com.analytics.agent.StatsAgent
import com.zendaza.utang.AppContext

open class BaseFragment : Fragment() {
    /**
     * Holds the runtime subclass name, so each subclass reports under its own name to StatsAgent and
     * registers its own broadcast action.
     */
    val className = javaClass.name

    @get:JvmName("getRootView") @set:JvmName("setRootView")
    protected lateinit var mRootView: View
    @get:JvmName("getAppContext")
    protected lateinit var mAppContext: AppContext
    @get:JvmName("getHostActivity")
    protected lateinit var mActivity: Activity

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // mActivity and mAppContext are only set here; subclasses must not read them earlier, and
        // the !! throws if getActivity() returns null.
        mActivity = activity!! as Activity
        mAppContext = mActivity.application as AppContext
    }

    override fun onResume() {
        super.onResume()
        StatsAgent.onPageStart(className)
    }

    override fun onPause() {
        super.onPause()
        StatsAgent.onPageEnd(className)
    }
}
