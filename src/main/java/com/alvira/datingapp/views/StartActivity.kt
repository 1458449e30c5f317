/*
 * Hosts LoginRegisterFragment in startContainer, starting with the login form and swapping in a
 * fresh login or registration form on each button tap. When the form reports a ready user, the
 * profile opens in the layout the settings choose and this screen finishes.
 */
package com.alvira.datingapp.views

import android.os.Bundle
import android.view.View
import app.auth.AuthListener
import app.auth.LoginRegisterFragment
import com.alvira.datingapp.R
import com.alvira.datingapp.storage.model.User

/** The launcher: the login form, or the registration form; a ready user opens the own profile. */
class StartActivity : BasicActivity(), AuthListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)
        findViewById<View>(R.id.startLogin).setOnClickListener { showForm(false) }
        findViewById<View>(R.id.startRegister).setOnClickListener { showForm(true) }
        showForm(false)
    }

    private fun showForm(register: Boolean) {
        val form = LoginRegisterFragment()
        form.configure(this, registerMode = register)
        // Uses replace without the back stack, so Back does not step between the forms.
        supportFragmentManager.beginTransaction().replace(R.id.startContainer, form).commit()
    }

    override fun onUserReady(user: User) {
        BaseProfileActivity.start(this, settings, user)
        finish()
    }
}
