/*
 * Exposes the activity's t translation as a plain (String) -> String function value.
 */
package app.lordalix

internal class ConfirmExitLocalize(private val receiver: MainActivity) : (String) -> String {
    override fun invoke(text: String): String = receiver.t(text)
}
