/*
 * Four-valued confidence level for spawn data, declared from EXACT_DATA down to UNKNOWN.
 */
package fr.milabex.cobblemon_jei.domain.model

enum class SpawnDataConfidence {
    EXACT_DATA,
    PARTIALLY_SUPPORTED,
    FALLBACK_SCANNED,
    UNKNOWN
}
