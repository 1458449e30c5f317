/*
 * Static helpers that show the app's alert, date-picker and shop-item dialogs on a given Context.
 * The error helpers all go through showMessage, an alert with a single OK button. showItemPicker
 * fetches items through ShopApi and builds its list dialog only once the callback succeeds, so the
 * Context must still be able to show a dialog when the result arrives. A failed fetch shows the
 * general error instead.
 */
package com.alvira.datingapp.util

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.alvira.datingapp.R
import com.alvira.datingapp.listeners.ShopItemListener
import com.alvira.datingapp.network.api.ResultCallback
import com.alvira.datingapp.network.api.ShopApi
import com.alvira.datingapp.storage.model.ShopItem
import com.alvira.datingapp.storage.model.enums.ShopItemType
import utils.AgeCalculator
import util.DatePattern
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class Dialogs {
    companion object {

        interface OnDateSelectedListener {
            fun onDateSelected(frontendDate: String)
        }

        fun showGeneralError(context: Context) = showMessage(context, context.getString(R.string.error_general))

        /**
         * Uses the exception's message, or the simple class name when the message is null, so a
         * bare IllegalStateException shows as "IllegalStateException".
         */
        fun showException(context: Context, ex: Exception) =
            showMessage(context, context.getString(R.string.error_exception, ex.message ?: ex.javaClass.simpleName))

        fun showNoConnection(context: Context) = showMessage(context, context.getString(R.string.no_connection))

        /** Starts at the given date in DatePattern.FRONTEND_DATE_SHORT, or 18 years back. */
        fun showDatePicker(context: Context, current: String?, listener: OnDateSelectedListener) {
            val calendar = Calendar.getInstance()
            val start = AgeCalculator.parse(current, DatePattern.FRONTEND_DATE_SHORT)
            // When AgeCalculator.parse returns null, the calendar steps back 18 years from today.
            if (start != null) calendar.time = start else calendar.add(Calendar.YEAR, -18)
            DatePickerDialog(context, { _, year, month, day ->
                calendar.set(year, month, day)
                listener.onDateSelected(SimpleDateFormat(DatePattern.FRONTEND_DATE_SHORT.pattern, Locale.US).format(calendar.time))
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
        }

        /**
         * Only the positive button calls onConfirm; Cancel just closes the dialog.
         */
        fun showBlockConfirm(context: Context, onConfirm: DialogInterface.OnClickListener) {
            AlertDialog.Builder(context)
                .setTitle(R.string.block_title)
                .setMessage(R.string.block_confirm)
                .setPositiveButton(R.string.action_block, onConfirm)
                .setNegativeButton(R.string.cancel, null)
                .show()
        }

        fun showGiftPicker(context: Context, listener: ShopItemListener) =
            showItemPicker(context, ShopItemType.GIFT, R.string.gift_picker_title, listener)

        /** Lists the shop items of a type with their prices; the chosen one goes to the listener. */
        internal fun showItemPicker(context: Context, type: ShopItemType, title: Int, listener: ShopItemListener) {
            ShopApi(context).fetchItems(type, object : ResultCallback() {
                override fun onSuccess(data: Any?) {
                    @Suppress("UNCHECKED_CAST")
                    val items = data as List<ShopItem>
                    // Each label is shop_item_label filled with the item's price, and the list
                    // index the user picks maps straight back to items[which].
                    val labels = items.map { context.getString(R.string.shop_item_label, it.price) }.toTypedArray()
                    AlertDialog.Builder(context)
                        .setTitle(title)
                        .setItems(labels) { _, which -> listener.onShopItemSelected(items[which]) }
                        .setNegativeButton(R.string.cancel, null)
                        .show()
                }

                override fun onFailure() = showGeneralError(context)
            })
        }

        private fun showMessage(context: Context, message: String) {
            AlertDialog.Builder(context).setMessage(message).setPositiveButton(R.string.ok, null).show()
        }
    }
}
