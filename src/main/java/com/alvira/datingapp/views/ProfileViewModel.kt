package com.alvira.datingapp.views

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.alvira.datingapp.storage.model.User

/** The user a profile screen shows; kept across configuration changes. */
class ProfileViewModel : ViewModel() {
    val user = MutableLiveData<User>()

    fun setUser(user: User) {
        this.user.value = user
    }
}
