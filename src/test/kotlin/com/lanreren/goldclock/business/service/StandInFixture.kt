package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.StaffLevel
import com.lanreren.goldclock.business.supabase.AuthService
import com.lanreren.goldclock.business.supabase.SupabaseService
import com.lanreren.goldclock.stubs.LocalPostgres
import com.lanreren.goldclock.stubs.SupabaseStandIn
import android.os.Looper
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.junit.After
import org.junit.Before

/** Each test gets the Supabase stand-in on a fresh database, with the app's client pointed at it. */
abstract class StandInFixture {
    lateinit var server: SupabaseStandIn
    private lateinit var databaseUrl: String
    private var port = 0
    private lateinit var mail: java.io.File

    @Before
    fun startStandIn() = runBlocking {
        databaseUrl = LocalPostgres.freshDatabase()
        mail = java.nio.file.Files.createTempDirectory("gc-mail").toFile()
        server = SupabaseStandIn(databaseUrl = databaseUrl, mailDir = mail).start()
        port = server.url.substringAfterLast(':').toInt()
        SupabaseService.connect(server.url, "test-anon-key")
        AuthService.start()
    }

    @After
    fun stopStandIn() {
        server.stop()
        mail.deleteRecursively()
    }

    /** Signs in as [email] with the code the stand-in "mailed"; returns the user id. */
    fun signIn(email: String): String = runBlocking {
        if (AuthService.isSignedIn) AuthService.signOut()
        AuthService.sendEmailCode(email)
        AuthService.verifyEmailCode(server.lastCode(email)!!)
        checkNotNull(AuthService.currentUserID) { "sign-in as $email failed: ${AuthService.error.value}" }
    }

    /** An owner's business (role Cook) with [workers] approved as Cooks; the owner stays signed in. */
    fun team(vararg workers: String): Pair<Business, List<String>> = runBlocking {
        signIn("owner@example.com")
        val business = BusinessService.createBusiness("Cafe", "", "", listOf("Cook")).business
        val code = BusinessService.createInvite(business).code
        val ids = workers.map { w -> signIn(w).also { BusinessService.requestJoin(BusinessService.lookupInvite(code), w, "") } }
        signIn("owner@example.com")
        for (j in BusinessService.loadMembers(business).second) BusinessService.approve(j, business, listOf("Cook"), 0.0, false, StaffLevel.STAFF)
        business to ids
    }

    fun serverDown() = server.stop()

    fun serverUp() {
        server = SupabaseStandIn(port, databaseUrl, mail).start()
    }

    /** Arranges server state a job can't reach through the app (e.g. an invite's age). */
    fun sql(statement: String) = LocalPostgres.connect(databaseUrl).use { it.createStatement().execute(statement) }

    /** Waits, running the main looper, until [done]: for work the app sends in the background. */
    fun idleUntil(done: () -> Boolean) = runBlocking {
        repeat(100) {
            if (done()) return@runBlocking
            shadowOf(Looper.getMainLooper()).idle()
            delay(50)
        }
        error("timed out")
    }

    fun hasRow(query: String) = LocalPostgres.connect(databaseUrl).use { it.createStatement().executeQuery(query).next() }
}
