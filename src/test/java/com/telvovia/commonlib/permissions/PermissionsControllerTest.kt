/*
 * Tests the PermissionsController singleton with a listener added twice, checking that every
 * answer reaches it once. A request whose permissions are all granted is answered at once;
 * otherwise only the missing permissions are asked for under a fresh request code, and the later
 * result is delivered with the caller's own id, args and full list.
 */
package com.telvovia.commonlib.permissions

import android.Manifest
import android.app.Activity
import android.os.Bundle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionsControllerTest {
    private val told = mutableListOf<Triple<Int, Bundle?, List<String>>>()
    private val listener = PermissionsController.Listener { id, args, permissions -> told.add(Triple(id, args, permissions.toList())) }
    /**
     * The second addListener is a duplicate, which the test expects to cause no second delivery.
     */
    private val controller = PermissionsController.getInstance().apply { addListener(listener); addListener(listener) }

    @After
    fun removeListener() = controller.removeListener(listener)

    @Test
    fun laterAnswerReachesListenersWithTheCallersIdOnce() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Granting CALL_PHONE first makes the first request complete immediately, with no dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        val args = Bundle()
        val asked = arrayOf(Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO)
        controller.requestPermissions(activity, 0x7FFF0001, args, arrayOf(Manifest.permission.CALL_PHONE))
        assertEquals(listOf(Triple(0x7FFF0001, args, listOf(Manifest.permission.CALL_PHONE))), told)
        told.clear()

        controller.requestPermissions(activity, 0x7FFF0002, args, asked)
        val first = shadowOf(activity).lastRequestedPermission
        // Only RECORD_AUDIO is asked for, since CALL_PHONE is already granted.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), first.requestedPermissions.toList())
        controller.requestPermissions(activity, 0x7FFF0003, null, asked)
        val second = shadowOf(activity).lastRequestedPermission.requestCode
        // Each pending request gets its own request code, even for the same permissions.
        assertNotEquals(first.requestCode, second)
        assertEquals(emptyList<Any>(), told)

        controller.onRequestPermissionsResult(first.requestCode, first.requestedPermissions)
        // A repeated result for the same code and a result for the unknown code 0 are both
        // ignored.
        controller.onRequestPermissionsResult(first.requestCode, first.requestedPermissions)
        controller.onRequestPermissionsResult(0, first.requestedPermissions)
        // The listener sees the caller's id 0x7FFF0002, its args and both asked permissions, not
        // just the one requested.
        assertEquals(listOf(Triple(0x7FFF0002, args, asked.toList())), told)
        controller.onRequestPermissionsResult(second, first.requestedPermissions)
        assertEquals(0x7FFF0003, told.last().first)
    }
}
