package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.supabase.AuthService
import com.lanreren.goldclock.business.supabase.SupabaseService
import com.lanreren.goldclock.stubs.LocalPostgres
import com.lanreren.goldclock.stubs.SupabaseStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before

/** Each test gets the Supabase stand-in on a fresh database, with the app's client pointed at it. */
abstract class StandInFixture {
    lateinit var server: SupabaseStandIn
    private lateinit var databaseUrl: String

    @Before
    fun startStandIn() = runBlocking {
        databaseUrl = LocalPostgres.freshDatabase()
        server = SupabaseStandIn(databaseUrl = databaseUrl).start()
        SupabaseService.connect(server.url, "test-anon-key")
        AuthService.start()
    }

    @After
    fun stopStandIn() = server.stop()

    /** Signs in as [email] with the code the stand-in "mailed"; returns the user id. */
    fun signIn(email: String): String = runBlocking {
        if (AuthService.isSignedIn) AuthService.signOut()
        AuthService.sendEmailCode(email)
        AuthService.verifyEmailCode(server.lastCode(email)!!)
        AuthService.currentUserID!!
    }

    /** Arranges server state a job can't reach through the app (e.g. an invite's age). */
    fun sql(statement: String) = LocalPostgres.connect(databaseUrl).use { it.createStatement().execute(statement) }
}
