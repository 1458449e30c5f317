/*
 * Parses date strings strictly in a DatePattern, converts them between patterns and counts full
 * years of age. Both public methods go through parse, which yields null for null, empty or
 * non-matching text.
 */
package utils

import android.content.Context
import util.DatePattern
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object AgeCalculator {

    /** Reformats a date from one pattern to another; null when it does not parse. */
    fun convertDate(context: Context, date: String?, from: DatePattern, to: DatePattern): String? {
        val locale = context.resources.configuration.locales[0] ?: Locale.getDefault()
        return parse(date, from)?.let { SimpleDateFormat(to.pattern, locale).format(it) }
    }

    /** Full years since a backend-format birthday; 0 when there is none. */
    fun calculateAge(birthday: String?): Int {
        val born = parse(birthday, DatePattern.BACKEND_DATE) ?: return 0
        val birth = Calendar.getInstance().apply { time = born }
        val now = Calendar.getInstance()
        var age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR)
        // Born 1990-05-04 (day 124) and today 2023-05-03 (day 123): 33 years minus one gives 32. A
        // birthday in the future gives a negative count, which maxOf turns into 0.
        if (now.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) age--
        return maxOf(age, 0)
    }

    fun parse(date: String?, pattern: DatePattern): Date? {
        if (date.isNullOrEmpty()) return null
        return try {
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them over. Locale.US keeps parsing apart from the device locale that convertDate
            // uses for output.
            SimpleDateFormat(pattern.pattern, Locale.US).apply { isLenient = false }.parse(date)
        } catch (e: ParseException) {
            null
        }
    }
}
