// An example caller of the library, run under Robolectric: mvn -B -q test -Dtest=Example
// It plays the caller's part for a few jobs and prints what comes back; it asserts nothing.
import android.net.http.SslCertificate
import android.net.http.SslError
import app.handlers.KeyEventResponder
import app.handlers.TaggedDispatcher
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import observe.AvailabilityObservable
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import webview.ApiRegistrar
import webview.ObjectApi
import webview.SslErrorKind

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test fun run() {
        // Both creation calls share one ObjectApi, so they share its registrar's instance map.
        val api = ObjectApi(ApiRegistrar())
        TaggedDispatcher(17, api).onMethodCall(listOf(1L)) { println("create object 1: $it") }
        // Identifier 1 is already taken, so this reply is an error list; take(2) keeps the name
        // and message and drops the stack-trace details.
        TaggedDispatcher(17, api).onMethodCall(listOf(1L)) { println("create object 1 again: " + (it as List<*>).take(2)) }

        val error = SslError(SslError.SSL_EXPIRED, null as SslCertificate?, "https://localhost")
        TaggedDispatcher(19, api).onMethodCall(listOf(error, SslErrorKind.EXPIRED)) { println("SSL error expired: $it") }

        val responder = TaggedDispatcher(0, KeyEventResponder { println("key event handled: $it") })
        // The tag-14 dispatcher wraps the responder's dispatcher, so the JSON handled flag reaches
        // the responder.
        TaggedDispatcher(14, responder).onMessageReceived(JSONObject("{\"handled\":true}"))

        val executor = Executors.newSingleThreadExecutor()
        val availability = AvailabilityObservable(executor)
        availability.value = "1 camera available"
        // The fetch runs on the single-thread executor, so the callback may print after "fetch
        // started".
        val label = TaggedDispatcher(0, availability).setCompleter { println("camera availability: $it") }
        println("fetch started: $label")
        // shutdown still lets queued work finish, and awaitTermination waits up to five seconds so
        // the fetch result prints before the test ends.
        executor.shutdown()
        executor.awaitTermination(5, TimeUnit.SECONDS)
    }
}
