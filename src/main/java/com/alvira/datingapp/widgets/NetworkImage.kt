package com.alvira.datingapp.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.alvira.datingapp.R
import com.alvira.datingapp.storage.model.User
import com.bumptech.glide.Glide

/** An image loaded with Glide from the backend; paths are taken relative to backend_url. */
class NetworkImage @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    private var placeholder = 0

    /** The address last loaded, null while the placeholder shows. */
    var imageUrl: String? = null
        private set

    fun setPlaceholderResource(resId: Int) {
        placeholder = resId
        if (imageUrl == null) setImageResource(resId)
    }

    fun setUser(user: User) = setUserImage(user)

    /** Shows the user's image at [index], or the placeholder (by default the gender's) when there is none. */
    fun setUserImage(user: User, index: Int = 0) {
        if (placeholder == 0) placeholder = user.gender.defaultImageResId
        setImageUrl(user.images.getOrNull(index))
    }

    fun setImageUrl(url: String?) {
        if (url.isNullOrEmpty()) {
            imageUrl = null
            Glide.with(this).clear(this)
            setImageResource(placeholder)
            return
        }
        imageUrl = if (url.startsWith("http")) url else context.getString(R.string.backend_url) + url.trimStart('/')
        Glide.with(this).load(imageUrl).placeholder(placeholder).into(this)
    }
}
