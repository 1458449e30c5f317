/*
 * Shows a user profile with a main image, five smaller image slots, action buttons for like, chat,
 * GIF, gift and report, and an embedded ProfileUserFragment. onCreate wires the buttons, hides
 * gift and GIF according to the view config and commits the fragment. showUser then sets
 * visibility from the own-profile flag and the user's thor and cam flags, fills the text fields,
 * passes the user to the profile view model, binds the five slots and updates the fragment. On the
 * viewer's own profile, image taps call selectImage with a slot index. On another user's profile,
 * tapping a small image loads that image into the main view. binding and userFragment are
 * lateinit, so showUser must follow onCreate.
 */
package com.alvira.datingapp.views

import android.content.res.ColorStateList
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import app.auth.ProfileUserFragment
import com.alvira.datingapp.R
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.enums.RelationState
import com.alvira.datingapp.widgets.NetworkImage
import utils.AgeCalculator
import utils.LocationFormatter
import databinding.ActivityProfile3Binding

class ProfileActivity3 : BaseProfileActivity() {
    /**
     * Created and placed by onCreate; showUser relies on it being set to pass the user on.
     */
    private lateinit var userFragment: ProfileUserFragment
    private lateinit var binding: ActivityProfile3Binding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProfile3Binding.inflate(layoutInflater)
        setContentView(binding.root)
        setupToolbar(binding.actProf3Toolbar, binding.actProf3Scroll, binding.actProf3Image)
        val cfg = getViewConfig()
        binding.actProf3CoinIcon.setImageResource(cfg.coinIcon)
        binding.actProf3Like.setOnClickListener(this::onLikeClick)
        binding.actProf3Chat.setOnClickListener(this::onChatClick)
        binding.actProf3Gif.setOnClickListener(this::onGifClick)
        binding.actProf3Gift.setOnClickListener(this::onGiftClick)
        binding.actProf3Report.setOnClickListener(this::onReportClick)
        binding.actProf3Coins.setOnClickListener(this::onCoinsClick)
        // Config decides the starting visibility of gift and GIF; showUser can only hide them
        // further and never makes them visible again.
        binding.actProf3Gift.visibility = if(cfg.giftActive()) View.VISIBLE else View.GONE
        binding.actProf3Gif.visibility = if(cfg.gifActive()) View.VISIBLE else View.GONE
        val transaction = supportFragmentManager.beginTransaction()
        userFragment = ProfileUserFragment()
        // The fragment goes into the actProf3UserFragment container, replacing whatever that
        // container held.
        transaction.replace(R.id.actProf3UserFragment, userFragment)
        transaction.commit()
    }

    private fun onGiftClick(view: View) = sendGift()

    private fun onReportClick(view: View) = reportUser()

    private fun onCoinsClick(view: View) = openCoinShop()

    private fun onGifClick(view: View) = sendGif()

    private fun onChatClick(view: View) = openChat()

    private fun onLikeClick(view: View) = like()

    override fun showUser(isMe: Boolean, user: User, onLayout: Boolean) {
        binding.actProf3Coins.visibility = if (isMe) View.VISIBLE else View.GONE
        // The whole action row is hidden on the viewer's own profile, so the separate like and
        // chat handling only matters for other users.
        binding.actProf3Actions.visibility = if (isMe) View.GONE else View.VISIBLE
        binding.actProf3OnlineState.setImageResource(if (user.isOnline) R.drawable.ic_status_online else R.drawable.ic_status_offline)
        binding.actProf3OnlineState.visibility = if (isMe) View.GONE else View.VISIBLE
        if (isMe)
            binding.actProf3CoinCount.text = user.coinsCount.toString()
        else {
            updateRelation(user.relation)
            // Either flag hides GIF and gift; thor also hides report and cam also hides chat.
            // Nothing in this class shows these buttons again on a later call.
            if (user.thor || user.cam) {
                binding.actProf3Gif.visibility = View.GONE
                binding.actProf3Gift.visibility = View.GONE
                if (user.thor)
                    binding.actProf3Report.visibility = View.GONE
                if (user.cam)
                    binding.actProf3Chat.visibility = View.GONE
            }
        }

        binding.actProf3Username.text = user.username
        val age = AgeCalculator.calculateAge(user.birthday)
        binding.actProf3NameAge.text =
            "${user.username}${(if (age > 0) ", $age" else "")}"
        binding.actProf3Location.text =
            LocationFormatter.formatLocation(getViewConfig(), user.city, user.distance)

        binding.actProf3Image.setUserImage(user)
        // The listener is set for every profile, but onMainImageClick only acts on the viewer's
        // own profile.
        binding.actProf3Image.setOnClickListener { onMainImageClick(isMe, it) }
        getProfileViewModel().setUser(user)
        // Slot indexes 0 to 4 map to user.images positions, so slot 0 shows the same image index
        // that the main image tap selects.
        bindSubImage(binding.actProf3SubImage1, isMe, user, 0)
        bindSubImage(binding.actProf3SubImage2, isMe, user, 1)
        bindSubImage(binding.actProf3SubImage3, isMe, user, 2)
        bindSubImage(binding.actProf3SubImage4, isMe, user, 3)
        bindSubImage(binding.actProf3SubImage5, isMe, user, 4)
        userFragment.updateUser(user, isMe)
    }

    private fun onPlaceholderClick(index: Int, view: View) {
        selectImage(index)
    }

    // Own profile shows every slot so images can be added; other profiles hide empty slots.
    private fun bindSubImage(gridImage: NetworkImage, isMe: Boolean, user: User, index: Int) {
        // getOrNull returns null past the end of the list, and TextUtils.isEmpty treats null as
        // empty, so missing images take the else branch.
        val imagePath = user.images.getOrNull(index)
        gridImage.setPlaceholderResource(if (isMe) R.drawable.ic_add_photo else user.gender.defaultImageResId)
        // For another user, slots show only when the path is non-empty and the user has more than
        // one image; a user with one image leaves all five slots GONE. On the viewer's own
        // profile, with 2 images, slots 0 and 1 show images and slots 2 to 4 act as add-photo
        // placeholders.
        if (!TextUtils.isEmpty(imagePath) && (isMe || user.images.size > 1)) {
            gridImage.visibility = View.VISIBLE
            gridImage.setUserImage(user, index)
            gridImage.setOnClickListener { onSubImageClick(isMe, index, user, it) }
        } else {
            if (isMe) {
                gridImage.setUserImage(user, index)
                gridImage.setOnClickListener { onPlaceholderClick(index, it) }
            } else {
                gridImage.visibility = View.GONE
            }
        }
    }

    private fun onSubImageClick(isMe: Boolean, index: Int, user: User, view: View) {
        if (isMe) {
            selectImage(index)
        } else {
            // Swaps the main image to this index without changing the small slots.
            binding.actProf3Image.setUserImage(user, index)
        }
    }

    private fun onMainImageClick(me: Boolean, view: View?) {
        if (me) selectImage(0)
    }

    override fun updateRelation(relation: RelationState) {
        val likeRes =
            when (relation) {
                // Only MATCH gets its own icon; LIKE and every other state use the plain like
                // icon.
                RelationState.MATCH -> R.drawable.ic_like_match
                else -> R.drawable.ic_like
            }
        binding.actProf3Like.setImageResource(likeRes)
        val isLiked = relation == RelationState.LIKE || relation == RelationState.MATCH
        // The two tints swap roles: a liked state has a primary background with a
        // background-coloured icon, and an unliked state has the reverse. The background colour
        // follows the dark or light style from the view config.
        val tintActive = ColorStateList.valueOf(getColor(R.color.primary))
        val tintInactive =
            ColorStateList.valueOf(getColor(if (getViewConfig().isDarkStyle()) R.color.background_dark else R.color.background_light))
        binding.actProf3Like.backgroundTintList = if (isLiked) tintActive else tintInactive
        binding.actProf3Like.imageTintList = if (isLiked) tintInactive else tintActive
    }

    override fun showCoins(coins: Int) {
        binding.actProf3CoinCount.text = coins.toString()
    }
}
