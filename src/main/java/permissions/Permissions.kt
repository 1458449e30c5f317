package permissions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/** A runtime permission and the API level from which it must be granted; below it counts as granted. */
enum class AppPermission(val permission: String, val sinceSdk: Int) {
    NOTIFICATIONS(Manifest.permission.POST_NOTIFICATIONS, Build.VERSION_CODES.TIRAMISU)
}

object Permissions {

    class Checker {
        fun hasPermission(context: Context, permission: AppPermission): Boolean =
            Build.VERSION.SDK_INT < permission.sinceSdk ||
                ContextCompat.checkSelfPermission(context, permission.permission) == PackageManager.PERMISSION_GRANTED
    }

    val checker = Checker()
}
