/*
 * Keeps a filtered, sorted snapshot of the meeting's attendees in sync with the native meeting
 * client. Listener callbacks call sync, which merges a trigger level and posts a run through the
 * timed handler; each run picks an order (by name, by Q&A request, or by activity with up to five
 * sticky active-speaker slots) and launches a main-dispatcher coroutine that rebuilds the list.
 * Each coroutine cancels and joins the previous one before touching the shared working lists, and
 * periodically yields to keep the main thread responsive. The public attendees list is replaced
 * only when the new result differs by element identity or order. Call initialize before use and
 * destroy once at the end, since destroy cancels syncScope and later launches would not run.
 */
package com.telvovia.sipphone.fcchd.session

import android.os.Handler
import android.os.SystemClock
import com.telvovia.commonlib.utils.TextUtils
import com.telvovia.meetingclient.jni.JniAttendeeController
import com.telvovia.meetingclient.jni.JniMeetingAttributes
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniSessionController
import com.telvovia.meetingclient.jni.JniVoiceController
import com.telvovia.meetingclient.jni.model.Attendee
import com.telvovia.meetingclient.jni.model.Attendees
import com.telvovia.meetingclient.jni.model.MeetingAttributes
import com.telvovia.meetingclient.jni.model.Session
import com.telvovia.sipphone.fcchd.utils.TimedHandler
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

class AttendeesProvider {

    /**
     * Read-only view of the same list that compareAndSwap edits in place, so holders see updates
     * without re-reading the property.
     */
    val attendees: List<Attendee>
        get() = _attendees
    private val _attendees = mutableListOf<Attendee>()

    private val jniAttendees = mutableListOf<Attendee>()
    private val synchronizedAttendees = mutableListOf<Attendee>()
    /**
     * Active-speaker slots kept across syncs so speakers keep their position; entries may be null
     * while a run relinks or frees them, and step 5 fills null slots first.
     */
    private val activeSpeakers = mutableListOf<Attendee?>()
    private val activeSpeakersBasket = mutableListOf<Attendee>()
    private val regularAttendeesBasket = mutableListOf<Attendee>()
    var filter: String? = null
        set(value) {
            if (field != value) {
                field = value
                upperCaseFilter = value?.toUpperCase(Locale.getDefault())
            }
        }
    private var upperCaseFilter: String? = null
    /**
     * Highest pending trigger; reset to SYNC_TRIGGER_UNDEFINED when a run consumes it.
     */
    private var syncTrigger = 0
    private var syncJob: Job? = null
    private val handler = Handler()
    private val syncRunnable = Runnable {
        sync()
    }
    private val syncHandler = TimedHandler(handler, 1000L, TimedHandler.Policy.DEFAULT)
    private val syncScope = CoroutineScope(Dispatchers.Main)
    private var syncTime = 0L
    /**
     * getOrder switches to activity order once more than this many attendees pass
     * isAttendeeAccepted; with 10, the 11th accepted attendee flips it.
     */
    var intelligentSortThreshold = 10

    fun initialize() {
        JniMeetingClient.Instance.addListener(jniMeetingClientListener)
        JniMeetingClient.Instance.addAttendeeControllerListener(jniAttendeeControllerListener)
        JniMeetingClient.Instance.addVoiceControllerListener(jniVoiceControllerListener)
        JniMeetingClient.Instance.addSessionControllerListener(jniSessionControllerListener)
        JniMeetingClient.Instance.addMeetingAttributesListener(jniMeetingAttributesListener)
        // Forced so the list is filled at start without waiting for the handler's delay.
        sync(SYNC_TRIGGER_ATTENDEES, true)
    }

    fun destroy() {
        JniMeetingClient.Instance.removeListener(jniMeetingClientListener)
        JniMeetingClient.Instance.removeAttendeeControllerListener(jniAttendeeControllerListener)
        JniMeetingClient.Instance.removeVoiceControllerListener(jniVoiceControllerListener)
        JniMeetingClient.Instance.removeSessionControllerListener(jniSessionControllerListener)
        JniMeetingClient.Instance.removeMeetingAttributesListener(jniMeetingAttributesListener)
        syncHandler.reset()
        syncScope.cancel()
    }

    /**
     * max merges requests so a pending full attendee sync (2) is never downgraded by a later
     * active-speaker request (1).
     */
    fun sync(syncTrigger: Int, immediately: Boolean = false) {
        this.syncTrigger = kotlin.math.max(this.syncTrigger, syncTrigger)
        syncHandler.post(syncRunnable)
        if (immediately) {
            syncHandler.forceRun()
        }
    }

