// Stand-in for Minecraft: finds pack files on the classpath under one root ("assets" for the client, "data" for the server), as <root>/<namespace>/<path>.
package net.minecraft.server.packs.resources;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

public class ResourceManager {
    private final String root;

    public ResourceManager(String root) { this.root = root; }

    private static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : ResourceManager.class.getClassLoader();
    }

    public Optional<Resource> getResource(ResourceLocation id) {
        URL url = loader().getResource(root + "/" + id.getNamespace() + "/" + id.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource(url));
    }

    /** Every file under <root>/<any namespace>/<path>/ whose id passes the filter, first classpath entry winning. */
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>();
        try {
            Enumeration<URL> roots = loader().getResources(root);
            while (roots.hasMoreElements()) {
                URL base = roots.nextElement();
                if (base.getProtocol().equals("file")) listDirectory(Paths.get(base.toURI()), path, filter, out);
                else if (base.getProtocol().equals("jar")) listJar(base, path, filter, out);
            }
        } catch (Exception ignored) {
            // an unreadable classpath entry adds nothing
        }
        return out;
    }

    private void listDirectory(Path base, String path, Predicate<ResourceLocation> filter, Map<ResourceLocation, Resource> out) throws IOException {
        try (Stream<Path> files = Files.walk(base)) {
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                String rel = base.relativize(p).toString().replace(File.separatorChar, '/');
                add(rel, p.toUri().toURL(), path, filter, out);
            }
        }
    }

    private void listJar(URL base, String path, Predicate<ResourceLocation> filter, Map<ResourceLocation, Resource> out) throws IOException {
        URLConnection c = base.openConnection();
        if (!(c instanceof JarURLConnection jc)) return;
        try (JarFile jar = new JarFile(jc.getJarFileURL().getFile())) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry e = entries.nextElement();
                if (e.isDirectory() || !e.getName().startsWith(root + "/")) continue;
                add(e.getName().substring(root.length() + 1), new URL("jar:" + jc.getJarFileURL() + "!/" + e.getName()), path, filter, out);
            }
        }
    }

    private static void add(String rel, URL url, String path, Predicate<ResourceLocation> filter, Map<ResourceLocation, Resource> out) {
        int slash = rel.indexOf('/');
        if (slash < 0) return;
        String inNamespace = rel.substring(slash + 1);
        if (!inNamespace.startsWith(path + "/")) return;
        ResourceLocation id = ResourceLocation.tryParse(rel.substring(0, slash) + ":" + inNamespace);
        // On a clash the first copy is kept, unlike Minecraft, where the highest-priority pack's
        // file wins.
        if (id != null && filter.test(id)) out.putIfAbsent(id, new Resource(url));
    }
}
