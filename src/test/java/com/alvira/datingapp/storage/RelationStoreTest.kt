/*
 * Checks the relation DAO's queries against the Room database: upsert, ordering and limits, paging
 * before a timestamp, the swiped subset and deletes. It also makes one round trip through
 * RelationManager and TestBackend. Every database call goes through db, which runs it on one
 * worker thread and blocks until it returns. Tables are cleared before each test. Helpers create
 * users, stored in the user table unless told otherwise, and RelationItems that carry a state and
 * a timestamp.
 */
package com.alvira.datingapp.storage

import android.content.Context
import com.alvira.datingapp.TestBackend
import com.alvira.datingapp.network.api.RelationManager
import com.alvira.datingapp.network.api.ResultCallback
import com.alvira.datingapp.storage.model.RelationItem
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.enums.DbResultState
import com.alvira.datingapp.storage.model.enums.RelationState
import com.alvira.datingapp.storage.model.enums.RelationState.*
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/** The relation DAO as the app reaches it: AppDatabase.getInstance(context).relationItemDao(). */
@RunWith(RobolectricTestRunner::class)
class RelationStoreTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * One thread runs every database call in the order submitted. get() rethrows any failure from
     * it wrapped in ExecutionException.
     */
    private val worker = Executors.newSingleThreadExecutor()

    /** Room refuses queries on the main thread (the test thread here), so each call runs on a worker. */
    private fun <T> db(block: (AppDatabase) -> T): T =
        worker.submit(Callable { block(AppDatabase.getInstance(context)) }).get()

    /**
     * It is resolved again on each use, and every use here sits inside a db block, so it runs on
     * the worker.
     */
    private val dao get() = AppDatabase.getInstance(context).relationItemDao()

    @Before
    fun clearTables() {
        // The database is a JVM-wide singleton, so rows of earlier tests would still be there.
        db { it.clearAllTables() }
    }

    /**
     * stored = false keeps the user out of the user table, and the by-state query then leaves that
     * user out.
     */
    private fun user(id: String = UUID.randomUUID().toString(), stored: Boolean = true) = User().apply {
        this.id = id
        username = "u-$id"
        if (stored) db { it.userDao().insertUser(this) }
    }

    private fun relation(user: User, state: RelationState, timestamp: Long) = RelationItem().apply {
        this.timestamp = timestamp
        foreignUserId = user.id
        this.state = state
        this.user = user
    }

    private fun insert(user: User, state: RelationState, timestamp: Long) = db { dao.insertRelation(relation(user, state, timestamp)) }

    @Test
    fun upsertInsertsThenUpdatesTheSameRow() {
        val anna = user()
        assertEquals(DbResultState.INSERTED, db { dao.upsertRelation(relation(anna, LIKE, 100)) })
        val inserted = db { dao.getRelation(anna.id, LIKE) }!!

        // The second upsert for the same user and state updates the row. There is still one row
        // with the same ownId, its timestamp is now 200 and its user is joined from the user
        // table.
        assertEquals(DbResultState.UPDATED, db { dao.upsertRelation(relation(anna, LIKE, 200)) })
        val rows = db { dao.getRelationsByState(LIKE, 10) }
        assertEquals(1, rows.size)
        assertEquals(inserted.ownId, rows[0].ownId)
        assertEquals(200L, rows[0].timestamp)
        assertEquals(anna.username, rows[0].user.username)
    }

    @Test
    fun relationsByStateComeNewestFirstWithinTheLimitAndOnlyWithAUserRow() {
        val (a, b, c) = listOf(user(), user(), user())
        insert(a, LIKE, 100)
        insert(b, LIKE, 300)
        insert(c, LIKE, 200)
        insert(user(stored = false), LIKE, 400)
        // The unstored user's LIKE at 400 and the DISLIKE at 500 must not appear in the LIKE
        // lists.
        insert(a, DISLIKE, 500)

        // Rows come newest first: b at 300, c at 200, a at 100. The limit of 2 cuts off a.
        assertEquals(listOf(b.id, c.id), db { dao.getRelationsByState(LIKE, 2) }.map { it.foreignUserId })
        assertEquals(listOf(b.id, c.id, a.id), db { dao.getRelationsByState(LIKE, 10) }.map { it.foreignUserId })
    }

    @Test
    fun relationsBeforeTimestampPageStrictlyOlderRows() {
        val users = (1..4).map { user() }
        users.forEachIndexed { i, u -> insert(u, VISIT, 100L * (i + 1)) }

        // Only strictly older rows count. Before 300 gives 200 and 100; before 401 with limit 1
        // gives 400; before 100 gives nothing.
        assertEquals(listOf(200L, 100L), db { dao.getRelationsBeforeTimestamp(VISIT, 10, 300) }.map { it.timestamp })
        assertEquals(listOf(400L), db { dao.getRelationsBeforeTimestamp(VISIT, 1, 401) }.map { it.timestamp })
        assertEquals(emptyList<Long>(), db { dao.getRelationsBeforeTimestamp(VISIT, 10, 100) }.map { it.timestamp })
    }

    @Test
    fun swipedRelationsAreListedAndDeletedButMatchStays() {
        val anna = user()
        // MATCH is added with the highest timestamp, 5, but is not one of the swiped states.
        val swiped = listOf(LIKE, DISLIKE, VISIT, BLOCK, SEND_FAVORITE)
        (swiped + MATCH).forEachIndexed { i, state -> insert(anna, state, i.toLong()) }

        assertEquals(swiped.toSet(), db { dao.getSwipedRelations() }.map { it.state }.toSet())
        // The set check alone would pass with duplicates; the count of 5 requires exactly one row
        // per state.
        assertEquals(5, db { dao.getSwipedRelations() }.size)

        db { dao.deleteSwipedRelations() }
        assertEquals(0, db { dao.getSwipedRelations() }.size)
        // Deleting the swiped relations leaves the MATCH row in place.
        assertNotNull(db { dao.getRelation(anna.id, MATCH) })
    }

    @Test
    fun deletingByUserAndStateKeepsTheOtherStatesAndDeletingByUserKeepsOtherUsers() {
        val (anna, bea) = listOf(user(), user())
        insert(anna, LIKE, 1)
        insert(anna, VISIT, 2)
        insert(bea, VISIT, 3)

        db { dao.deleteByForeignUserIdAndState(anna.id, LIKE) }
        assertNull(db { dao.getRelation(anna.id, LIKE) })
        // Only Anna's LIKE is gone and her VISIT remains. Deleting by user then removes that VISIT
        // while Bea's VISIT stays.
        assertNotNull(db { dao.getRelation(anna.id, VISIT) })

        db { dao.deleteByForeignUserId(anna.id) }
        assertEquals(listOf(bea.id), db { dao.getRelationsByState(VISIT, 10) }.map { it.foreignUserId })
    }

    @Test
    fun setRelationStoresTheSentAndTheAnsweredState() {
        val me = TestBackend.register("me-${UUID.randomUUID()}@test.de")
        val partner = TestBackend.register("partner-${UUID.randomUUID()}@test.de")
        // Storing the session and user in the "account" preferences signs in as me for
        // RelationManager.
        context.getSharedPreferences("account", 0).edit()
            .putString("session", me["session"].asString).putString("user", me["user"].toString()).commit()
        val myId = me["user"].asJsonObject["id"].asString
        // The partner liked us first, so our like is answered with MATCH.
        TestBackend.call("POST", "relations", mapOf("userId" to myId, "state" to "LIKE"), partner["session"].asString)
        val partnerUser = Gson().fromJson(partner["user"], User::class.java)

        var answer: Any? = null
        RelationManager(context).setRelation(LIKE, partnerUser, object : ResultCallback() {
            override fun onSuccess(data: Any?) {
                answer = data
            }
        })
        // answer is set from the callback, and waitFor idles the main looper until it arrives.
        TestBackend.waitFor { answer != null }

        // The server answers the like with MATCH. Both a LIKE row and a MATCH row carrying the
        // partner's username are stored, and only the LIKE counts as swiped.
        assertEquals(MATCH, answer)
        assertEquals(listOf(partnerUser.id), db { dao.getRelationsByState(LIKE, 10) }.map { it.foreignUserId })
        assertEquals(listOf(partnerUser.username), db { dao.getRelationsByState(MATCH, 10) }.map { it.user.username })
        assertEquals(listOf(LIKE), db { dao.getSwipedRelations() }.map { it.state })
    }
}
