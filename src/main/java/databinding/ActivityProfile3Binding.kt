/*
 * Holds the views of the activity_profile3 layout, each found once by id from root when the
 * binding is built. Besides the main image, it has five numbered sub-image views and separate
 * action views for like, chat, gift, gif and report. An id missing from the layout makes
 * construction throw, because each field is non-null.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.alvira.datingapp.R
import com.alvira.datingapp.widgets.NetworkImage

/** View binding of res/layout/activity_profile3.xml. */
class ActivityProfile3Binding private constructor(val root: View) {
    val actProf3Toolbar: Toolbar = root.findViewById(R.id.actProf3Toolbar)
    val actProf3Scroll: View = root.findViewById(R.id.actProf3Scroll)
    val actProf3Image: NetworkImage = root.findViewById(R.id.actProf3Image)
    val actProf3OnlineState: ImageView = root.findViewById(R.id.actProf3OnlineState)
    val actProf3Username: TextView = root.findViewById(R.id.actProf3Username)
    val actProf3NameAge: TextView = root.findViewById(R.id.actProf3NameAge)
    val actProf3Location: TextView = root.findViewById(R.id.actProf3Location)
    val actProf3Coins: View = root.findViewById(R.id.actProf3Coins)
    val actProf3CoinIcon: ImageView = root.findViewById(R.id.actProf3CoinIcon)
    val actProf3CoinCount: TextView = root.findViewById(R.id.actProf3CoinCount)
    val actProf3Actions: View = root.findViewById(R.id.actProf3Actions)
    /**
     * Like is an ImageView here, unlike the Button in the layout-2 binding.
     */
    val actProf3Like: ImageView = root.findViewById(R.id.actProf3Like)
    val actProf3Chat: View = root.findViewById(R.id.actProf3Chat)
    val actProf3Gift: View = root.findViewById(R.id.actProf3Gift)
    val actProf3Gif: View = root.findViewById(R.id.actProf3Gif)
    val actProf3Report: View = root.findViewById(R.id.actProf3Report)
    val actProf3SubImage1: NetworkImage = root.findViewById(R.id.actProf3SubImage1)
    val actProf3SubImage2: NetworkImage = root.findViewById(R.id.actProf3SubImage2)
    val actProf3SubImage3: NetworkImage = root.findViewById(R.id.actProf3SubImage3)
    val actProf3SubImage4: NetworkImage = root.findViewById(R.id.actProf3SubImage4)
    val actProf3SubImage5: NetworkImage = root.findViewById(R.id.actProf3SubImage5)

    companion object {
        // Inflated without a parent, so the caller attaches root, and the layout params on the
        // root tag are dropped.
        fun inflate(inflater: LayoutInflater) = ActivityProfile3Binding(inflater.inflate(R.layout.activity_profile3, null, false))
    }
}