    private enum class Order {
        SORT_BY_NAME,
        SORT_BY_ACTIVITY,
        SORT_BY_QA_REQUEST
    }

    private fun getOrder(): Order {
        // Any non-empty filter forces name order.
        if (TextUtils.isEmpty(upperCaseFilter)) {
            val jniClient = JniMeetingClient.Instance.get(-1)
            val controller = jniClient?.jniSessionController
            val attendeesController = jniClient?.jniAttendeeController
            if (jniClient != null && controller != null && attendeesController != null) {
                // Q&A order applies only when the session listens in Q&A mode and the local user's
                // own attendee, found by clientSessionId, has roleType 1.
                if (controller.groupsListeningMode == ListeningModeSessionControl.LISTENING_MODE_QA) {
                    val jniAttendee = attendeesController.attendees.findAttendeeBySessionId(controller.clientSessionId)
                    if (jniAttendee != null && jniAttendee.roleType == 1) {
                        return Order.SORT_BY_QA_REQUEST
                    }
                }
                val count = attendeesController.attendees.count
                var visibleAttendees = 0
                if (count > 0) {
                    // Counting stops as soon as the threshold is exceeded, so large rosters are
                    // not scanned fully.
                    for (i in 0 until count) {
                        if (isAttendeeAccepted(jniClient, attendeesController.attendees[i])) {
                            visibleAttendees++
                            if (visibleAttendees > intelligentSortThreshold) {
                                return Order.SORT_BY_ACTIVITY
                            }
                        }
                    }
                }
            }
        }
        return Order.SORT_BY_NAME
    }

    private fun sync() {
        // A rebuild is still running, so the pending trigger is reposted for a later run rather
        // than dropped.
        if (syncJob?.isActive == true) {
            sync(syncTrigger)
            return
        }
        if (syncTrigger != SYNC_TRIGGER_UNDEFINED) {
            val order = getOrder()
            val trigger = syncTrigger
            // Cleared before launching so triggers arriving during the rebuild queue another run.
            syncTrigger = SYNC_TRIGGER_UNDEFINED
            syncTime = SystemClock.elapsedRealtime()
            when (trigger) {
                // An active-speaker trigger only matters in activity order; in name or Q&A order
                // speaker changes do not alter the list, so nothing runs.
                SYNC_TRIGGER_ACTIVE_SPEAKERS -> when (order) {
                    Order.SORT_BY_ACTIVITY -> syncAndSortByActivity()
                    else -> {}
                }
                SYNC_TRIGGER_ATTENDEES -> when (order) {
                    Order.SORT_BY_NAME -> syncAndSortByName()
                    Order.SORT_BY_ACTIVITY -> syncAndSortByActivity()
                    Order.SORT_BY_QA_REQUEST -> syncAndSortByQaRequest()
                }
            }
        }
    }

    private fun syncAndSortByName() {
        syncAndSort(nameComparator)
    }

    private fun syncAndSortByQaRequest() {
        syncAndSort(qaComparator)
    }

