/*
 * WebView channel types: InstanceRegistry maps channel identifiers to native objects and is owned
 * by an ApiRegistrar, which each Api class holds; each Impl keeps the Api it was created with.
 */
package webview

/** An error that crosses the channel as code, message and details. */
class ChannelError(val code: String, message: String, val details: String?) : Throwable(message)

/** The native instances that the channel refers to by identifier. */
class InstanceRegistry : HashMap<Long, Any>() {
    fun addInstance(identifier: Long, instance: Any) {
        // putIfAbsent leaves the first instance in place, so a duplicate identifier throws
        // IllegalArgumentException without replacing it.
        require(putIfAbsent(identifier, instance) == null) { "Identifier is already in use: $identifier" }
    }
}

class ApiRegistrar {
    val instanceManager = InstanceRegistry()
}

class ObjectApi(val registrar: ApiRegistrar)

class ClientApi(val registrar: ApiRegistrar)

class NativeApi(val registrar: ApiRegistrar)

class ObjectImpl(val api: ObjectApi)

class NamedClientImpl(val name: String, val api: ClientApi)

class DefaultClientImpl(val api: ClientApi)

/** A strong reference that the channel is asked to drop. */
class PendingRemoval(val identifier: Long)

enum class SslErrorKind { DATE_INVALID, EXPIRED, ID_MISMATCH, INVALID, NOT_YET_VALID, UNTRUSTED, UNKNOWN }
