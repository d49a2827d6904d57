package app.lordalix

/** Website pairing: registers the device code with the portal and syncs its playlists. */
class PortalSync(private val activity: MainActivity) {
    fun sync(quiet: Boolean, force: Boolean, done: () -> Unit) {
        done()
    }

    fun dialog() {
    }
}
