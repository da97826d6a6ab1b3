package com.zendaza.utang.fragment

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.h
import android.view.View

import com.f.a.b_2
import com.zendaza.utang.AppContext

open class BaseFragment : h() {
    /**
     * Holds the runtime subclass name, so each subclass reports under its own name to b_2 and
     * registers its own broadcast action.
     */
    val className = javaClass.name

    protected lateinit var mRootView: View
    protected lateinit var mAppContext: AppContext
    protected lateinit var mActivity: Activity

    override fun f(bundle: Bundle?) {
        super.f(bundle)
        // mActivity and mAppContext are only set here; subclasses must not read them earlier, and
        // the !! throws if g() returns null.
        mActivity = g()!! as Activity
        mAppContext = mActivity.application as AppContext
    }

    override fun p() {
        super.p()
        b_2.a(className)
    }

    override fun q() {
        super.q()
        b_2.b(className)
    }
}
