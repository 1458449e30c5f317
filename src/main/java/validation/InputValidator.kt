package validation

import android.content.Context
import android.util.Patterns
import android.widget.EditText
import android.widget.TextView
import com.alvira.datingapp.R
import com.alvira.datingapp.network.response.ErrorCodes
import utils.AgeCalculator

/** Checks the registration fields and shows error codes at their fields. */
object InputValidator {
    const val MIN_AGE = 18
    const val MIN_PASSWORD = 6
    const val MIN_USERNAME = 3

    /** The codes of the fields that fail, in form order; empty when all pass. birthday is in backend format. */
    fun validate(email: String?, birthday: String?, username: String?, password: String?): List<Int> {
        val codes = ArrayList<Int>()
        if (username == null || username.trim().length < MIN_USERNAME) codes.add(ErrorCodes.USERNAME_INVALID.errorNumber)
        if (email.isNullOrEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) codes.add(ErrorCodes.EMAIL_INVALID.errorNumber)
        if (AgeCalculator.calculateAge(birthday) < MIN_AGE) codes.add(ErrorCodes.BIRTHDAY_INVALID.errorNumber)
        if (password == null || password.length < MIN_PASSWORD) codes.add(ErrorCodes.PASSWORD_INVALID.errorNumber)
        return codes
    }

    /**
     * Sets each code's message as the error of its field. Returns false when a code has no field.
     */
    fun showErrors(
        context: Context,
        errText: TextView,
        username: EditText,
        email: EditText,
        birthday: EditText,
        password: EditText,
        codes: List<Int>
    ): Boolean {
        var allShown = true
        for (code in codes) {
            val (field, message) = when (code) {
                ErrorCodes.USERNAME_INVALID.errorNumber -> username to R.string.error_username_invalid
                ErrorCodes.EMAIL_INVALID.errorNumber -> email to R.string.error_email_invalid
                ErrorCodes.EMAIL_TAKEN.errorNumber -> email to R.string.error_email_taken
                ErrorCodes.BIRTHDAY_INVALID.errorNumber -> birthday to R.string.error_birthday_invalid
                ErrorCodes.PASSWORD_INVALID.errorNumber -> password to R.string.error_password_invalid
                else -> null to 0
            }
            if (field == null) allShown = false else field.error = context.getString(message)
        }
        return allShown
    }
}
