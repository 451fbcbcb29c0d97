package com.ixrenex.squad.combat

import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.npc.NpcClass
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.Level
import net.minecraft.world.level.biome.Biome

/**
 * Tracks how far an observer has got in noticing each candidate, scan after scan.
 *
 * [SpottingTime.seconds] says how long a look takes; this keeps the time already spent
 * looking so that it carries over from one scan to the next.
 */
internal class Noticing(
    private val by: String,
    private val group: LogGroup = LogGroup.SPOTTING,
    private val size: SpottingTime.Size = SpottingTime.Size.PERSON,
) {
    /**
     * Progress is kept per candidate UUID, so each observer needs its own Noticing and a
     * candidate's progress does not pass to another observer.
     */
    private val progress = SpottingProgress()

    /**
     * Whether [observer] has noticed [candidate] now.
     *
     * - [offAxis] is how far the candidate is off the observer's line of sight.
     * - [grassBlocks] is how much grass the candidate is hidden behind.
     */
    fun noticed(
        observer: NpcEntity,
        level: ServerLevel,
        candidate: Entity,
        offAxis: Double,
        grassBlocks: Int = 0,
    ): Boolean {
        val now = level.gameTime
        // A recent shot from the candidate, or from anyone riding with him, gives him away.
        val gaveAway = (listOf(candidate) + (candidate.vehicle?.passengers ?: emptyList()))
            .any { it is NpcEntity && it.firedRecently(GIVEAWAY_TICKS) }
        val squadKnew = squadKnows(observer, candidate, now)
        if (candidate === observer.target || gaveAway || squadKnew) {
            // The squad-contact line is logged only while this observer has no progress on him, so
            // it appears once rather than on every scan.
            if (squadKnew && progress.seconds(candidate.uuid) == 0.0) {
                DebugFlags.log(
                    group,
                    "{} noticed {} by {} at once: his squad has a contact on him",
                    observer.uuid,
                    candidate.uuid,
                    by,
                )
            }
            progress.fill(candidate.uuid, now)
            return true
        }

        val target = SpottingTime.Target(
            distance = observer.distanceTo(candidate).toDouble(),
            light = level.getMaxLocalRawBrightness(candidate.blockPosition()),
            offAxis = offAxis,
            crouching = candidate.isCrouching,
            sprinting = candidate.isSprinting,
            grassBlocks = grassBlocks,
            weather = weatherAt(level, candidate.blockPosition()),
            size = size,
            stealthy = (candidate as? NpcEntity)?.npcClass == NpcClass.SCOUT,
        )
        // Aircrew adjustment comes first, then wariness, which also applies while incoming fire is
        // still pending.
        val eye = SpottingTime.Observer.of(observer.rank, observer.npcClass).let {
            if (VehicleTargeting.isAircrew(observer)) it.airborne() else it
        }.let { if (observer.wary() || observer.incomingFire.pending(now)) it.wary() else it }
        // Null means he cannot be noticed at all under these conditions; trace reports that as
        // past the cut-off.
        val needed = SpottingTime.seconds(eye, target)
        // Read before advancing, so trace can tell whether this scan is the one that completed the
        // look.
        val before = progress.seconds(candidate.uuid)
        return progress.advance(candidate.uuid, now, needed).also { sawThem ->
            trace(observer, candidate, Look(target, needed, before), sawThem)
        }
    }

    /** Everything [trace] reads of one look at one candidate. */
    private data class Look(val target: SpottingTime.Target, val required: Double?, val before: Double)

    private fun trace(observer: NpcEntity, candidate: Entity, look: Look, sawThem: Boolean) {
        val (target, needed, before) = look
        /**
         * Only reported while nothing has built up, so a candidate who moves past the cut-off
         * partway through a look is not logged.
         */
        if (needed == null && before == 0.0) {
            DebugFlags.log(
                group,
                "{} cannot notice {} by {} at {} blocks, light {}, {}: past the cut-off",
                observer.uuid,
                candidate.uuid,
                by,
                target.distance.toInt(),
                target.light,
                target.weather,
            )
        } else if (sawThem && needed != null && before < needed) {
            DebugFlags.log(
                group,
                "{} noticed {} by {} at {} blocks, light {}, {}, after {}s of {}s needed",
                observer.uuid,
                candidate.uuid,
                by,
                target.distance.toInt(),
                target.light,
                target.weather,
                "%.1f".format(progress.seconds(candidate.uuid)),
                "%.1f".format(needed),
            )
        }
    }

    /**
     * Whether the observer's squad already knows of the candidate. The only read of the
     * squad's tactical contacts here.
     */
    private fun squadKnows(observer: NpcEntity, candidate: Entity, now: Long): Boolean {
        // A missing squad, tactics or contact passes nulls and false to SquadKnowledge.known.
        val contact = observer.currentSquad()?.tactics?.contacts?.get(candidate.uuid)
        return SquadKnowledge.known(
            contact?.seenAt,
            contact?.firstSeenAt,
            now,
            contact != null && observer.uuid in contact.seenBy,
        )
    }

    /** Call once the observer has looked this tick — see [SpottingProgress.endScan]. */
    fun endScan(now: Long) = progress.endScan(now)

    companion object {
        /** An NPC that has fired within this many ticks is noticed at once. */
        private const val GIVEAWAY_TICKS = 40

        /**
         * The [SpottingTime.Weather] where the candidate stands, from the biome's
         * precipitation; thunder turns rain into a storm.
         */
        fun weatherAt(level: Level, pos: BlockPos): SpottingTime.Weather {
            // Without rain the biome is not consulted; with rain, biomes with no precipitation
            // still count as clear.
            if (!level.isRaining) return SpottingTime.Weather.CLEAR
            return when (level.getBiome(pos).value().getPrecipitationAt(pos)) {
                Biome.Precipitation.NONE -> SpottingTime.Weather.CLEAR
                // Thunder only changes rain to a storm; snow stays snow.
                Biome.Precipitation.RAIN ->
                    if (level.isThundering) SpottingTime.Weather.STORM else SpottingTime.Weather.RAIN
                Biome.Precipitation.SNOW -> SpottingTime.Weather.SNOW
            }
        }
    }
}
