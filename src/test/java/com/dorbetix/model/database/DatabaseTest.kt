/*
 * Builds the Room database with its four migrations and checks, through the address model, that a
 * second Home address replaces the first.
 */
package com.dorbetix.model.database

import androidx.room.Room
import com.dorbetix.model.business.SLAddressModel
import com.dorbetix.model.database.daos.Address
import com.dorbetix.model.database.daos.AddressType
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The Room cache, built with its migrations, serves the address model. */
@RunWith(RobolectricTestRunner::class)
class DatabaseTest {

    private lateinit var db: Database

    @Before
    fun setUp() {
        // Work on Rx's io scheduler runs on the calling thread, so blockingGet returns without
        // waiting on a pool; tearDown resets this for other tests.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        // Room otherwise refuses queries on the main thread.
        db = Room.databaseBuilder(RuntimeEnvironment.getApplication(), Database::class.java, "test.db")
                .addMigrations(migration_1_2, migration_2_3, migration_3_4, migration_4_5)
                .allowMainThreadQueries()
                .build()
    }

    @After
    fun tearDown() {
        db.close()
        RxJavaPlugins.reset()
    }

    @Test
    fun savedHomeAddressIsReadBackAndReplaced() {
        val model = SLAddressModel(db.addressDao())
        model.insertAddress(Address(0, "Home", "1 Pike St", 47.6, -122.3, AddressType.Home.name))
        // The same type again: the test expects one Home row, holding this later address.
        model.insertAddress(Address(0, "Home", "2 Pine St", 47.61, -122.31, AddressType.Home.name))

        val home = model.getAddressByType(AddressType.Home.name).blockingGet()
        assertEquals("2 Pine St", home.address)
        assertEquals(1, model.getAddressListForProfile(arrayOf(AddressType.Home.name)).blockingGet().size)
    }
}
