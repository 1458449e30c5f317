/*
 * Shows the signed-in user's cached balance and one button per entry of the coin_packs array, in
 * array order. A tap runs a BillingClient purchase with the id "coins_" plus the count, such as
 * "coins_100". Only when billing reports the purchase paid does ShopApi credit the coins, and the
 * updated user's balance is then returned to the caller.
 */
package com.alvira.datingapp.views

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import billing.BillingClient
import com.alvira.datingapp.R
import com.alvira.datingapp.network.api.AccountApi
import com.alvira.datingapp.network.api.ResultCallback
import com.alvira.datingapp.network.api.ShopApi
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.util.Dialogs

/**
 * Coin packs. A pack the billing service answers paid is credited by the backend; the screen then
 * returns RESULT_OK with the new balance as "coins".
 */
class PurchaseActivity : BasicActivity() {

    companion object {
        fun createIntent(context: Context) = Intent(context, PurchaseActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase)
        setSupportActionBar(findViewById<Toolbar>(R.id.purchaseToolbar))
        supportActionBar?.setTitle(R.string.purchase_title)
        findViewById<TextView>(R.id.purchaseBalance).text =
            getString(R.string.coins_balance, AccountApi(this).currentUser()?.coinsCount ?: 0)
        val packs = findViewById<LinearLayout>(R.id.purchasePacks)
        for (coins in resources.getIntArray(R.array.coin_packs)) {
            packs.addView(Button(this).apply {
                text = getString(R.string.coin_pack, coins)
                setOnClickListener { buy(coins) }
            })
        }
    }

    private fun buy(coins: Int) {
        BillingClient.purchase(this, "coins_$coins") { paid ->
            if (!paid) {
                Toast.makeText(this, R.string.purchase_unpaid, Toast.LENGTH_SHORT).show()
                return@purchase
            }
            ShopApi(this).purchaseCoins(coins, object : ResultCallback() {
                override fun onSuccess(data: Any?) {
                    // The result carries the new balance, which BaseProfileActivity shows for
                    // REQUEST_COINS.
                    setResult(Activity.RESULT_OK, Intent().putExtra("coins", (data as User).coinsCount))
                    finish()
                }

                // A failed credit leaves the screen open and shows the general error.
                override fun onFailure() = Dialogs.showGeneralError(this@PurchaseActivity)
            })
        }
    }
}
