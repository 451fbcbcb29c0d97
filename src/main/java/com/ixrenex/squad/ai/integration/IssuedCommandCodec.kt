/*
 * Converts an IssuedCommand to a CompoundTag and back. save writes fixed keys for id, principal,
 * order and source, plus a dimension and a kind-tagged goal when a goal exists. load reads the
 * same keys and returns null instead of throwing when ids, goal kind or dimension are bad or any
 * read fails.
 */
package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.coordination.ObjectiveKey
import com.ixrenex.squad.ai.coordination.TacticalOrder
import com.ixrenex.squad.ai.tactics.CommandSource
import com.ixrenex.squad.ai.tactics.IssuedCommand
import net.minecraft.nbt.CompoundTag
import java.util.UUID

/**
 * Wire-safe flattening of one held [IssuedCommand].
 *
 * Total decode: damaged input yields `null` (unissued), never a throw onto the server thread.
 */
object IssuedCommandCodec {

    fun save(command: IssuedCommand): CompoundTag = CompoundTag().apply {
        putUUID("Id", command.id)
        putUUID("Principal", command.principal)
        putString("Order", command.order.name)
        putString("Source", command.source.name)
        // With no goal, neither Dimension nor Goal is written, and load reads that back as a null
        // goal.
        command.goal?.let { goal ->
            putString("Dimension", goal.dimension)
            when (goal) {
                is ObjectiveKey.Area -> {
                    putString("Goal", "area")
                    putInt("X", goal.x)
                    putInt("Y", goal.y)
                    putInt("Z", goal.z)
                }
                is ObjectiveKey.Entity -> {
                    putString("Goal", "entity")
                    // Entity and structure goals share the Target key, so only the Goal string
                    // tells them apart on load.
                    putUUID("Target", goal.id)
                }
                is ObjectiveKey.Structure -> {
                    putString("Goal", "structure")
                    putUUID("Target", goal.id)
                }
            }
        }
    }

    /** Total: damaged input is treated as no order. */
    fun load(tag: CompoundTag): IssuedCommand? {
        return try {
            if (!tag.hasUUID("Id") || !tag.hasUUID("Principal")) return null

            // An absent goal reads as an empty string, i.e. "nothing to open".
            val dimension = tag.getString("Dimension")
            // An unknown goal kind rejects the whole command rather than just dropping the goal.
            val goal: ObjectiveKey? = when (tag.getString("Goal")) {
                "entity" -> ObjectiveKey.Entity(dimension, tag.getUUID("Target"))
                "" -> null
                "area" -> ObjectiveKey.Area(
                    dimension, tag.getInt("X"), tag.getInt("Y"), tag.getInt("Z"),
                )
                "structure" -> ObjectiveKey.Structure(dimension, tag.getUUID("Target"))
                else -> return null
            }
            // A saved goal with a blank dimension also rejects the command.
            goal?.let { if (dimension.isBlank()) return null }

            IssuedCommand(
                id = tag.getUUID("Id"),
                principal = tag.getUUID("Principal"),
                order = TacticalOrder.valueOf(tag.getString("Order")),
                goal = goal,
                // Unknown / absent source defaults to a player command.
                source = CommandSource.entries.firstOrNull { it.name == tag.getString("Source") }
                    ?: CommandSource.PLAYER,
            )
        } catch (e: Throwable) {
            // An unknown order name makes TacticalOrder.valueOf throw, so the command is dropped
            // here.
            null
        }
    }
}
