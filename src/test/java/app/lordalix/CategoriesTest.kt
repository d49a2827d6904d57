/*
 * Covers the parental PIN, category locks and category visibility, partly through the UI and
 * partly by calling AppSettings directly. UI tests sign in through the tagged sign-in fields
 * against the XtreamStub provider, wait for a source, open the CATEGORIES settings section, then
 * fill dialogs with answer and read outcomes from the latest toast and from AppSettings. The
 * direct tests build AppSettings on the Robolectric application, and one of them passes a clock
 * lambda so lockout timing moves only when the test changes it.
 */
package app.lordalix

import android.app.AlertDialog
import android.widget.CheckBox
import android.widget.TextView
import app.lordalix.AppSettings.PinResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Parental PIN and category locks, show / hide categories; AppSettings' rules. */
@RunWith(RobolectricTestRunner::class)
class CategoriesTest {
    /**
     * Lazy, so tests that only use AppSettings never launch the activity or the provider.
     */
    private val started = lazy { AppRun() }
    private val app by started
    /**
     * A getter rather than a stored value, because restart() replaces the controller and so the
     * activity, and a stored value would keep the destroyed activity's settings.
     */
    private val settings get() = app.activity.appSettings

    /**
     * Reading app here would start the lazy AppRun just to close it, so close runs only if a test
     * used it.
     */
    @After fun close() { if (started.isInitialized()) app.close() }

    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Requires a finished sign-in, since source is dereferenced; kind is "live" or "movie" in
     * these tests.
     */
    private fun scope(kind: String) = app.activity.scopeFor(app.activity.source!!, kind)

    private fun openCategories() {
        app.type("signin-server", app.provider.url())
        app.type("signin-username", "demo")
        app.type("signin-password", "secret")
        app.click("signin-submit")
        // The source becomes non-null only once sign-in has finished, and openSettings needs it.
        app.until("live") { app.activity.source != null }
        app.activity.openSettings("CATEGORIES")
    }

