/*
 * Checks that the launcher first shows the login form, with e-mail shown, username hidden and a
 * login submit button. It then checks that tapping register switches the same form to
 * registration, showing username, birthday and terms and relabelling submit.
 */
package com.alvira.datingapp.views

import android.view.View
import com.alvira.datingapp.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartActivityTest {

    @Test
    fun launcherShowsLoginThenRegistrationForm() {
        val activity = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        val username = activity.findViewById<View>(R.id.frgmtLgnRegUsernameContainer)
        assertEquals(View.GONE, username.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.frgmtLgnRegEmail).visibility)
        assertEquals(activity.getString(R.string.login), activity.findViewById<android.widget.Button>(R.id.frgmtLgnRegSubmit).text)

        activity.findViewById<View>(R.id.startRegister).performClick()
        // Runs the UI work posted by the register click, so the form has switched before its
        // fields are checked.
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.frgmtLgnRegUsernameContainer).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.frgmtLgnRegBirthdayContainer).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.frgmtLgnRegTerms).visibility)
        assertEquals(activity.getString(R.string.register), activity.findViewById<android.widget.Button>(R.id.frgmtLgnRegSubmit).text)
    }
}
