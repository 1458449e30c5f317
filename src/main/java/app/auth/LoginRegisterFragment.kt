/*
 * Drives one form that handles both login and registration. configure sets the listener, mode,
 * starting user and styling flags, and must run before the view is built. onViewCreated then shows
 * the register-only fields and wires the clicks. submit copies the fields into the shared user,
 * checks them locally and sends a connect or update request through AccountApi. ConnectCallback
 * maps the result back onto the form or hands the user to the listener. The submitting flag and
 * the disabled submit button are set together in submit and cleared on success, error codes and
 * exception alike, so only one request runs at a time.
 */
package app.auth

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.autofill.AutofillManager
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.alvira.datingapp.R
import com.alvira.datingapp.network.api.AccountApi
import com.alvira.datingapp.network.api.ResultCallback
import com.alvira.datingapp.network.request.ConnectReq
import com.alvira.datingapp.network.response.ErrorCodes
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.enums.Gender
import com.alvira.datingapp.views.BaseFragment
import connect.AuthMode
import databinding.LoginRegisterBinding
import utils.AgeCalculator
import util.DatePattern
import com.alvira.datingapp.util.Dialogs
import utils.LocationFormatter
import validation.InputValidator

class LoginRegisterFragment : BaseFragment() {

    /**
     * Holds the fragment itself rather than its views and reads binding at call time, so a
     * response that arrives after onDestroyView finds a null binding and skips the view updates.
     */
    private class ConnectCallback(
        private val context: Context,
        private val fragment: LoginRegisterFragment
    ) : ResultCallback() {

        /**
         * The payload is cast straight to User, so a payload of any other type throws
         * ClassCastException here.
         */
        override fun onSuccess(data: Any) = handleUser(data as User)

        override fun onErrorCodes(codes: List<Int>) {
            // In login mode any of the three credential codes gives the same login_invalid message
            // and marks both email and password, without telling which one failed.
            if (!fragment.registerMode && (codes.contains(ErrorCodes.LOGIN_INVALID.errorNumber) || codes.contains(ErrorCodes.IDENT_INVALID.errorNumber) || codes.contains(ErrorCodes.PASSWORD_INVALID.errorNumber))) {
                fragment.binding?.run {
                    frgmtLgnRegErrText.visibility = View.VISIBLE
                    frgmtLgnRegErrText.setText(R.string.login_invalid)
                    frgmtLgnRegEmail.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_input_error, 0)
                    frgmtLgnRegPassword.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_input_error, 0)
                }
            } else if (!fragment.registerMode || fragment.binding == null || !InputValidator.showErrors(
                    context,
                    fragment.binding!!.frgmtLgnRegErrText,
                    fragment.binding!!.frgmtLgnRegUsername,
                    fragment.binding!!.frgmtLgnRegEmail,
                    fragment.binding!!.frgmtLgnRegBirthday,
                    fragment.binding!!.frgmtLgnRegPassword,
                    codes
                )
            ) {
                // Codes that could not be shown next to a field fall back to a generic error
                Dialogs.showGeneralError(context)
            }
            // Runs after either branch, so the user can correct the input and submit again.
            fragment.submitting = false
            fragment.binding?.frgmtLgnRegSubmit?.isEnabled = true
        }

        override fun onException(ex: Exception) {
            super.onException(ex)
            Dialogs.showException(context, ex)
            fragment.submitting = false
            fragment.binding?.frgmtLgnRegSubmit?.isEnabled = true
        }

        fun handleUser(user: User) {
            // AutofillManager exists only from API 26, and commit tells the autofill service that
            // the form was submitted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.getSystemService(AutofillManager::class.java)?.commit()
            fragment.submitting = false
            // If configure was never called the listener is null, and the user is dropped without
            // notice.
            fragment.listener?.onUserReady(user)
            fragment.binding?.frgmtLgnRegSubmit?.isEnabled = true
        }

    }

    /**
     * Puts the picked date into the birthday field exactly as the picker returns it; submit later
     * converts it from the short frontend pattern.
     */
    private class BirthdayCallback(private val fragment: LoginRegisterFragment) : Dialogs.Companion.OnDateSelectedListener {

        override fun onDateSelected(frontendDate: String) {
            fragment.binding?.frgmtLgnRegBirthday?.setText(frontendDate)
        }

    }

    private var _binding: LoginRegisterBinding? = null
    private var listener: AuthListener? = null
    private var themed = false
    private var keepBackground = false
    private var submitting = false
    /**
     * Defaults to true, but configure defaults registerMode to false: a fragment that is never
     * configured shows registration, while configure without this argument gives login.
     */
    private var registerMode = true
    /**
     * Mutated in place by submit and passed to the listener on success, so the caller's object
     * from configure gets the typed values.
     */
    private var user : User = User()

    protected val binding: LoginRegisterBinding?
        get() = _binding

    /**
     * onCreateView and onViewCreated read these values, so call this before the view is created;
     * they live only in fields and are not written to any Bundle.
     */
    fun configure(
        listener: AuthListener,
        registerMode: Boolean = false,
        user: User = User(),
        themed: Boolean = false,
        keepBackground: Boolean = false
    ) {
        this.listener = listener
        this.registerMode = registerMode
        this.user = user
        this.themed = themed
        this.keepBackground = keepBackground
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = LoginRegisterBinding.inflate(inflater, container, false)
        if (!keepBackground)
            // Resource id 0 removes the content background unless the caller asked to keep it.
            _binding?.frgmtLgnRegContent?.setBackgroundResource(0)
        return _binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (themed)
            applyThemeColors()

        // Login mode hides username, birthday, gender and terms, leaving only email and password.
        val registerVisibility = if (registerMode) View.VISIBLE else View.GONE
        _binding?.run {
            frgmtLgnRegUsernameContainer.visibility = registerVisibility
            frgmtLgnRegBirthdayContainer.visibility = registerVisibility
            frgmtLgnRegGenderContainer.visibility = registerVisibility
            frgmtLgnRegSubmit.setText(if (registerMode) R.string.register else R.string.login)
            frgmtLgnRegTerms.visibility = registerVisibility
        }

        _binding?.frgmtLgnRegContent?.run {
            alpha = 0f
            // Fades the form in over 500 ms after a 100 ms delay.
            animate().alpha(1f).setDuration(500).setStartDelay(100).start()
        }

        fun openBirthdayPicker() {
            // Passes the field's current text to the picker.
            Dialogs.showDatePicker(view.context, _binding?.frgmtLgnRegBirthday?.text.toString(), BirthdayCallback(this))
        }
        _binding?.run {
            frgmtLgnRegBirthdayContainer.setOnClickListener { openBirthdayPicker() }
            frgmtLgnRegBirthday.setOnClickListener { openBirthdayPicker() }
            // Focus also opens the picker, and clearing focus right away keeps the keyboard off
            // the field and lets the next focus event fire again.
            frgmtLgnRegBirthday.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    openBirthdayPicker()
                    _binding?.frgmtLgnRegBirthday?.clearFocus()
                }
            }
            frgmtLgnRegSubmit.setOnClickListener { submit() }
            frgmtLgnRegMale.setOnClickListener { updateTabSelection(true) }
            frgmtLgnRegFemale.setOnClickListener { updateTabSelection(false) }
            frgmtLgnRegTermsText.text = LocationFormatter.format(requireContext())
            // LinkMovementMethod makes links in the terms text clickable, and a plain tap on the
            // text toggles the checkbox.
            frgmtLgnRegTermsText.movementMethod = LinkMovementMethod.getInstance()
            frgmtLgnRegTermsText.setOnClickListener { _binding?.frgmtLgnRegTerms?.toggle() }
        }

        // Any gender other than MALE, including an unset one, starts with the female tab selected.
        updateTabSelection(user.gender == Gender.MALE)
        _binding?.frgmtLgnRegEmail?.setText(user.email)
        _binding?.frgmtLgnRegUsername?.setText(user.username)
    }

    private fun updateTabSelection(male: Boolean) {
        // requireContext below throws when detached, so a call without a context returns early.
        if (context == null) return
        _binding?.run {
            if (themed) {
                frgmtLgnRegMale.setTextColor(ContextCompat.getColor(requireContext(), if (male) R.color.tab_selected else R.color.text_primary))
                frgmtLgnRegFemale.setTextColor(ContextCompat.getColor(requireContext(), if (male) R.color.text_primary else R.color.tab_selected))
            }
            frgmtLgnRegMale.isSelected = male
            frgmtLgnRegFemale.isSelected = !male
        }
    }

    private fun submit() {
        // Ignores taps while a request is running.
        if (submitting) return
        val context = this.context ?: return

        user.email = _binding?.frgmtLgnRegEmail?.text.toString()
        // Male is chosen only when the female tab is known to be unselected; if the binding is
        // null the comparison is not false, so the gender becomes FEMALE.
        user.gender = if (_binding?.frgmtLgnRegFemale?.isSelected == false) Gender.MALE else Gender.FEMALE

        var errorsList : List<Int> = emptyList()
        if (registerMode) {
            user.username = _binding?.frgmtLgnRegUsername?.text.toString()
            // An empty field leaves birthday null for the validator to report; otherwise the text
            // is converted from FRONTEND_DATE_SHORT to BACKEND_DATE.
            user.birthday = if (TextUtils.isEmpty(_binding?.frgmtLgnRegBirthday?.text.toString())) null else AgeCalculator.convertDate(context, _binding?.frgmtLgnRegBirthday?.text.toString(), DatePattern.FRONTEND_DATE_SHORT, DatePattern.BACKEND_DATE)
            user.newPassword = _binding?.frgmtLgnRegPassword?.text.toString()
            // Registration validates newPassword, while login sets password instead, and
            // ConnectReq receives the one that matches the mode.
            errorsList = InputValidator.validate(user.email, user.birthday, user.username, user.newPassword)
        } else {
            // Clears the previous login error text and icons before checking again.
            _binding?.frgmtLgnRegErrText?.visibility = View.GONE
            _binding?.frgmtLgnRegEmail?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            _binding?.frgmtLgnRegPassword?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            user.password = _binding?.frgmtLgnRegPassword?.text.toString()

            // Email is checked before password, so when both are empty only the email field is
            // marked.
            if (TextUtils.isEmpty(user.email)) {
                _binding?.frgmtLgnRegEmail?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_input_error, 0)
                _binding?.frgmtLgnRegErrText?.setText(R.string.login_missing_fields)
                _binding?.frgmtLgnRegErrText?.visibility = View.VISIBLE
                return
            }
            if (TextUtils.isEmpty(user.password)) {
                _binding?.frgmtLgnRegPassword?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_input_error, 0)
                _binding?.frgmtLgnRegErrText?.setText(R.string.login_missing_fields)
                _binding?.frgmtLgnRegErrText?.visibility = View.VISIBLE
                return
            }
        }

        // Only the register branch fills errorsList. When the binding is gone the Elvis branch
        // shows a general error dialog instead.
        if (errorsList.isNotEmpty()) {
            _binding?.run {
                InputValidator.showErrors(context, frgmtLgnRegErrText, frgmtLgnRegUsername, frgmtLgnRegEmail, frgmtLgnRegBirthday, frgmtLgnRegPassword, errorsList)
            } ?: Dialogs.showGeneralError(context)
            return
        }

        // The terms are checked only after the field validation passes, so a form with field
        // errors never shows the checkbox error.
        if (registerMode && _binding?.frgmtLgnRegTerms?.isChecked != true) {
            // The error is a single space so the checkbox enters its error state without showing
            // any visible message.
            _binding?.frgmtLgnRegTerms?.error = " "
            return
        }

        // The button is disabled and submitting is set before the request starts, and each
        // ConnectCallback path undoes both.
        _binding?.frgmtLgnRegSubmit?.isEnabled = false
        val callback = ConnectCallback(context, this)
        submitting = true
        // A user without an id goes through connect in the current mode; a user with an id is sent
        // to updateUser with the same callback.
        if (TextUtils.isEmpty(user.id)) {
            val request = ConnectReq(context, if (registerMode) AuthMode.REGISTER else AuthMode.LOGIN)
            if (registerMode)
                request.setCredentials(user.email, user.newPassword, user.username, user.gender, user.birthday)
            else
                request.setCredentials(user.email, user.password)
            AccountApi(context).connect(request, callback)
        } else {
            // A user that already has an id is updated instead of connected; the callback tells the
            // listener once the update succeeded.
            AccountApi(context).updateUser(user, callback)
        }
    }

    /**
     * Called from onViewCreated only when themed: text uses text_primary, while hints and icon
     * tints use text_secondary through SRC_IN so the icon shape keeps its alpha.
     */
    private fun applyThemeColors() {
        val primaryColor = ContextCompat.getColor(requireContext(), R.color.text_primary)
        val secondaryColor = ContextCompat.getColor(requireContext(), R.color.text_secondary)

        _binding?.run {
            frgmtLgnRegMale.setTextColor(primaryColor); frgmtLgnRegFemale.setTextColor(primaryColor)

            frgmtLgnRegEmail.setTextColor(primaryColor); frgmtLgnRegEmail.setHintTextColor(secondaryColor); frgmtLgnRegEmailIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN)
            frgmtLgnRegPassword.setTextColor(primaryColor); frgmtLgnRegPassword.setHintTextColor(secondaryColor); frgmtLgnRegPasswordIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN)
            frgmtLgnRegUsername.setTextColor(primaryColor); frgmtLgnRegUsername.setHintTextColor(secondaryColor); frgmtLgnRegUsernameIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN)
            frgmtLgnRegBirthday.setTextColor(primaryColor); frgmtLgnRegBirthday.setHintTextColor(secondaryColor); frgmtLgnRegBirthdayIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN)

            frgmtLgnRegTerms.setTextColor(primaryColor); frgmtLgnRegTerms.buttonTintList = ColorStateList.valueOf(primaryColor); frgmtLgnRegTermsText.setTextColor(primaryColor)
            frgmtLgnRegErrText.setTextColor(primaryColor)

            val fieldTintList = ColorStateList.valueOf(secondaryColor)
            // Tints the background of the four input fields with the secondary color through
            // ViewCompat, which also covers older API levels.
            arrayListOf(frgmtLgnRegEmail, frgmtLgnRegPassword, frgmtLgnRegUsername, frgmtLgnRegBirthday).forEach { editText -> ViewCompat.setBackgroundTintList(editText, fieldTintList) }
        }
    }

}