    private fun syncAndSortByActivity() {
        val previousSyncJob = syncJob
        syncJob = syncScope.launch {
            var time = SystemClock.elapsedRealtime()
            // Joining guarantees only one coroutine mutates the shared working lists at a time.
            previousSyncJob?.cancelAndJoin()

            jniAttendees.clear()
            synchronizedAttendees.clear()
            activeSpeakersBasket.clear()
            regularAttendeesBasket.clear()

            val jniClient = JniMeetingClient.Instance.get(-1) ?: return@launch

            fun addAttendeeInVacantSlot(activeSpeakers: MutableList<Attendee?>, activeSpeaker: Attendee): Boolean {
                for (i in activeSpeakers.indices) {
                    if (activeSpeakers[i] == null) {
                        activeSpeakers[i] = activeSpeaker
                        return true
                    }
                }
                return false
            }

            // Returns the slot whose last active time is the smallest and strictly older than the
            // candidate's, or -1; null slots count as Long.MAX_VALUE and are never picked.
            // Example: slot times [100, 300, 50, 400, 200] with candidate 250 gives index 2;
            // candidate 40 gives -1.
            fun findMostInactiveSpeakerIndex(activeSpeakers: List<Attendee?>, time: Long): Int {
                var index = -1
                var mostInactiveSpeakerTime = Long.MAX_VALUE
                for (i in activeSpeakers.indices) {
                    val activeSpeaker = activeSpeakers[i]
                    val activeSpeakerTime = activeSpeaker?.activeSpeakerLastActiveTime ?: Long.MAX_VALUE
                    if (activeSpeakerTime < time && activeSpeakerTime < mostInactiveSpeakerTime) {
                        mostInactiveSpeakerTime = activeSpeakerTime
                        index = i
                    }
                }
                return index
            }

            /**
             * 1. Copy all attendees
             */
            copy(jniClient.jniAttendeeController.attendees, jniAttendees)

            /**
             * 2. Relink active speakers
             */
            for (i in activeSpeakers.indices) {
                // Slots are refreshed to the current native objects by id; a speaker no longer
                // found becomes null, freeing the slot.
                activeSpeakers[i] = activeSpeakers[i]?.let { activeSpeaker ->
                    jniClient.jniAttendeeController.attendees.findAttendeeById(activeSpeaker.id)
                }
            }
            time = yield(time)

            /**
             * 3. Apply filter and copy attendees in active speakers or regular attendees baskets
             */
            for (attendee in jniAttendees) {
                // Speakers already holding a slot are skipped here so they are not added twice.
                if (activeSpeakers.all { it == null || it.id != attendee.id }) {
                    if (isAttendeeAccepted(jniClient, attendee)) {
                        // State 2 routes an attendee to the regular basket; any other state makes
                        // it an active-speaker candidate.
                        if (attendee.getActiveSpeakerState(syncTime) != 2) {
                            activeSpeakersBasket.add(attendee)
                        } else {
                            regularAttendeesBasket.add(attendee)
                        }
                    }
                }
                time = yield(time)
            }
            time = yield(time)

            /**
             * 4. Sort active speakers
             */
            activeSpeakersBasket.sortWith(activeSpeakersComparator)
            time = yield(time)

            /**
             * 5. Take place for active speakers
             */
            for (activeSpeaker in activeSpeakersBasket) {
                if (!addAttendeeInVacantSlot(activeSpeakers, activeSpeaker)) {
                    // Slots grow up to MAX_ACTIVE_SPEAKERS_COUNT before any replacement is
                    // considered.
                    if (activeSpeakers.size < MAX_ACTIVE_SPEAKERS_COUNT) {
                        activeSpeakers.add(activeSpeaker)
                    } else {
                        val activeSpeakerTime = activeSpeaker.activeSpeakerLastActiveTime
                        val mostInactiveSpeakerIndex = findMostInactiveSpeakerIndex(activeSpeakers, activeSpeakerTime)
                        if (mostInactiveSpeakerIndex >= 0) {
                            // The evicted speaker moves to the regular basket so it stays visible,
                            // just in name order.
                            activeSpeakers[mostInactiveSpeakerIndex]?.let { removed ->
                                regularAttendeesBasket.add(removed)
                            }
                            activeSpeakers[mostInactiveSpeakerIndex] = activeSpeaker
                        } else {
                            // No slot holds a speaker older than this one, so it is listed among
                            // regular attendees.
                            regularAttendeesBasket.add(activeSpeaker)
                        }
                    }
                }
                time = yield(time)
            }
            time = yield(time)
            // Compacts the slots; positions of the remaining speakers shift up, and this order
            // carries into the next run.
            activeSpeakers.removeAll { it == null }

            /**
             * 6. Sort regular attendees
             */
            regularAttendeesBasket.sortWith(nameComparator)
            time = yield(time)

            /**
             * 7. Copy
             */
            synchronizedAttendees.addAll(activeSpeakers.filterNotNull())
            synchronizedAttendees.addAll(regularAttendeesBasket)
            // Leaves _attendees untouched when the rebuilt list holds the same objects in the same
            // order.
            compareAndSwap(_attendees, synchronizedAttendees)
        }
    }

    private fun syncAndSort(comparator: Comparator<Attendee>) {
        val previousSyncJob = syncJob
        syncJob = syncScope.launch {
            var time = SystemClock.elapsedRealtime()
            previousSyncJob?.cancelAndJoin()

            jniAttendees.clear()
            synchronizedAttendees.clear()

            /**
             * 1. Copy all attendees
             * 2. Apply filter
             */
            val jniClient = JniMeetingClient.Instance.get(-1)
            if (jniClient != null) {
                // Null entries of the native collection are skipped by copy.
                copy(jniClient.jniAttendeeController.attendees, jniAttendees)

                jniAttendees.forEach { jniAttendee ->
                    if (isAttendeeAccepted(jniClient, jniAttendee)) {
                        synchronizedAttendees.add(jniAttendee)
                    }
                    time = yield(time)
                }
            }
            time = yield(time)

            /**
             * 3. Sort
             */
            synchronizedAttendees.sortWith(comparator)
            time = yield(time)

            /**
             * 4. Copy
             */
            compareAndSwap(_attendees, synchronizedAttendees)
        }
    }

