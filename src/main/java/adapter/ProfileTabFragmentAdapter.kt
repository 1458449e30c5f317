/*
 * Supplies a two-page ViewPager2 with the user's details page at position 0 and the images page at
 * position 1, both fed the same user and own-profile flag. Each fragment it creates is remembered
 * by position, so a later user change and forwarded permission or activity results reach the pages
 * already built.
 */
package adapter

import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.auth.ProfileUserFragment
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.views.ProfileImagesFragment

/** The profile's tabs: 0 about (ProfileUserFragment), 1 images. */
class ProfileTabFragmentAdapter(activity: FragmentActivity, private var user: User, private var me: Boolean) :
    FragmentStateAdapter(activity) {

    /**
     * Filled only by createFragment, so a page the pager has not built yet is skipped by the
     * forwards and instead reads the stored user when it is created.
     */
    private val fragments = HashMap<Int, Fragment>()

    override fun getItemCount() = 2

    override fun createFragment(position: Int): Fragment {
        val fragment = if (position == 0) ProfileUserFragment().apply { updateUser(user, me) }
        else ProfileImagesFragment().apply { updateUser(user, me) }
        fragments[position] = fragment
        return fragment
    }

    fun updateUser(user: User, me: Boolean) {
        this.user = user
        this.me = me
        fragments.values.forEach {
            // Anything not a ProfileUserFragment is cast to ProfileImagesFragment, which holds
            // because createFragment builds only those two.
            if (it is ProfileUserFragment) it.updateUser(user, me) else (it as ProfileImagesFragment).updateUser(user, me)
        }
    }

    fun handlePermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        @Suppress("DEPRECATION")
        fragments.values.forEach { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        fragments.values.forEach { it.onActivityResult(requestCode, resultCode, data) }
    }
}
