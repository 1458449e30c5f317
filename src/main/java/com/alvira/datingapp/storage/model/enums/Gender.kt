/*
 * Gender, each value carrying the drawable shown when a user has no image.
 */
package com.alvira.datingapp.storage.model.enums

import com.alvira.datingapp.R

enum class Gender(val defaultImageResId: Int) {
    MALE(R.drawable.placeholder_male),
    FEMALE(R.drawable.placeholder_female)
}
