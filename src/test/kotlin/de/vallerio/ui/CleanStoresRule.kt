/*
 * A JUnit rule that empties the given DataStores before and after each test and marks the version
 * notice as dismissed, so MainActivity opens without the notice dialog. setUp runs after the
 * stores are cleared, and tearDown runs before the final clear.
 */
package de.vallerio.ui

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import de.vallerio.data.VersionNoticeStore
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * Outer rule around MainActivity's Compose rule. DataStores live once per process: each test starts
 * and ends with [stores] empty, and starts without the version notice.
 */
class CleanStoresRule(
    private val stores: (Context) -> List<DataStore<Preferences>>,
    private val setUp: () -> Unit = {},
    private val tearDown: () -> Unit = {}
) : ExternalResource() {
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private suspend fun clear() = stores(ctx).forEach { s -> s.edit { it.clear() } }

    override fun before() = runBlocking {
        clear()
        // No version code can exceed Long.MAX_VALUE, so the notice counts as dismissed for any app
        // version.
        VersionNoticeStore(ctx).setDismissedVersionCode(Long.MAX_VALUE)
        setUp()
    }

    override fun after() = runBlocking {
        tearDown()
        clear()
    }
}
