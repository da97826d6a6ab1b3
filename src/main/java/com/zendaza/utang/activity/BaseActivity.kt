package com.zendaza.utang.activity

import android.app.Activity
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.Window
import android.view.WindowManager
import com.analytics.agent.StatsAgent
import com.zendaza.utang.AppContext
import com.zendaza.xuetang.R

open class BaseActivity : AppCompatActivity() {

    // Our handle to the `Toolbar` that the activity is currently using
    private var toolbar: Toolbar? = null
    protected lateinit var appContext: AppContext
    protected lateinit var activity: Activity
    protected var headerActionBar: ActionBar? = null
        private set

    /**
     * This holds the runtime subclass name, not BaseActivity.
     */
    val className: String = this.javaClass.name

    /**
     * Sets the translucent status bar to our `Activity`.
     */
    private fun setTranslucentStatusBar() {
        val window = window
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Translucent status bar
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    /**
     * Sizes the header placeholder to the height of the status bar.
     */
    private fun fitStatusBarPlaceholder(): Int {
        val res: Resources = resources
        // If the platform dimen is absent, the id is 0 and the pixel-size lookup throws
        // Resources.NotFoundException.
        val resourceId = res.getIdentifier("status_bar_height", "dimen", "android")
        val result = res.getDimensionPixelSize(resourceId)

        // We need to first find our header placeholder so that we can align
        // our content underneath.
        val header = findViewById<View>(R.id.header_v_place_holder)
        // A layout without the placeholder is accepted; the status bar height is still returned.
        if (header != null) {
            header.layoutParams.height = result
        }
        return result
    }

    /**
     * Initializes our toolbar within the `Activity`.
     */
    private fun initToolbar(): ActionBar? {
        // The layout must contain R.id.header_toolbar, because a null result fails this cast.
        toolbar = findViewById(R.id.header_toolbar) as Toolbar
        toolbar?.let {
            setSupportActionBar(it)
            // Finally, load the action bar
            headerActionBar = supportActionBar
            it.dismissPopupMenus()
        }

        headerActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            // Navigation click closes the activity
            toolbar!!.setNavigationOnClickListener { finish() }
        }

        return headerActionBar
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Window features must be requested before any content is set, so subclasses call
        // setContentView only after super.onCreate.
        supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY)

        activity = this
        // This cast fails unless the manifest's application class is AppContext.
        appContext = application as AppContext
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        // The platform hands the window title (the activity's label) to the action bar here, which
        // would replace the title a screen set on its toolbar in onCreate.
        val title = toolbar?.title
        super.onPostCreate(savedInstanceState)
        title?.let { toolbar?.title = it }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Paired with onResume so that every subclass reports each pause and resume to StatsAgent.
        StatsAgent.onPause(this)
    }

    override fun onResume() {
        super.onResume()
        StatsAgent.onResume(this)
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * This will initialize our `Toolbar` the toolbar will
     * be returned and can be used for further modifications.
     *
     *
     * If the `Activity` has an `R.id.header_v_place_holder`,
     * its height is set to the status bar height.
     *
     * @return a handle to our `Toolbar` that we've created
     * or detected.
     */
    fun setupToolbar(): Toolbar? {
        // 1. Set translucent status bar if necessary.
        setTranslucentStatusBar()

        // 2. Fit the content of our placeholder if necessary. (Depends
        //    on the status bar)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The placeholder only needs the status bar height where the bar was made translucent
            // and content draws beneath it.
            fitStatusBarPlaceholder()
        }

        // 3. Last but not least, initialize our toolbar
        initToolbar()

        // Return a handle to our toolbar for users to do
        // custom configuration outside of our reach.
        return toolbar
    }
}
