/*
 * Converts relation fields for Room columns: enums to and from their names, and the image list to
 * and from one JSON array text.
 */
package b3

import androidx.room.TypeConverter
import com.alvira.datingapp.storage.model.enums.Gender
import com.alvira.datingapp.storage.model.enums.RelationState
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** Stores enums by name and the image list as one JSON text value. */
class RelationTypeConverters {

    @TypeConverter
    fun fromRelationState(state: RelationState?): String? = state?.name

    @TypeConverter
    fun toRelationState(value: String?): RelationState =
        RelationState.values().firstOrNull { it.name == value } ?: RelationState.NONE

    @TypeConverter
    fun fromGender(gender: Gender?): String? = gender?.name

    /**
     * An unknown or null name reads back as FEMALE.
     */
    @TypeConverter
    fun toGender(value: String?): Gender = Gender.values().firstOrNull { it.name == value } ?: Gender.FEMALE

    @TypeConverter
    fun fromImages(images: List<String>?): String? = images?.let { gson.toJson(it) }

    /**
     * A null or empty column reads as an empty list rather than failing in the parser.
     */
    @TypeConverter
    fun toImages(value: String?): List<String> =
        if (value.isNullOrEmpty()) emptyList() else gson.fromJson(value, object : TypeToken<List<String>>() {}.type)

    private companion object {
        val gson = Gson()
    }
}
