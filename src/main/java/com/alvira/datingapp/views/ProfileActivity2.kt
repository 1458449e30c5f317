/*
 * Shows a user profile with a header image, like and chat buttons, a coin counter and a two-tab
 * pager of profile fragments. onCreate inflates the view binding and wires the click handlers, and
 * showUser later fills every view depending on whether the profile is the viewer's own. showUser
 * keeps or replaces the ProfileTabFragmentAdapter and attaches a fresh TabLayoutMediator each
 * time. Permission and activity results are handed on to that adapter. Because binding is
 * lateinit, showUser, updateRelation, showCoins and the result callbacks must not run before
 * onCreate has set it.
 */
package com.alvira.datingapp.views

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import com.alvira.datingapp.R
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.enums.RelationState
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import utils.AgeCalculator
import utils.LocationFormatter
import adapter.ProfileTabFragmentAdapter
import databinding.ActivityProfile2Binding

class ProfileActivity2 : BaseProfileActivity() {
    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: ActivityProfile2Binding
    /**
     * Null until the first showUser call; kept only so the previous mediator can be detached
     * before a new one is attached.
     */
    private var tabMediator: TabLayoutMediator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProfile2Binding.inflate(layoutInflater)
        setContentView(binding.root)
        setupToolbar(binding.actProf2Toolbar, binding.actProf2Scroll, binding.actProf2Header)
        val cfg = getViewConfig()
        binding.actProf2CoinIcon.setImageResource(cfg.coinIcon)
        binding.actProf2Like.setOnClickListener(this::onLikeClick)
        binding.actProf2Chat.setOnClickListener(this::onChatClick)
        binding.actProf2Image1.setOnClickListener(this::onOpenTabClick)
    }

    // Tapping the header image switches to the second tab.
    private fun onOpenTabClick(view: View) {
        // Position 1 is the tab that setTabTitle labels with profile_tab_images; passing true
        // animates the page change.
        binding.actProf2Pager.setCurrentItem(1, true)
    }

    private fun onChatClick(view: View) {
        openChat()
    }

    private fun onLikeClick(view: View) {
        like()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A null adapter means showUser has not run yet, so the result is dropped; otherwise the
        // adapter is cast to ProfileTabFragmentAdapter, the only adapter type this class assigns.
        binding.actProf2Pager.adapter?.let {
            (it as ProfileTabFragmentAdapter).handlePermissionsResult(
                requestCode,
                permissions,
                grantResults
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Same forwarding as for permission results: nothing happens until showUser has installed
        // an adapter.
        binding.actProf2Pager.adapter?.let { (it as ProfileTabFragmentAdapter).handleActivityResult(requestCode, resultCode, data) }
    }

    override fun showUser(me: Boolean, user: User, onLayout: Boolean) {
        binding.actProf2Coins.visibility = if (me) View.VISIBLE else View.GONE
        // Own profile uses INVISIBLE rather than GONE for like and chat, so they still take up
        // their layout space.
        binding.actProf2Like.visibility = if (me) View.INVISIBLE else View.VISIBLE
        binding.actProf2Chat.visibility = if (me) View.INVISIBLE else View.VISIBLE
        binding.actProf2OnlineState.setImageResource(if (user.isOnline) R.drawable.ic_status_online else R.drawable.ic_status_offline)
        binding.actProf2OnlineState.visibility = if (me) View.GONE else View.VISIBLE
        // Set on every call, replacing the previous listener; the button is only visible on the
        // viewer's own profile.
        binding.actProf2Coins.setOnClickListener(this::onCoinsClick)

        if (me)
            binding.actProf2CoinCount.text = user.coinsCount.toString()
        else
            updateRelation(user.relation)

        // Reuse the existing adapter unless the layout is being set up again.
        if (binding.actProf2Pager.adapter != null && !onLayout) {
            (binding.actProf2Pager.adapter as ProfileTabFragmentAdapter).updateUser(user, me)

        } else {
            // Reached when no adapter exists yet or onLayout is true, so the pages are rebuilt for
            // the given user and ownership flag.
            binding.actProf2Pager.adapter = ProfileTabFragmentAdapter(this, user, me)
        }

        // A new mediator is created on every showUser call, after the previous one is detached.
        // Tab titles come from setTabTitle.
        tabMediator?.detach()
        tabMediator = TabLayoutMediator(
            binding.actProf2Tabs,
            binding.actProf2Pager,
        ) { tab: TabLayout.Tab, position: Int -> setTabTitle(tab, position) }.also { it.attach() }

        binding.actProf2Username.text = user.username
        val age = AgeCalculator.calculateAge(user.birthday)
        binding.actProf2NameAge.text =
            "${user.username}${(if (age > 0) ", $age" else "")}"
        binding.actProf2Location.text = LocationFormatter.formatLocation(getViewConfig(), user.city, user.distance)
        binding.actProf2Image1.setUserImage(user)
    }

    private fun setTabTitle(tab: TabLayout.Tab, position: Int) {
        // Position 0 (or any negative value) gets the about title; every other position gets the
        // images title.
        tab.setText(getString(if (position <= 0) R.string.profile_tab_about else R.string.profile_tab_images))
    }

    private fun onCoinsClick(view: View) = openCoinShop()

    override fun updateRelation(relation: RelationState) {
        // The button reads as selected for both LIKE and MATCH.
        binding.actProf2Like.isSelected = relation == RelationState.LIKE || relation == RelationState.MATCH
        // Only MATCH changes the background and the label.
        if (relation == RelationState.MATCH) {
            binding.actProf2Like.setBackgroundResource(R.drawable.bg_button_match)
            binding.actProf2Like.setText(R.string.match)
        }
    }

    override fun showCoins(coins: Int) {
        binding.actProf2CoinCount.text = coins.toString()
    }

    override fun onLayoutReady() {
        super.onLayoutReady()
        // Reset the scroll position once the layout has settled.
        Handler().postDelayed({ scrollToTop() }, 20)
    }

    private fun scrollToTop() {
        binding.actProf2Scroll.scrollTo(0, 0)
    }


}
