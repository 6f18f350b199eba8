/*
 * Checks the heartbeat work end to end. Registering must schedule one unique work named
 * evvevo-heartbeat that needs a connection, and scheduling again must keep its id. A run while
 * linked must log a heartbeat with the owner's email and app version in target/stubs/server.log. A
 * run after Store is cleared must succeed and send nothing. A run against an unreachable base must
 * be set for retry, and cancel must mark the work cancelled.
 */
package pe.evvevo.app

import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.io.File
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pe.evvevo.app.Host.app

@RunWith(RobolectricTestRunner::class)
class HeartbeatTest {

    private val log = File("target/stubs/server.log")
    private val work get() = WorkManager.getInstance(app)

    private fun heartbeatWork() = work.getWorkInfosForUniqueWork("evvevo-heartbeat").get()

    /** Runs the worker as WorkManager runs it, until it succeeds or is set for a retry. */
    private fun runWorker(): WorkInfo {
        val request = OneTimeWorkRequest.from(HeartbeatWorker::class.java)
        work.enqueue(request)
        var info: WorkInfo? = null
        Host.waitFor("the worker") {
            info = work.getWorkInfoById(request.id).get()
            // ENQUEUED with runAttemptCount above 0 means the worker ran and asked for a retry; a
            // fresh request is ENQUEUED with 0.
            info!!.state.isFinished || (info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0)
        }
        return info!!
    }

    @Test
    fun heartbeatIsScheduledSentAndCancelled() {
        Host.startProcess()
        val email = Host.uniqueEmail()
        Host.registerNewBusiness(email)
        val scheduled = heartbeatWork().single()
        assertEquals(WorkInfo.State.ENQUEUED, scheduled.state)
        // The work database is read on another thread, because Room refuses queries on the main
        // thread by default.
        val spec = Executors.newSingleThreadExecutor().submit<NetworkType> {
            WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(scheduled.id.toString())!!.constraints.requiredNetworkType
        }.get()
        assertEquals(NetworkType.CONNECTED, spec)
        HeartbeatScheduler.schedule(app)
        assertEquals(listOf(scheduled.id), heartbeatWork().map { it.id })

        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)
        assertTrue(log.readText().contains(Regex("heartbeat from $email \\(.*\\) app_version=${BuildConfig.VERSION_NAME}")))

        val token = Store.token(app)
        Store.clear(app)
        // The log's length before and after the run shows whether any request reached the server.
        val before = log.length()
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)
        assertEquals("no request when unlinked", before, log.length())

        // The token is still valid but the host is unknown, so the request fails and the run ends
        // in a retry: ENQUEUED with one attempt.
        Store.saveLink(app, "https://unknown.example", token)
        val retried = runWorker()
        assertEquals(WorkInfo.State.ENQUEUED, retried.state)
        assertEquals(1, retried.runAttemptCount)

        HeartbeatScheduler.cancel(app)
        assertEquals(WorkInfo.State.CANCELLED, heartbeatWork().single().state)
    }
}
