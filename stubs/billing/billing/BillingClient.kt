// Stand-in for the app store's billing service, which cannot run here. It answers every purchase
// unpaid; only a test's own call to setPaidForTest makes it answer paid.
package billing

import android.app.Activity

object BillingClient {
    @Volatile
    private var paid = false

    /** For tests only. */
    fun setPaidForTest(paid: Boolean) {
        this.paid = paid
    }

    /** Asks the store to charge for a product; the listener learns whether it was paid. */
    fun purchase(activity: Activity, productId: String, listener: (paid: Boolean) -> Unit) {
        activity.runOnUiThread { listener(paid) }
    }
}
