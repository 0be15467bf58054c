package app.alveria

import java.io.File

/** What this device's GPU can do. */
object Gpu {
    /** The Adreno KGSL device that the bundled Vulkan driver (and Freedreno's kgsl override) talks to. */
    private val KGSL = File("/dev/kgsl-3d0")

    /** Whether the bundled Vulkan driver can run here. */
    val supported: Boolean
        get() = KGSL.exists()
}