    /**
     * Suspends via kotlinx.coroutines.yield only after more than INTERRUPTION_TIMEOUT ms since
     * execTime and returns the new start time; otherwise returns execTime unchanged. Example:
     * started at 1000, now 1025 gives a yield and returns the current time; now 1015 returns 1000.
     */
    private suspend inline fun yield(execTime: Long): Long =
        if (SystemClock.elapsedRealtime() - execTime > INTERRUPTION_TIMEOUT) {
            yield()
            SystemClock.elapsedRealtime()
        } else {
            execTime
        }


    /**
     * Active attendees come first, newest last active time first; two inactive ones fall back to
     * name order. Example: times 800 and 500 put the 800 attendee first.
     */
    private val activeSpeakersComparator = Comparator<Attendee> { jniAttendee1, jniAttendee2 ->
        val isActive1 = jniAttendee1 != null && jniAttendee1.getActiveSpeakerState(syncTime) != 2
        val isActive2 = jniAttendee2 != null && jniAttendee2.getActiveSpeakerState(syncTime) != 2
        when {
            isActive1 && isActive2 -> (jniAttendee2?.activeSpeakerLastActiveTime ?: 0L).compareTo(jniAttendee1?.activeSpeakerLastActiveTime ?: 0L)
            isActive1 -> -1
            isActive2 -> +1
            else -> nameComparator.compare(jniAttendee1, jniAttendee2)
        }
    }

    /**
     * Attendees requesting or talking in Q&A come first, earliest qaRequestTime first; others
     * follow in name order. Example: request times 300 and 120 put the 120 attendee first.
     */
    private val qaComparator = Comparator<Attendee> { jniAttendee1, jniAttendee2 ->
        val isQa1 = jniAttendee1?.isQaRequest == true || jniAttendee1?.isQaTalk == true
        val isQa2 = jniAttendee2?.isQaRequest == true || jniAttendee2?.isQaTalk == true
        when {
            isQa1 && isQa2 -> (jniAttendee1?.qaRequestTime ?: 0L).compareTo(jniAttendee2?.qaRequestTime ?: 0L)
            isQa1 -> -1
            isQa2 -> +1
            else -> nameComparator.compare(jniAttendee1, jniAttendee2)
        }
    }

    /**
     * Uses String.compareTo, which is case-sensitive, so "Zoe" sorts before "bob"; a null
     * identifier compares as "".
     */
    private val nameComparator = Comparator<Attendee> { jniAttendee1, jniAttendee2 ->
        (jniAttendee1?.uiPrimaryIdentifier ?: "").compareTo(jniAttendee2?.uiPrimaryIdentifier ?: "")
    }

    private fun isAttendeeAccepted(jniClient: JniMeetingClient, jniAttendee: Attendee?): Boolean {
        jniAttendee ?: return false
        // When the show-attendees attribute is off, only roleType 1 attendees and those sharing
        // the client's session id are visible.
        if (!jniClient.jniMeetingAttributes.showAttendeesAttribute &&
            jniAttendee.roleType != 1 &&
            jniAttendee.findSessionIndexBySessionId(jniClient.jniSessionController.clientSessionId) < 0) {
            return false
        }
        if (jniAttendee.hasServiceSession()) {
            return false
        }
        // With a filter, an attendee matches if either identifier contains it, or by exact
        // keyword: "HOST" matches every roleType 1 attendee, "PRESENTER" matches screen-sharing or
        // video presenters.
        if (!TextUtils.isEmpty(upperCaseFilter)) {
            if (TextUtils.contains(jniAttendee.uiPrimaryIdentifier.toUpperCase(), upperCaseFilter)) {
                return true
            }
            if (TextUtils.contains(jniAttendee.uiSecondaryIdentifier.toUpperCase(), upperCaseFilter)) {
                return true
            }
            if (jniAttendee.roleType == 1) {
                if (MODERATOR_KEYWORDS.any { TextUtils.equals(it, upperCaseFilter) }) {
                    return true
                }
            }
            if (jniAttendee.hasScreenSharingPresenterMediaType() || jniAttendee.hasVideoPresenterMediaType()) {
                // For presenters this is the last check, so a non-keyword filter returns false
                // here.
                return PRESENTER_KEYWORDS.any { TextUtils.equals(it, upperCaseFilter) }
            }
            return false
        }
        return true
    }

