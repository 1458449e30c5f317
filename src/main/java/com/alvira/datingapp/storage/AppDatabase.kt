/*
 * Room database over the User, RelationItem and Chat tables, using the converters in
 * RelationTypeConverters, and handed out as one instance per process by getInstance. Room
 * generates userDao and chatDao, while relationItemDao wraps this database in a new
 * RelationItemDaoImpl on each call.
 */
package com.alvira.datingapp.storage

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import b3.RelationTypeConverters
import c3.RelationItemDao
import c3.RelationItemDaoImpl
import com.alvira.datingapp.storage.model.Chat
import com.alvira.datingapp.storage.model.RelationItem
import com.alvira.datingapp.storage.model.User

@Database(entities = [User::class, RelationItem::class, Chat::class], version = 1, exportSchema = false)
@TypeConverters(RelationTypeConverters::class)
abstract class AppDatabase : RoomDatabase() {

    abstract fun userDao(): UserDao

    abstract fun chatDao(): ChatDao

    fun relationItemDao(): RelationItemDao = RelationItemDaoImpl(this)

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        // The volatile read skips the lock once the database exists, and the second check inside
        // synchronized stops two racing threads from each building one.
        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "dating.db")
                    .build().also { instance = it }
            }
    }
}
