// Stand-in for Cobblemon: the order in which event subscribers run, also an ability's slot rank (LOWEST = hidden).
package com.cobblemon.mod.common.api

enum class Priority {
    HIGHEST,
    HIGH,
    NORMAL,
    LOW,
    LOWEST
}
