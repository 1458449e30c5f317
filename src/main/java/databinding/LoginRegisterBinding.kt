/*
 * Binds the views of the login_register layout, each found once by id at construction. Username,
 * birthday and gender each sit inside a container view, while the email and password fields do
 * not.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.alvira.datingapp.R

/** View binding of res/layout/login_register.xml. */
class LoginRegisterBinding private constructor(val root: View) {
    val frgmtLgnRegContent: View = root.findViewById(R.id.frgmtLgnRegContent)
    val frgmtLgnRegUsernameContainer: View = root.findViewById(R.id.frgmtLgnRegUsernameContainer)
    val frgmtLgnRegUsernameIcon: ImageView = root.findViewById(R.id.frgmtLgnRegUsernameIcon)
    val frgmtLgnRegUsername: EditText = root.findViewById(R.id.frgmtLgnRegUsername)
    val frgmtLgnRegEmailIcon: ImageView = root.findViewById(R.id.frgmtLgnRegEmailIcon)
    val frgmtLgnRegEmail: EditText = root.findViewById(R.id.frgmtLgnRegEmail)
    val frgmtLgnRegBirthdayContainer: View = root.findViewById(R.id.frgmtLgnRegBirthdayContainer)
    val frgmtLgnRegBirthdayIcon: ImageView = root.findViewById(R.id.frgmtLgnRegBirthdayIcon)
    val frgmtLgnRegBirthday: EditText = root.findViewById(R.id.frgmtLgnRegBirthday)
    val frgmtLgnRegGenderContainer: View = root.findViewById(R.id.frgmtLgnRegGenderContainer)
    val frgmtLgnRegMale: TextView = root.findViewById(R.id.frgmtLgnRegMale)
    val frgmtLgnRegFemale: TextView = root.findViewById(R.id.frgmtLgnRegFemale)
    val frgmtLgnRegPasswordIcon: ImageView = root.findViewById(R.id.frgmtLgnRegPasswordIcon)
    val frgmtLgnRegPassword: EditText = root.findViewById(R.id.frgmtLgnRegPassword)
    val frgmtLgnRegTerms: CheckBox = root.findViewById(R.id.frgmtLgnRegTerms)
    val frgmtLgnRegTermsText: TextView = root.findViewById(R.id.frgmtLgnRegTermsText)
    val frgmtLgnRegErrText: TextView = root.findViewById(R.id.frgmtLgnRegErrText)
    val frgmtLgnRegSubmit: Button = root.findViewById(R.id.frgmtLgnRegSubmit)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): LoginRegisterBinding {
            // The parent is passed only to resolve the root's layout params, and the inflater is
            // never allowed to attach. Passing false also makes inflate return the layout root
            // instead of the parent, which the binding's lookups need.
            val root = inflater.inflate(R.layout.login_register, parent, false)
            // When attachToParent is true, the root is added by hand; a null parent skips the add,
            // and the binding is still returned.
            if (attachToParent) parent?.addView(root)
            return LoginRegisterBinding(root)
        }
    }
}
