package com.alvira.datingapp.views

import androidx.appcompat.app.AppCompatActivity
import com.alvira.datingapp.Settings
import com.alvira.datingapp.listeners.ShopItemListener
import com.alvira.datingapp.storage.model.User
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/** Base of the app's screens: the view settings, and EventBus events while started. */
open class BasicActivity : AppCompatActivity() {

    val settings: Settings by lazy { Settings(this) }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    /** AccountApi posts the signed-in user when it changed. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserEvent(user: User) {
        (this as? ShopItemListener)?.onUserChanged(user)
    }
}
