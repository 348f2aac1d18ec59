/*
 * Detects whether the cobbleworkers mod is present. It tries the NeoForge mod list, then the
 * Fabric loader, then a lookup of a cobbleworkers class, all by reflection, so neither loader has
 * to be on the classpath. Any thrown error counts as false, and the result is computed once and
 * then cached.
 */
package fr.milabex.cobblemon_jei.compat.cobbleworkers

object CobbleworkersCompat {
    val isLoaded: Boolean by lazy {
        runCatching {
            val modListClass = Class.forName("net.neoforged.fml.ModList")
            val modList = modListClass.getMethod("get").invoke(null)
            modList?.javaClass?.getMethod("isLoaded", String::class.java)?.invoke(modList, "cobbleworkers") as? Boolean
        }.getOrNull() == true
            || runCatching {
            val fabricLoaderClass = Class.forName("net.fabricmc.loader.api.FabricLoader")
            val loader = fabricLoaderClass.getMethod("getInstance").invoke(null)
            loader?.javaClass?.getMethod("isModLoaded", String::class.java)?.invoke(loader, "cobbleworkers") as? Boolean
        }.getOrNull() == true
            || runCatching {
            // This last check only asks whether the class can be loaded, for when neither loader
            // call answers true.
            Class.forName("accieo.cobbleworkers.Cobbleworkers")
            true
        }.getOrDefault(false)
    }
}
