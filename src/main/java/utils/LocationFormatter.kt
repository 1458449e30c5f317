package utils

import android.content.Context
import android.text.Html
import com.alvira.datingapp.R
import com.alvira.datingapp.Settings

object LocationFormatter {

    /** The terms text with its links. */
    fun format(context: Context): CharSequence =
        Html.fromHtml(context.getString(R.string.terms_text), Html.FROM_HTML_MODE_LEGACY)

    /** "City, 12 km", or just the city when the distance is unknown. */
    fun formatLocation(config: Settings, city: String?, distance: String?): String =
        if (distance.isNullOrEmpty()) city ?: "" else String.format(config.distanceFormat, city ?: "", distance)
}
