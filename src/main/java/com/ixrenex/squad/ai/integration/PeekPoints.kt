package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.tactics.ArmourContact
import com.ixrenex.squad.combat.DetectionSightline
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.entity.ai.CoverPeekSearch
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

/**
 * Peek points around a cover position, drawn from a [CoverPeekSearch].
 *
 * One search instance is kept and reused while its inputs hold; it is dropped
 * once it yields a result or is exhausted.
 */
internal class PeekPoints(
    private val npc: NpcEntity,
    private val armour: ArmourContact?,
) {
    private var search: CoverPeekSearch? = null

    /** True while a search is kept. */
    val searching: Boolean get() = search != null

    /** The current target iff it is alive, plus the aim point this npc has for
     * it — its eyes when seen now, else the remembered eye position. */
    fun knownTarget(): Pair<LivingEntity, Vec3>? {
        // A dead or missing target yields null before any sight test.
        val target = npc.target?.takeIf { it.isAlive } ?: return null
        // Seeing the target now refreshes the remembered eye position that the fallback below
        // reads.
        if (DetectionSightline.canSeeWithin(npc, target, 128.0)) {
            npc.rememberVisible(target)
            return target to target.eyePosition
        }
        return npc.rememberedEye(target)?.let { target to it }
    }

    /** Runs the kept search, starting a new one when its inputs changed. With
     * armour contact, only points sheltered from it are accepted. */
    fun find(
        level: ServerLevel,
        cover: BlockPos,
        aim: Vec3,
        target: LivingEntity?,
        blind: Boolean,
    ): CoverPeekSearch.Result? {
        var current = search
        // A kept search is reused only while cover, aim, target and blind all still match. Any
        // change starts over from scratch.
        if (current == null || !current.matches(cover, aim, target, blind)) {
            current = CoverPeekSearch(
                cover, aim, target?.uuid, blind,
                pointSafe = { point -> armour == null || NativeTactics.armourSheltered(npc, point) },
            )
            search = current
        }
        val result = current.find(npc, level, aim, target)
        // Dropping the search after a result or exhaustion makes the next call start a fresh
        // search.
        if (result != null || current.exhausted) search = null
        return result
    }

    /** Drop the search. */
    fun reset() {
        search = null
    }
}
