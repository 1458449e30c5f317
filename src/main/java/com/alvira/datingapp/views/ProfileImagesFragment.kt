/*
 * Lays out a profile's images as a vertical, scrolling list of NetworkImage rows. updateUser may
 * run before or after the view exists. It always stores the user but rebuilds the list only while
 * the view is alive, so onCreateView replays the stored user and onDestroyView drops the list.
 */
package com.alvira.datingapp.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import com.alvira.datingapp.R
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.widgets.NetworkImage

/** The images tab of the tabbed profile; on the own profile a last slot adds an image. */
class ProfileImagesFragment : BaseFragment() {
    private var user: User? = null
    private var me = false
    private var list: LinearLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        this.list = list
        user?.let { updateUser(it, me) }
        return ScrollView(inflater.context).apply { addView(list) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        list = null
    }

    fun updateUser(user: User, me: Boolean) {
        this.user = user
        this.me = me
        val list = list ?: return
        list.removeAllViews()
        // The own profile gets one extra slot past its images; for example, 3 images give 4 rows.
        // Index 3 has no URL, so NetworkImage shows the add-photo placeholder there.
        val slots = user.images.size + if (me) 1 else 0
        // 200 dp converted to pixels.
        val height = (200 * resources.displayMetrics.density).toInt()
        for (index in 0 until slots) {
            val image = NetworkImage(list.context)
            image.setPlaceholderResource(if (me) R.drawable.ic_add_photo else user.gender.defaultImageResId)
            image.setUserImage(user, index)
            if (me) image.setOnClickListener { (activity as? BaseProfileActivity)?.selectImage(index) }
            list.addView(image, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height))
        }
    }
}