    /** Fills the latest alert dialog's fields and presses its positive button. */
    private fun answer(vararg fields: Pair<String, String>) {
        // until with a condition that is already true idles the main looper once for 20 ms, so the
        // dialog opened by the previous click is shown before it is read.
        app.until { true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Fields are looked up inside the dialog's own decor view, because app.root() searches the
        // activity or the settings panel instead.
        fields.forEach { (tag, value) -> app.tagged<TextView>(tag, dialog.window!!.decorView)!!.setText(value) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The second idle lets the button's handler run and post its toast or next dialog before
        // the caller asserts.
        app.until { true }
    }

    @Test fun pinIsSetWrongPinRefusedAndFiveFailuresLockOut() {
        openCategories()
        app.click("categories-pin")
        answer("pin-new" to "1234", "pin-confirm" to "1243")
        assertEquals("PINs do not match.", toast())
        answer("pin-new" to "12", "pin-confirm" to "12")
        assertEquals("Use 4–12 digits.", toast())
        answer("pin-new" to "1234", "pin-confirm" to "1234")
        assertTrue(settings.hasPin())
        assertTrue("Change PIN" in app.texts(app.root()))
        app.click("categories-pin")
        val wrong = arrayOf("pin-current" to "9999", "pin-new" to "5678", "pin-confirm" to "5678")
        // Each of the first four wrong current PINs gives "Incorrect PIN."; the fifth gives the
        // lockout message instead.
        repeat(4) { answer(*wrong); assertEquals("Incorrect PIN.", toast()) }
        answer(*wrong)
        assertEquals("Too many attempts. Try again in 30 seconds.", toast())
        // The correct PIN is still refused while the 30-second lockout lasts.
        answer("pin-current" to "1234", "pin-new" to "5678", "pin-confirm" to "5678")
        assertEquals("Too many attempts. Try again in 30 seconds.", toast())
    }

    @Test fun lockedCategoryOpensOnlyWithPinAndRemovingPinClearsLocks() {
        openCategories()
        app.click("categories-locks")
        // Without a PIN, the locks button only shows this toast.
        assertEquals("Set a parental PIN first.", toast())
        // Sets the PIN on AppSettings directly, which skips the PIN dialog.
        settings.setPin("1234")
        app.click("categories-locks")
        // Lock rows are tagged "lock-<kind>-<category>"; the wait lasts until the movie rows have
        // loaded too, not just the live ones.
        app.until("lock list") { ShadowAlertDialog.getLatestAlertDialog()?.let { app.tagged<CheckBox>("lock-movie-Drama", it.window!!.decorView) } != null }
        app.tagged<CheckBox>("lock-live-Sport", ShadowAlertDialog.getLatestAlertDialog().window!!.decorView)!!.performClick()
        // The first answer confirms the lock list with no fields, and the second supplies the
        // current PIN that the save asks for.
        answer()
        answer("pin-current" to "1234")
        assertEquals(setOf("Sport"), settings.lockedCategories(scope("live")))

        var opened = 0
        // The callback runs at once for an unlocked category but waits on the PIN dialog for a
        // locked one, so the wrong PIN below leaves opened at 1.
        app.activity.openCategory("live", "News") { opened++ }
        assertEquals(1, opened)
        app.activity.openCategory("live", "Sport") { opened++ }
        answer("pin-current" to "0000")
        assertEquals("Incorrect PIN.", toast())
        assertEquals(1, opened)
        answer("pin-current" to "1234")
        assertEquals(2, opened)

        // Removing the PIN also clears every lock, so Sport then opens without a prompt and opened
        // reaches 3.
        app.click("categories-remove-pin")
        answer("pin-current" to "1234")
        assertFalse(settings.hasPin())
        assertTrue(settings.lockedCategories(scope("live")).isEmpty())
        app.activity.openCategory("live", "Sport") { opened++ }
        assertEquals(3, opened)
        app.click("categories-remove-pin")
        assertEquals("No PIN is configured.", toast())
    }

    @Test fun categoriesHiddenInThePanelAreSavedWithPinAndKeptAfterRestart() {
        openCategories()
        settings.setPin("1234")
        // Waits on the latest dialog of any kind, since the visibility panel is not an alert
        // dialog; it has to be reopened after restart to read saved state.
        fun panel(): android.view.View {
            app.click("categories-visibility")
            app.until("panel") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { app.tagged<CheckBox>("category-movie-Drama", it) } != null }
            return ShadowDialog.getLatestDialog().window!!.decorView
        }
        var root = panel()
        // A checked box means shown, so each click here hides a category; after the restart News
        // and Drama read unchecked while Sport stays checked.
        app.click("category-live-News", root)
        app.click("category-movie-Drama", root)
        app.click("category-save", root)
        answer("pin-current" to "1234")
        assertEquals("Category visibility saved.", toast())
        assertEquals(setOf("News"), settings.hiddenCategories(scope("live")))
        assertEquals(setOf("Drama"), settings.hiddenCategories(scope("movie")))

        app.restart()
        // No sign-in is repeated: the restarted activity reconnects to the source on its own.
        app.until("reconnect") { app.activity.source != null }
        app.activity.openSettings("CATEGORIES")
        root = panel()
        assertFalse(app.tagged<CheckBox>("category-live-News", root)!!.isChecked)
        assertTrue(app.tagged<CheckBox>("category-live-Sport", root)!!.isChecked)
        assertFalse(app.tagged<CheckBox>("category-movie-Drama", root)!!.isChecked)
    }

    @Test fun lockoutFollowsTheClockAndAnExpiredBlockGivesFiveNewAttempts() {
        var now = 1_000_000L
        // The lambda reads now on each call, so changing now moves AppSettings' clock.
        val settings = AppSettings(RuntimeEnvironment.getApplication()) { now }
        settings.setPin("1234")
        repeat(4) { assertEquals(PinResult.INCORRECT, settings.verifyPin("0000")) }
        assertEquals(PinResult.LOCKED_OUT, settings.verifyPin("0000"))
        assertEquals(30_000L, settings.retryAfterMillis())
        // 1 ms of the 30_000 ms remains, so even the correct PIN is LOCKED_OUT.
        now += 29_999
        assertEquals(PinResult.LOCKED_OUT, settings.verifyPin("1234"))
        now = 0 // the clock went back: the wait is capped at one cooldown
        assertEquals(30_000L, settings.retryAfterMillis())
        // 30_000 ms after the backwards reading of 0 the wait is 0, although the first block would
        // have run to 1_030_000.
        now = 30_000
        assertEquals(0L, settings.retryAfterMillis())
        // Four more failures give INCORRECT rather than a lockout, which shows that the expired
        // block reset the count.
        repeat(4) { assertEquals(PinResult.INCORRECT, settings.verifyPin("0000")) }
        assertEquals(PinResult.SUCCESS, settings.verifyPin("1234"))
    }

    @Test fun malformedPinsAndCategoriesAreRefusedWithoutUsingAnAttempt() {
        val settings = AppSettings(RuntimeEnvironment.getApplication())
        // Three digits, thirteen digits, a letter, and non-ASCII digits are each INVALID_PIN.
        listOf("123", "1234567890123", "12a4", "١٢٣٤").forEach { assertEquals(it, PinResult.INVALID_PIN, settings.setPin(it)) }
        assertFalse(settings.hasPin())
        settings.setPin("1234")
        // A wrong current PIN counts as one failure; with the three below that makes four.
        assertEquals(PinResult.INCORRECT, settings.setPin("5678", "4321"))
        repeat(3) { settings.verifyPin("0000") }
        val scope = AppSettings.sourceScope("a")
        // The blank name is refused before the wrong PIN is checked; had the PIN counted, it would
        // be the fifth failure and the next line would be LOCKED_OUT.
        assertThrows(IllegalArgumentException::class.java) { settings.setLockedCategories(scope, setOf(" "), "0000") }
        assertEquals(PinResult.SUCCESS, settings.verifyPin("1234"))
    }

    @Test fun sectionSavesAreAllOrNothing() {
        val settings = AppSettings(RuntimeEnvironment.getApplication())
        settings.setPin("1234")
        val (a, b) = listOf("a", "b").map(AppSettings::sourceScope)
        // One invalid name in scope b refuses the whole map, so a stays empty as well, as checked
        // below.
        assertThrows(IllegalArgumentException::class.java) { settings.setHiddenCategorySections(mapOf(a to setOf("News"), b to setOf("")), "1234") }
        assertEquals(PinResult.INCORRECT, settings.setHiddenCategorySections(mapOf(a to setOf("News")), "0000"))
        val four = listOf("a", "b", "c", "d").associate { AppSettings.sourceScope(it) to setOf("News") }
        // A map of four scopes is refused even with the right PIN.
        assertThrows(IllegalArgumentException::class.java) { settings.setHiddenCategorySections(four, "1234") }
        assertTrue(settings.hiddenCategories(a).isEmpty())
        assertEquals(PinResult.SUCCESS, settings.setHiddenCategorySections(mapOf(a to setOf("News"), b to setOf("Drama")), "1234"))
        assertEquals(setOf("Drama"), settings.hiddenCategories(b))
        // Unlike the locks, hidden categories stay after the PIN is removed.
        settings.removePin("1234")
        assertEquals(setOf("News"), settings.hiddenCategories(a))
    }
}
