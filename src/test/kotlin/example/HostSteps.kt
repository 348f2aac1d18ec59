package example

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue

/** Starts the example host on the game directory [dir], its logs kept to warnings. */
fun startHost(dir: File): ExampleHost {
    System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn")
    System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory")
    return ExampleHost(dir)
}

/** Runs the lines in turn and returns what the last one prints; no line may fail, every click must hit. */
fun ExampleHost.run(vararg lines: String): String = lines.map { line ->
    exec(line).also {
        assertFalse(it.startsWith("error"), "$line: $it")
        if (line.startsWith("click")) assertEquals("clicked: true", it, line)
    }
}.last()

fun assertShows(out: String, vararg texts: String) =
    texts.forEach { assertTrue(out.contains(it), "$it in\n$out") }

/** Closes every screen, then opens the Pokédex with its key. */
fun ExampleHost.openPokedex() {
    repeat(4) { if (run("screen") != "screen: none") run("key ESCAPE") }
    run("key P", "tick")
}