    private val jniMeetingClientListener = object : JniMeetingClient.InstanceListenerImpl() {
        override fun onJniMeetingClientCreated(jniClient: JniMeetingClient) {
            // Client creation, destruction and state changes all rebuild immediately, since the
            // attendee source itself may have changed.
            sync(SYNC_TRIGGER_ATTENDEES, true)
        }

        override fun onJniMeetingClientDestroyed() {
            sync(SYNC_TRIGGER_ATTENDEES, true)
        }

        override fun onStateChanged(jniClient: JniMeetingClient, state: Int, flags: Int) {
            sync(SYNC_TRIGGER_ATTENDEES, true)
        }
    }

    private val jniAttendeeControllerListener = object : JniAttendeeController.ListenerImpl() {
        override fun onAttendeeAction(session: Session, action: Int, actionFlags: Int) {
            when (action) {
                // Action 4 requests only an active-speaker refresh; actions 0, 1, 2, 3 and 5
                // request a full rebuild; any other action is ignored.
                0, 1, 2, 3, 5 -> {
                    sync(SYNC_TRIGGER_ATTENDEES)
                }
                4 -> {
                    sync(SYNC_TRIGGER_ACTIVE_SPEAKERS)
                }
            }
        }
    }

    private val jniVoiceControllerListener = object : JniVoiceController.ListenerImpl() {
        override fun onStateChanged(state: Int, flags: Int) {
            // Voice state changes use the handler's normal timing rather than forcing a run.
            sync(SYNC_TRIGGER_ATTENDEES)
        }
    }

    private val jniSessionControllerListener = object : JniSessionController.ListenerImpl() {
        override fun onSessionEstablished(sessionId: Long) {
            sync(SYNC_TRIGGER_ATTENDEES, true)
        }

        override fun onSessionStarted() {
            sync(SYNC_TRIGGER_ATTENDEES, true)
        }

        override fun onSessionListeningModeChanged(listeningMode: Int) {
            sync(SYNC_TRIGGER_ATTENDEES, true)
        }
    }

    private val jniMeetingAttributesListener = object : JniMeetingAttributes.Listener {
        override fun onAttributeUpdated(attribute: MeetingAttributes.Attribute?) {
            // Only the show-attendees and chat attributes trigger a rebuild; other attribute
            // updates are ignored.
            if (attribute is MeetingAttributes.ShowAttendeesAttribute || attribute is MeetingAttributes.ChatAttribute) {
                sync(SYNC_TRIGGER_ATTENDEES, true)
            }
        }
    }

    private fun compareAndSwap(current: MutableList<Attendee>, new: MutableList<Attendee>): Boolean {
        // On a change, new is emptied after the copy; when nothing changed it keeps its items
        // until the next run clears it.
        if (!compare(current, new)) {
            current.clear()
            current.addAll(new)
            new.clear()
            return true
        }
        return false
    }

    private fun copy(src: Attendees, dst: MutableList<Attendee>) {
        dst.clear()
        val count = src.count
        for (i in 0 until count) {
            val jniAttendee = src[i]
            if (jniAttendee != null) {
                dst.add(jniAttendee)
            }
        }
    }

    /**
     * Identity check (!==) per position: equal only when both lists hold the same objects in the
     * same order.
     */
    private fun compare(nodes1: List<Attendee>, nodes2: List<Attendee>): Boolean {
        var isEqual = nodes1.size == nodes2.size
        if (isEqual) {
            val count = nodes1.size
            for (i in 0 until count) {
                if (nodes1[i] !== nodes2[i]) {
                    isEqual = false
                    break
                }
            }
        }
        return isEqual
    }

    companion object {
        /**
         * Ordered by strength so the max in sync(Int, Boolean) keeps the broader request.
         */
        const val SYNC_TRIGGER_UNDEFINED = 0
        const val SYNC_TRIGGER_ACTIVE_SPEAKERS = 1
        const val SYNC_TRIGGER_ATTENDEES = 2

        /**
         * Milliseconds a rebuild may run before yielding the main thread.
         */
        private const val INTERRUPTION_TIMEOUT = 20
        private const val MAX_ACTIVE_SPEAKERS_COUNT = 5

        /**
         * Compared by exact equality with the upper-cased filter, so entries must stay upper case.
         */
        private val MODERATOR_KEYWORDS = arrayOf("MODERATOR", "MODERATORS", "HOST", "HOSTS")
        private val PRESENTER_KEYWORDS = arrayOf("PRESENTER", "PRESENTERS")
    }
}
