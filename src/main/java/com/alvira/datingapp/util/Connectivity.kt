/*
 * Reports whether the active network is connected through the deprecated NetworkInfo API, treating
 * no active network as offline.
 */
package com.alvira.datingapp.util

import android.content.Context
import android.net.ConnectivityManager

object Connectivity {
    @Suppress("DEPRECATION")
    fun isOnline(context: Context): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
}
