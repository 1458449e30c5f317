/*
 * Looks up each view of the activity_profile2 layout once by id and holds it in a field. An id
 * missing from the layout makes construction throw, because each field is non-null.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager2.widget.ViewPager2
import com.alvira.datingapp.R
import com.alvira.datingapp.widgets.NetworkImage
import com.google.android.material.tabs.TabLayout

/** View binding of res/layout/activity_profile2.xml. */
class ActivityProfile2Binding private constructor(val root: View) {
    val actProf2Toolbar: Toolbar = root.findViewById(R.id.actProf2Toolbar)
    val actProf2Scroll: View = root.findViewById(R.id.actProf2Scroll)
    val actProf2Header: View = root.findViewById(R.id.actProf2Header)
    val actProf2Image1: NetworkImage = root.findViewById(R.id.actProf2Image1)
    val actProf2OnlineState: ImageView = root.findViewById(R.id.actProf2OnlineState)
    val actProf2Username: TextView = root.findViewById(R.id.actProf2Username)
    val actProf2NameAge: TextView = root.findViewById(R.id.actProf2NameAge)
    val actProf2Location: TextView = root.findViewById(R.id.actProf2Location)
    val actProf2Coins: View = root.findViewById(R.id.actProf2Coins)
    val actProf2CoinIcon: ImageView = root.findViewById(R.id.actProf2CoinIcon)
    val actProf2CoinCount: TextView = root.findViewById(R.id.actProf2CoinCount)
    /**
     * Like is a Button here, while the layout-3 binding uses an ImageView.
     */
    val actProf2Like: Button = root.findViewById(R.id.actProf2Like)
    val actProf2Chat: View = root.findViewById(R.id.actProf2Chat)
    val actProf2Tabs: TabLayout = root.findViewById(R.id.actProf2Tabs)
    val actProf2Pager: ViewPager2 = root.findViewById(R.id.actProf2Pager)

    companion object {
        // With a null parent, nothing attaches root, and the layout params on the root tag are not
        // applied; the caller places root itself.
        fun inflate(inflater: LayoutInflater) = ActivityProfile2Binding(inflater.inflate(R.layout.activity_profile2, null, false))
    }
}
