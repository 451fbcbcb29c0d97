/*
 * Keeps one target's experience account in an NBT tag. Each damage call pays up to 70% of the
 * budget, split by shares and recorded as per-id credits. The single finish call splits the
 * remaining completion budget by those credits.
 */
package com.ixrenex.squad.experience

import net.minecraft.nbt.CompoundTag
import java.util.UUID

class ExperienceLedger(private val tag: CompoundTag) {
    fun damage(fraction: Double, budget: Double, shares: Map<UUID, Double>): Map<UUID, Double> {
        if (!fraction.isFinite() || fraction <= 0.0 || shares.isEmpty() || tag.getBoolean("Finished")) return emptyMap()
        // For example, a fraction of 0.5 with a budget of 100 asks for 35, but if 50 is already
        // paid, only 20 of the 70 cap is left.
        val amount = minOf(fraction * budget * 0.7, (budget * 0.7 - tag.getDouble("Paid")).coerceAtLeast(0.0))
        val eligible = shares.filterValues { it.isFinite() && it > 0.0 }
        val total = eligible.values.sum()
        if (amount <= 0.0 || total <= 0.0) return emptyMap()
        val credits = tag.getCompound("Credits")
        // Each id gets part of the amount in proportion to its share, so shares 1 and 3 split 20
        // as 5 and 15.
        val rewards = eligible.mapValues { amount * it.value / total }
        rewards.forEach { (id, xp) -> credits.putDouble(id.toString(), credits.getDouble(id.toString()) + xp) }
        tag.put("Credits", credits)
        tag.putDouble("Paid", tag.getDouble("Paid") + amount)
        return rewards
    }
    fun finish(budget: Double, killMultiplier: Double = 1.0): Map<UUID, Double> {
        // The Finished flag makes a second finish call pay nothing.
        if (tag.getBoolean("Finished")) return emptyMap()
        tag.putBoolean("Finished", true)
        val credits = tag.getCompound("Credits")
        val total = credits.allKeys.sumOf { credits.getDouble(it) }
        if (total <= 0.0) return emptyMap()
        // A multiplier of 1.0 leaves 0.3 of the budget for completion, since 0.7 went out through
        // damage.
        val completionBudget = budget * (killMultiplier - 0.7)
        // Keys that do not parse as UUIDs are dropped, but their credits still count in the total.
        return credits.allKeys.mapNotNull { key -> runCatching { UUID.fromString(key) }.getOrNull()?.to(completionBudget * credits.getDouble(key) / total) }.toMap()
    }
}
