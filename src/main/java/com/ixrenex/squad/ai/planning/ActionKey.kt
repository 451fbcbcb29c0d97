package com.ixrenex.squad.ai.planning

/** Names an action and the type of its parameters. */
data class ActionKey<P : Any>(
    val name: String,
    val type: Class<P>,
) {
    /**
     * Keys compare by both name and type, so one name with two types gives distinct keys.
     */
    init { require(name.isNotBlank()) }
}
