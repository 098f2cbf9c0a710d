package com.lanreren.goldclock.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    @Test
    fun savedPartsReadBackAndWipeRestoresSeeds() = runBlocking {
        val store = Store(ApplicationProvider.getApplicationContext())
        val fresh = store.snapshot()
        assertFalse(fresh.languageWasChosen)
        assertEquals(Store.seedGoals.map { it.name }, fresh.goals.map { it.name })

        store.saveSettings(Settings())
        store.saveGoals(emptyList())
        store.saveBoxes(listOf(TaskBox(title = "Shop", items = listOf(TaskItem(title = "milk")))))
        store.saveSession(StoredSession(startMs = 1000, plannedShiftId = "s1"))
        val saved = store.snapshot()
        assertTrue(saved.languageWasChosen)
        assertTrue(saved.goals.isEmpty())
        assertEquals("milk", saved.boxes.single().items.single().title)
        assertEquals("s1", saved.session?.plannedShiftId)

        store.wipe()
        val wiped = store.snapshot()
        assertEquals(null, wiped.session)
        assertEquals(2, wiped.boxes.size)
        assertEquals(4, wiped.goals.size)
    }
}
