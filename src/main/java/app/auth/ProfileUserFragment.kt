/*
 * Shows a user's name, gender and city, and on the own profile embeds an account form whose
 * success shows a saved toast. The user may be set before the view exists. It is then kept and
 * applied once the view is created.
 */
package app.auth

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.alvira.datingapp.R
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.views.BaseFragment
import com.alvira.datingapp.storage.model.enums.Gender

/**
 * The user's details. On the own profile it also holds the account form, a LoginRegisterFragment
 * configured with the user, whose submit updates the account.
 */
class ProfileUserFragment : BaseFragment(), AuthListener {
    private var user: User? = null
    private var isMe = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_profile_user, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The tab adapter calls updateUser right after construction, before any view exists, so
        // the stored user is applied here.
        user?.let { updateUser(it, isMe) }
    }

    fun updateUser(user: User, isMe: Boolean) {
        this.user = user
        this.isMe = isMe
        // Without a view only the fields are stored, and onViewCreated applies them later.
        val view = view ?: return
        view.findViewById<TextView>(R.id.profUserName).text = user.username
        view.findViewById<TextView>(R.id.profUserDetails).text =
            getString(R.string.profile_details, getString(if (user.gender == Gender.MALE) R.string.male else R.string.female), user.city ?: "")
        // The lookup keeps repeated updates from adding a second form. The form is configured only
        // once, with the user given at that time.
        if (isMe && childFragmentManager.findFragmentById(R.id.profUserForm) == null) {
            val form = LoginRegisterFragment()
            form.configure(this, registerMode = true, user = user)
            childFragmentManager.beginTransaction().replace(R.id.profUserForm, form).commit()
        }
    }

    override fun onUserReady(user: User) {
        context?.let { Toast.makeText(it, R.string.profile_saved, Toast.LENGTH_SHORT).show() }
    }
}
