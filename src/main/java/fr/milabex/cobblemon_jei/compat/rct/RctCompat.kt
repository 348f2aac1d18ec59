/*
 * Reports whether the trainer mod is present by probing, through reflection only, the NeoForge mod
 * list, then the Fabric loader, then the mod's own classes, so neither loader is needed at compile
 * time. The answer is computed once, on first read, and reused.
 */
package fr.milabex.cobblemon_jei.compat.rct

import java.lang.reflect.Method

object RctCompat {

    /**
     * Any throwable, such as a missing loader class, moves on to the next probe, and a negative
     * loaded check also falls through.
     */
    private val isLoadedLazy: Lazy<Boolean> = lazy {
        try {
            val modListClass = Class.forName("net.neoforged.fml.ModList")
            val getMethod = modListClass.getMethod("get")
            val modList = getMethod.invoke(null)
            if (modList != null) {
                val isLoadedMethod = modList.javaClass.getMethod("isLoaded", String::class.java)
                // A null or non-Boolean return counts as not loaded, under either mod id.
                val loaded = (isLoadedMethod.invoke(modList, "rctmod") as? Boolean == true ||
                    isLoadedMethod.invoke(modList, "radical_cobblemon_trainers") as? Boolean == true)
                if (loaded) return@lazy true
            }
        } catch (_: Throwable) {}

        try {
            val fabricLoaderClass = Class.forName("net.fabricmc.loader.api.FabricLoader")
            val getInstanceMethod = fabricLoaderClass.getMethod("getInstance")
            val loader = getInstanceMethod.invoke(null)
            if (loader != null) {
                val isModLoadedMethod = loader.javaClass.getMethod("isModLoaded", String::class.java)
                val loaded = (isModLoadedMethod.invoke(loader, "rctmod") as? Boolean == true ||
                    isModLoadedMethod.invoke(loader, "radical_cobblemon_trainers") as? Boolean == true)
                if (loaded) return@lazy true
            }
        } catch (_: Throwable) {}

        try { Class.forName("com.gitlab.srcmc.rctmod.RCTMod"); true }
        catch (_: Throwable) {
            try { Class.forName("com.gitlab.srcmc.rctmod.api.RCTApi"); true }
            catch (_: Throwable) { false }
        }
    }

    val isLoaded: Boolean get() = isLoadedLazy.value

    /**
     * Also true without the mod whenever RctDataLoader reports any series.
     */
    val isAvailable: Boolean get() = isLoaded || RctDataLoader.hasAnySeries()
}
