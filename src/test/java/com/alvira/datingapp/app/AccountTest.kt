/*
 * Drives the login, registration and profile-update forms through Robolectric against the
 * TestBackend server. It checks the screens and also what the server and the "account" preferences
 * then hold. Every test uses fresh random e-mail addresses, because one server serves the whole
 * run. Helpers fill fields, submit and idle the main looper. Anything that depends on a backend
 * answer is then awaited with TestBackend.waitFor.
 */
package com.alvira.datingapp.app

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.alvira.datingapp.R
import com.alvira.datingapp.TestBackend
import com.alvira.datingapp.network.api.AccountApi
import com.alvira.datingapp.storage.model.enums.Gender
import com.alvira.datingapp.views.ProfileActivity3
import com.alvira.datingapp.views.StartActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.UUID

/** Jobs 2-4: log in, register and update the account through the screens, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {

    @Before
    fun startBackend() {
        // Reading the lazy property starts the server on first access, and later tests reuse that
        // instance.
        TestBackend.server
    }

    private fun email() = "acc-" + UUID.randomUUID() + "@test.de"

    /**
     * Clicking startRegister switches the launcher to the registration form. Idling the looper
     * runs the work that this click posted.
     */
    private fun launcher(register: Boolean): Activity {
        val activity = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        if (register) activity.findViewById<TextView>(R.id.startRegister).performClick()
        ShadowLooper.idleMainLooper()
        return activity
    }

    private fun Activity.field(id: Int) = findViewById<EditText>(id)

    /**
     * Idling covers only work already posted to the main thread, so replies from the backend still
     * need waitFor.
     */
    private fun Activity.submit() {
        findViewById<TextView>(R.id.frgmtLgnRegSubmit).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Waits until the launcher opens the own profile; checks it is ProfileActivity3 with the signed-in user. */
    private fun Activity.openedProfileId(): String {
        var started: Intent? = null
        // nextStartedActivity removes the intent it returns, so the loop keeps polling until the
        // profile start appears.
        TestBackend.waitFor { started = shadowOf(this).nextStartedActivity; started != null }
        assertEquals(ProfileActivity3::class.java.name, started!!.component!!.className)
        // The user extra is JSON, and its id must match the user that AccountApi now keeps stored.
        val id = Gson().fromJson(started!!.getStringExtra("user"), JsonObject::class.java)["id"].asString
        assertEquals(id, AccountApi(this).currentUser()!!.id)
        return id
    }

    /**
     * Index 2 of compoundDrawables is the right-hand drawable; null means the field shows no error
     * icon.
     */
    private fun Activity.errorIcon(id: Int): Int? =
        field(id).compoundDrawables[2]?.let { shadowOf(it).createdFromResId }

    /**
     * Clearing the "account" preferences signs the user out. commit writes synchronously, so the
     * next launcher already sees the change.
     */
    private fun signOut() = RuntimeEnvironment.getApplication().getSharedPreferences("account", 0).edit().clear().commit()

    @Test
    fun registerThenSignInAgainFromFreshLauncher() {
        val email = email()
        val form = launcher(register = true)
        form.field(R.id.frgmtLgnRegUsername).setText("Anna")
        form.field(R.id.frgmtLgnRegEmail).setText(email)
        form.field(R.id.frgmtLgnRegBirthday).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months start at 0, so 4 is May. The field shows 04.05.1990, and the stored
        // user has 1990-05-04.
        picker.updateDate(1990, 4, 4)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("04.05.1990", form.field(R.id.frgmtLgnRegBirthday).text.toString())
        form.findViewById<TextView>(R.id.frgmtLgnRegFemale).performClick()
        form.field(R.id.frgmtLgnRegPassword).setText("secret1")
        form.findViewById<CheckBox>(R.id.frgmtLgnRegTerms).isChecked = true
        form.submit()
        // Registration counts as done only if the launcher opened ProfileActivity3 for the newly
        // stored user.
        val id = form.openedProfileId()
        val registered = AccountApi(form).currentUser()!!
        assertEquals("Anna", registered.username)
        assertEquals("1990-05-04", registered.birthday)
        assertEquals(Gender.FEMALE, registered.gender)

        signOut()
        val login = launcher(register = false)
        login.field(R.id.frgmtLgnRegEmail).setText(email)
        login.field(R.id.frgmtLgnRegPassword).setText("secret1")
        login.submit()
        // Signing in again from a fresh login form must reach the same account id.
        assertEquals(id, login.openedProfileId())
    }

    @Test
    fun loginShowsMissingFieldThenInvalidCredentialsInline() {
        val email = email()
        TestBackend.register(email)
        val form = launcher(register = false)
        val errText = form.findViewById<TextView>(R.id.frgmtLgnRegErrText)
        form.field(R.id.frgmtLgnRegEmail).setText(email)
        // With only the e-mail filled, the form answers locally: it shows the missing-fields text
        // and puts an icon on the password field alone.
        form.submit()
        assertEquals(form.getString(R.string.login_missing_fields), errText.text.toString())
        assertEquals(R.drawable.ic_input_error, form.errorIcon(R.id.frgmtLgnRegPassword))
        assertNull(form.errorIcon(R.id.frgmtLgnRegEmail))

        form.field(R.id.frgmtLgnRegPassword).setText("wrong-password")
        form.submit()
        // A wrong password needs the backend's answer, so the test waits for the message. After
        // that, both fields carry the icon, no screen has opened and no user is stored.
        TestBackend.waitFor { errText.text.toString() == form.getString(R.string.login_invalid) }
        assertEquals(R.drawable.ic_input_error, form.errorIcon(R.id.frgmtLgnRegEmail))
        assertEquals(R.drawable.ic_input_error, form.errorIcon(R.id.frgmtLgnRegPassword))
        assertNull(shadowOf(form).nextStartedActivity)
        assertNull(AccountApi(form).currentUser())
    }

    @Test
    fun registerShowsValidatorCodesThenTermsThenTakenEmailAtFields() {
        val form = launcher(register = true)
        val terms = form.findViewById<CheckBox>(R.id.frgmtLgnRegTerms)
        form.field(R.id.frgmtLgnRegUsername).setText("ab")
        form.field(R.id.frgmtLgnRegEmail).setText("no-mail")
        form.field(R.id.frgmtLgnRegBirthday).setText("01.01.2020")
        form.field(R.id.frgmtLgnRegPassword).setText("123")
        // Each value is meant to break one rule: username length, e-mail form, minimum age and
        // password length. Each field must then carry its own message.
        form.submit()
        assertEquals(form.getString(R.string.error_username_invalid), form.field(R.id.frgmtLgnRegUsername).error?.toString())
        assertEquals(form.getString(R.string.error_email_invalid), form.field(R.id.frgmtLgnRegEmail).error?.toString())
        assertEquals(form.getString(R.string.error_birthday_invalid), form.field(R.id.frgmtLgnRegBirthday).error?.toString())
        assertEquals(form.getString(R.string.error_password_invalid), form.field(R.id.frgmtLgnRegPassword).error?.toString())
        assertNull(terms.error)

        // Valid fields, terms not ticked: the checkbox is marked and nothing reaches the backend.
        val taken = email()
        form.field(R.id.frgmtLgnRegUsername).setText("Bert")
        form.field(R.id.frgmtLgnRegEmail).setText(taken)
        form.field(R.id.frgmtLgnRegBirthday).setText("12.03.1985")
        form.field(R.id.frgmtLgnRegPassword).setText("secret1")
        form.submit()
        assertNotNull(terms.error)
        // A direct login for this address must come back with the errors list instead of a
        // session, which shows the submit created no account.
        assertEquals("[101]", TestBackend.call("POST", "auth/login", mapOf("email" to taken, "password" to "secret1"))["errors"].toString())

        // The e-mail gets taken meanwhile: the server's code is shown at the e-mail field.
        TestBackend.register(taken)
        terms.isChecked = true
        // With the terms ticked the form reaches the backend. Its answer for a taken address shows
        // up as error_email_taken at the e-mail field, the message InputValidator.showErrors
        // assigns to EMAIL_TAKEN.
        form.submit()
        val emailField = form.field(R.id.frgmtLgnRegEmail)
        TestBackend.waitFor { emailField.error?.toString() == form.getString(R.string.error_email_taken) }
        // No profile screen is started after the refused registration.
        assertNull(shadowOf(form).nextStartedActivity)
    }

    @Test
    fun updateAccountDataOnOwnProfile() {
        val registered = TestBackend.register(email())
        val session = registered["session"].asString
        val userJson = registered["user"].toString()
        RuntimeEnvironment.getApplication().getSharedPreferences("account", 0).edit()
            .putString("session", session).putString("user", userJson).commit()
        val intent = Intent(RuntimeEnvironment.getApplication(), ProfileActivity3::class.java).putExtra("user", userJson)
        val profile = Robolectric.buildActivity(ProfileActivity3::class.java, intent).setup().get()
        // The e-mail field may appear only once the profile has loaded, so the test waits for it.
        TestBackend.waitFor { profile.findViewById<EditText>(R.id.frgmtLgnRegEmail) != null }
        assertEquals(registered["user"].asJsonObject["email"].asString, profile.field(R.id.frgmtLgnRegEmail).text.toString())

        // A taken e-mail fails the update at its field, and nothing is reported saved.
        val taken = email()
        TestBackend.register(taken)
        profile.field(R.id.frgmtLgnRegUsername).setText("Renamed")
        profile.field(R.id.frgmtLgnRegEmail).setText(taken)
        // The form takes the dd.MM.yyyy format, and the server must then store 1988-11-20, which
        // is checked below.
        profile.field(R.id.frgmtLgnRegBirthday).setText("20.11.1988")
        profile.field(R.id.frgmtLgnRegPassword).setText("secret2")
        profile.findViewById<CheckBox>(R.id.frgmtLgnRegTerms).isChecked = true
        profile.submit()
        TestBackend.waitFor { profile.field(R.id.frgmtLgnRegEmail).error?.toString() == profile.getString(R.string.error_email_taken) }
        // No toast means no save was reported for the refused update.
        assertEquals(0, ShadowToast.shownToastCount())

        val newEmail = email()
        profile.field(R.id.frgmtLgnRegEmail).setText(newEmail)
        profile.submit()
        // Resubmitting with a free address succeeds once the stored current user carries that
        // address.
        TestBackend.waitFor { AccountApi(profile).currentUser()!!.email == newEmail }

        // Reading the user back with the session checks what the server saved, not only the local
        // copy.
        val me = TestBackend.call("GET", "user/me", session = session)
        assertEquals("Renamed", me["username"].asString)
        assertEquals(newEmail, me["email"].asString)
        assertEquals("1988-11-20", me["birthday"].asString)
        TestBackend.waitFor { profile.findViewById<TextView>(R.id.profUserName).text.toString() == "Renamed" }
        // Exactly one toast appears over the whole test: the one for the successful save.
        assertEquals(1, ShadowToast.shownToastCount())
        // Logging in with the new address and password returns the same id, so the password change
        // was saved too.
        val relogin = TestBackend.call("POST", "auth/login", mapOf("email" to newEmail, "password" to "secret2"))
        assertEquals(registered["user"].asJsonObject["id"].asString, relogin["user"].asJsonObject["id"].asString)
    }
}
