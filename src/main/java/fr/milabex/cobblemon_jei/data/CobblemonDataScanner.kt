package fr.milabex.cobblemon_jei.data

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import net.minecraft.client.Minecraft
import org.slf4j.LoggerFactory
import java.io.File
import java.io.InputStream
import java.net.URL
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipFile

object CobblemonDataScanner {

    private val logger = LoggerFactory.getLogger("CobblemonJEI/DataScanner")

    /**
     * Parcourt les différentes sources disponibles à la recherche de ressources JSON
     * correspondant au sous-chemin spécifié dans le pack de données (ex: "species").
     *
     * @param subPath Le sous-répertoire à chercher sans les slashes (ex: "species")
     * @param consumer Fonction appelée pour chaque fichier JSON trouvé (identifiant de la ressource, InputStream)
     */
    fun scanDataResources(subPath: String, consumer: (String, InputStream) -> Unit) {
        // Keys are plain strings, and their shape depends on the source. NeoForge keys are
        // relative to the mod's "data" folder, zip keys are entry names without a leading "data/", directory keys are
        // relative to the scanned folder, and resource-manager keys are "namespace:path". A key is
        // skipped only when that exact string was already added, so the order of the steps below
        // decides which source wins.
        val seenSources = mutableSetOf<String>()

        // 1. Scanner NeoForge ModList API
        scanNeoForgeModList(subPath, seenSources, consumer)

        // 2. Scanner la propriété système java.class.path (JAR, ZIP et répertoires liés à cobblemon, rct ou radical)
        scanJavaClassPath(subPath, seenSources, consumer)

        // 3. ClassLoader Resources (localise la source de Cobblemon via un fichier repère)
        scanClassLoaderResources(subPath, seenSources, consumer)

        // 4. Scanner le CodeSource de PokemonSpecies (source de Cobblemon)
        scanCodeSource(PokemonSpecies::class.java, subPath, seenSources, consumer)

        // 5. Scanner le CodeSource de CobblemonDataScanner lui-même (le mod CobblemonJEI)
        scanCodeSource(CobblemonDataScanner::class.java, subPath, seenSources, consumer)

        // 6. Scanner dynamiquement le dossier /mods de Minecraft
        scanModsDirectory(subPath, seenSources, consumer)

        // 7. Scanner les données du serveur d'intégration/solo Minecraft s'il est lancé
        scanServerResourceManager(subPath, seenSources, consumer)

        // 8. Scanner les ressources du client (resources_packs)
        scanClientResourceManager(subPath, seenSources, consumer)

        // Counts distinct keys added, which can include files whose stream failed to open or whose
        // consumer threw.
        logger.info("Cobblemon JEI: Scan pour '$subPath' terminé avec ${seenSources.size} fichiers traités.")
    }

