// Stand-in for the credentials library's HiddenActivity (a sign-in service, not served by the
// registries): only the static T that the dispatcher reads.
package androidx.credentials.playservices

class HiddenActivity {
    companion object {
        @JvmField val T = Any()
    }
}
