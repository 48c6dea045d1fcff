package callbacks

import io.flutter.view.TextureRegistry.SurfaceProducer

/** The producer's callback for the surface request in [target]. */
class TaggedSurfaceCallback(@JvmField val tag: Int, @JvmField val target: Any) : SurfaceProducer.Callback