    private fun scanNeoForgeModList(subPath: String, seen: MutableSet<String>, consumer: (String, InputStream) -> Unit) {
        try {
            val modListClass = Class.forName("net.neoforged.fml.ModList")
            val getMethod = modListClass.getMethod("get")
            // ModList.get() can return null before mod loading has set it up; nothing is scanned
            // then.
            val modList = getMethod.invoke(null) ?: return
            
            val getModFilesMethod = modListClass.getMethod("getModFiles")
            @Suppress("UNCHECKED_CAST")
            val modFiles = getModFilesMethod.invoke(modList) as? List<Any?> ?: return
            
            for (modFileInfo in modFiles) {
                if (modFileInfo == null) continue
                try {
                    val getFileMethod = modFileInfo.javaClass.getMethod("getFile")
                    val modFile = getFileMethod.invoke(modFileInfo) ?: continue
                    
                    // findResource takes a String vararg, so the array is passed whole as one
                    // argument rather than spread.
                    val findResourceMethod = modFile.javaClass.getMethod("findResource", Array<String>::class.java)
                    val dataPath = findResourceMethod.invoke(modFile, arrayOf("data")) as? Path
                    
                    if (dataPath != null && Files.exists(dataPath)) {
                        // Files.walk holds open directory handles until the stream is closed,
                        // hence use.
                        Files.walk(dataPath).use { stream ->
                            stream.filter { p ->
                                val pStr = p.toString().replace('\\', '/')
                                // The absolute path is matched here, so "/species/" may also hit a
                                // folder above the data root.
                                Files.isRegularFile(p) && matchesSubPath(pStr, subPath) && pStr.endsWith(".json")
                            }.forEach { p ->
                                val relPathStr = dataPath.relativize(p).toString().replace('\\', '/')
                                // The key is added before the open is tried. If the open or the
                                // consumer fails, the key is unmarked so a later source may retry
                                // it.
                                if (seen.add(relPathStr)) {
                                    try {
                                        Files.newInputStream(p).use { input ->
                                            consumer(relPathStr, input)
                                        }
                                    } catch (e: Throwable) {
                                        seen.remove(relPathStr)
                                        logger.debug("Lecture {} exception: {}", relPathStr, e.message)
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Throwable) {
                    logger.debug("Scan ModFile NeoForge exception: {}", e.message)
                }
            }
        } catch (e: Throwable) {
            logger.debug("NeoForge ModList non disponible ou non initialisé: {}", e.message)
        }
    }

    private fun scanJavaClassPath(subPath: String, seen: MutableSet<String>, consumer: (String, InputStream) -> Unit) {
        try {
            val cp = System.getProperty("java.class.path") ?: return
            for (entry in cp.split(File.pathSeparator)) {
                if (entry.isBlank()) continue
                val file = File(entry)
                if (!file.exists()) continue

                // Seuls les JAR/ZIP et dossiers dont le nom évoque cobblemon, rct ou radical sont parcourus
                if (file.isFile) {
                    val name = file.name
                    // Matching is case-insensitive and by substring, so any file name containing
                    // "rct" qualifies. Only .jar and .zip files are opened.
                    if (name.contains("cobblemon", true) || name.contains("rct", true) || name.contains("radical", true)) {
                        if (name.endsWith(".jar") || name.endsWith(".zip")) {
                            scanZipFile(file, subPath, seen, consumer)
                        }
                    }
                } else if (file.isDirectory) {
                    val p = file.path
                    if (p.contains("cobblemon", true) || p.contains("rct", true) || p.contains("radical", true)) {
                        scanDirectory(file, subPath, seen, consumer)
                    }
                }
            }
        } catch (e: Throwable) {
            logger.debug("Scan java.class.path exception: {}", e.message)
        }
    }

    private fun scanClassLoaderResources(subPath: String, seen: MutableSet<String>, consumer: (String, InputStream) -> Unit) {
        try {
            // Falls back to the loader of PokemonSpecies when the thread has no context class
            // loader.
            val cl = Thread.currentThread().contextClassLoader ?: PokemonSpecies::class.java.classLoader
            // Marker files are used only to find the jar or folder holding Cobblemon. The whole
            // container is then scanned, not just the marker.
            val testRes = cl.getResource("assets/cobblemon/species.schema.json")
                ?: cl.getResource("data/cobblemon/global_species_features/blocks_traveled.json")
            
            if (testRes != null) {
                val f = extractFileFromUrl(testRes)
                if (f != null && f.exists()) {
                    if (f.isFile && (f.name.endsWith(".jar") || f.name.endsWith(".zip"))) {
                        scanZipFile(f, subPath, seen, consumer)
                    } else if (f.isDirectory) {
                        scanDirectory(f, subPath, seen, consumer)
                    }
                }
            }
        } catch (e: Throwable) {
        }
    }

    private fun scanCodeSource(clazz: Class<*>, subPath: String, seen: MutableSet<String>, consumer: (String, InputStream) -> Unit) {
        try {
            val cs = clazz.protectionDomain?.codeSource ?: return
            val loc = cs.location ?: return
            val f = extractFileFromUrl(loc) ?: return
            if (!f.exists()) return

            if (f.isFile && (f.name.endsWith(".jar") || f.name.endsWith(".zip"))) {
                scanZipFile(f, subPath, seen, consumer)
            } else if (f.isDirectory) {
                scanDirectory(f, subPath, seen, consumer)
            }
        } catch (e: Throwable) {
            logger.debug("Scan CodeSource exception: {}", e.message)
        }
    }

    private fun scanModsDirectory(subPath: String, seen: MutableSet<String>, consumer: (String, InputStream) -> Unit) {
        try {
            // Falls back to the working directory when the Minecraft client instance is
            // unavailable.
            val gameDir = try { Minecraft.getInstance().gameDirectory } catch (e: Throwable) { File(".") }
            val modsDir = File(gameDir, "mods")
            if (!modsDir.exists() || !modsDir.isDirectory) return

            // Recurses into subfolders of mods. Only .jar is accepted here, not .zip.
            modsDir.walkTopDown()
                .filter { it.isFile && it.name.endsWith(".jar") }
                .forEach { jar ->
                    scanZipFile(jar, subPath, seen, consumer)
                }
        } catch (e: Throwable) {
            logger.debug("Scan modsDir exception: {}", e.message)
        }
    }

    private fun scanServerResourceManager(subPath: String, seen: MutableSet<String>, consumer: (String, InputStream) -> Unit) {
        try {
            val instance = Minecraft.getInstance()
            // Null when no integrated server is running, for example on a remote multiplayer
            // connection.
            val server = instance.singleplayerServer ?: return
            // Uses the reloadable server resources when present, otherwise the server's own
            // manager.
            val resManager = server.serverResources?.resourceManager() ?: server.resourceManager
            resManager.listResources(subPath) { it.path.endsWith(".json") }.forEach { (id, res) ->
                val idStr = id.toString()
                if (seen.add(idStr)) {
                    try {
                        res.open().use { input -> consumer(idStr, input) }
                    } catch (ig: Throwable) { }
                }
            }
        } catch (e: Throwable) { }
    }

    private fun scanClientResourceManager(subPath: String, seen: MutableSet<String>, consumer: (String, InputStream) -> Unit) {
        try {
            val resManager = Minecraft.getInstance().resourceManager ?: return
            resManager.listResources(subPath) { it.path.endsWith(".json") }.forEach { (id, res) ->
                val idStr = id.toString()
                if (seen.add(idStr)) {
                    try {
                        res.open().use { input -> consumer(idStr, input) }
                    } catch (ig: Throwable) { }
                }
            }
        } catch (e: Throwable) { }
    }

    private fun scanZipFile(jarFile: File, subPath: String, seen: MutableSet<String>, consumer: (String, InputStream) -> Unit) {
        try {
            ZipFile(jarFile).use { zip ->
                val entries = zip.entries()
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    val name = entry.name
                    if (entry.isDirectory) continue

                    // Vérifie si le nom contient le sous-répertoire cible
                    if (matchesSubPath(name, subPath) && name.endsWith(".json")) {
                        // Entry names keep the leading "data/" segment, e.g.
                        // "data/cobblemon/species/x.json".
                        val key = name.removePrefix("data/")
                        if (seen.add(key)) {
                            try {
                                zip.getInputStream(entry).use { input ->
                                    consumer(name, input)
                                }
                            } catch (e: Throwable) {
                                seen.remove(key)
                                logger.debug("Lecture {} exception: {}", name, e.message)
                            }
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            logger.debug("Scan Zip {} exception: {}", jarFile.name, e.message)
        }
    }

    private fun scanDirectory(dir: File, subPath: String, seen: MutableSet<String>, consumer: (String, InputStream) -> Unit) {
        try {
            dir.walkTopDown().forEach { f ->
                if (!f.isFile || !f.name.endsWith(".json")) return@forEach
                // Backslashes are turned into '/' so that matchesSubPath sees the same separators
                // on Windows.
                val relPath = f.relativeTo(dir).path.replace('\\', '/')

                if (matchesSubPath(relPath, subPath)) {
                    if (seen.add(relPath)) {
                        try {
                            f.inputStream().use { input ->
                                consumer(relPath, input)
                            }
                        } catch (e: Throwable) { }
                    }
                }
            }
        } catch (e: Throwable) {
            logger.debug("Scan dossier {} exception: {}", dir.name, e.message)
        }
    }

    private fun matchesSubPath(path: String, subPath: String): Boolean {
        if (subPath == "species") {
            // Vérifie explicitement que c'est "species/" et non "species_additions/" ou "species_feature/"
            return path.contains("/species/") && !path.contains("species_additions") && !path.contains("species_feature")
        }
        // For example, "data/cobblemon/moves/a.json" matches "moves", but "moves/a.json" does not.
        return path.contains("/$subPath/")
    }

    private fun extractFileFromUrl(url: URL): File? {
        try {
            val protocol = url.protocol.lowercase()
            val path = url.path

            if (protocol == "jar") {
                // For example, "jar:file:/m/a%20b.jar!/x" has path "file:/m/a%20b.jar!/x", which
                // becomes the file "/m/a b.jar".
                val jarPath = path.substringBefore("!").removePrefix("file:")
                return File(URLDecoder.decode(jarPath.replace("+", "%2B"), "UTF-8"))
            } else if (protocol == "file") {
                // toURI does its own percent-decoding, so no URLDecoder is needed on this branch.
                return File(url.toURI())
            } else if (protocol == "union") {
                // The path is cut at the first encoded '#', then at '!', and only then decoded.
                val cleanPath = path.substringBefore("%23").substringBefore("!")
                return File(URLDecoder.decode(cleanPath.replace("+", "%2B"), "UTF-8"))
            } else {
                val cleanPath = path.substringBefore("!").removePrefix("file:")
                return File(URLDecoder.decode(cleanPath.replace("+", "%2B"), "UTF-8"))
            }
        } catch (e: Throwable) {
            // Null means the location could not be resolved, and callers skip it.
            return null
        }
    }
}
