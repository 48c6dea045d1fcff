// Stand-in for the Flutter engine's TextureRegistry (the plugin host, not served by the
// registries): only the producer members that the dispatcher calls. The host hands the producer in.
package io.flutter.view

import android.view.Surface

interface TextureRegistry {
    /**
     * Flutter's SurfaceProducer also declares members such as release, getWidth and getHeight, and
     * its Callback declares surface lifecycle methods; this stub declares neither.
     */
    interface SurfaceProducer {
        val surface: Surface

        fun setCallback(callback: Callback)

        fun setSize(width: Int, height: Int)

        interface Callback
    }
}
