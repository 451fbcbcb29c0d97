package com.ixrenex.squad.combat

import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcActivity
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.npc.SquadFaction
import com.ixrenex.squad.team.SquadTeams
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.InteractionHand
import net.minecraft.world.item.ItemStack

/**
 * The sidearm: what an NPC holds once its rifle is dry, and when it goes back to the rifle.
 */
object SidearmKit {

    /** How far a pistol is fired, in blocks. */
    const val FIRE_RANGE = 32.0

    /**
     * Only the path is matched, so the namespace of the primary is ignored.
     */
    private val MP443_PRIMARIES = setOf("ak_47", "ak_12", "qbz_95", "qbz_95_1", "rpk", "svd", "mp_5")

    /** The pistol matching a player's primary: the MP443 for the listed rifles, a Glock otherwise. */
    fun playerWeapon(primary: ResourceLocation): ResourceLocation =
        ResourceLocation.fromNamespaceAndPath(
            "superbwarfare",
            if (primary.path in MP443_PRIMARIES) "mp_443" else "glock_17",
        )

    /** The pistols issued (see [issue] and [playerWeapon]); only the path is matched. */
    private val PISTOLS = setOf("glock_17", "m_1911", "mp_443")

    fun isPistol(weapon: ResourceLocation): Boolean = weapon.path in PISTOLS

    /** The starting rounds for a pistol: 70 for the 1911, 85 otherwise. */
    fun startingRounds(weapon: ResourceLocation): Int = if (weapon.path == "m_1911") 70 else 85

    /** Whether the primary gun still holds any rounds. */
    fun hasPrimaryAmmo(npc: NpcEntity): Boolean =
        Ports.guns.roundsLeft(npc.primaryGun()) > 0

    /**
     * The pistol issued to a combatant by team livery: green uniforms carry the MP443, everyone
     * else a Glock or the 1911 at random.
     */
    fun issue(npc: NpcEntity): ItemStack {
        // The team faction wins over the spawn faction, which wins over the default.
        val faction = SquadTeams.factionOf(npc) ?: npc.spawnFaction ?: SquadFaction.DEFAULT
        val name = when {
            faction.greenUniform -> "mp_443"
            npc.random.nextBoolean() -> "glock_17"
            else -> "m_1911"
        }
        val id = ResourceLocation.fromNamespaceAndPath("superbwarfare", name)
        return Ports.guns.issue(id, npc, startingRounds(id))
    }

    /** The reserve rounds for a pistol stack: 63 for the 1911, 68 otherwise. */
    fun reserveRounds(stack: ItemStack): Int =
        if (BuiltInRegistries.ITEM.getKey(stack.item).path == "m_1911") 63 else 68

    /**
     * Keeps the entity's sidearm field in step with the pistol in hand (or stowed behind the drone
     * monitor) while the sidearm is drawn.
     */
    fun sync(npc: NpcEntity) {
        if (!npc.usingSidearm) return
        // While the drone monitor fills the hand, the pistol sits in stowedWeapon.
        val drawn = if (Ports.drones.isMonitor(npc.mainHandItem)) npc.stowedWeapon else npc.mainHandItem
        // Non-guns and launchers never overwrite sidearmWeapon, so the last pistol seen is kept.
        if (Ports.guns.isGun(drawn) && !AntiArmourKit.isLauncher(drawn)) npc.sidearmWeapon = drawn
    }

    fun restorePrimary(npc: NpcEntity) {
        if (!npc.usingSidearm) return
        // Record the pistol's state before swapping back.
        sync(npc)
        Ports.guns.persist(npc.sidearmWeapon)
        npc.setItemInHand(InteractionHand.MAIN_HAND, npc.sidearmPrimaryWeapon)
        npc.sidearmPrimaryWeapon = ItemStack.EMPTY
        trace(npc, "primary_restored")
    }

    /**
     * Per-tick weapon choice. Return to the rifle once it holds a round, or draw the pistol when
     * the rifle is dry and the pistol is loaded.
     */
    fun update(npc: NpcEntity) {
        sync(npc)
        // While the drone monitor holds the hand, neither side of the weapon swap touches the slot.
        if (npc.holds(NpcActivity.DRONE) || Ports.drones.isMonitor(npc.mainHandItem)) return

        // An empty launcher is put away before the rifle/pistol swap.
        if (AntiArmourKit.isLauncher(npc.mainHandItem)) {
            if (Ports.guns.roundsLeft(npc.mainHandItem) > 0) return // still loaded: keep it
            AntiArmourKit.wield(npc, false)
        }
        if (npc.usingSidearm) {
            // Once the sidearm is drawn, it stays in hand until the primary has a round, even if
            // the pistol itself runs empty.
            if (Ports.guns.roundsLeft(npc.primaryGun()) > 0) restorePrimary(npc)
            return
        }
        val primary = npc.primaryGun()
        // If the rifle and the pistol are both empty, no swap happens and the rifle stays in hand.
        if (Ports.guns.isGun(primary) && Ports.guns.roundsLeft(primary) <= 0 &&
            Ports.guns.roundsLeft(npc.sidearmWeapon) > 0
        ) {
            // Bank the empty rifle under the port before swapping in the pistol.
            Ports.guns.persist(primary)
            // The empty rifle is kept here so restorePrimary can put it back in the hand.
            npc.sidearmPrimaryWeapon = primary
            npc.setItemInHand(InteractionHand.MAIN_HAND, npc.sidearmWeapon)
            trace(npc, "primary_exhausted")
        }
    }

    /**
     * True while either the primary or the pistol holds a round.
     */
    fun hasSmallArmsAmmo(npc: NpcEntity): Boolean =
        Ports.guns.roundsLeft(npc.primaryGun()) > 0 || Ports.guns.roundsLeft(npc.sidearmWeapon) > 0

    private fun trace(npc: NpcEntity, reason: String) = DebugFlags.log(
        LogGroup.AMMO,
        "{} weapon_switch reason={} hand={} primaryRounds={} pistolRounds={}",
        npc.uuid,
        reason,
        BuiltInRegistries.ITEM.getKey(npc.mainHandItem.item),
        Ports.guns.roundsLeft(npc.primaryGun()),
        Ports.guns.roundsLeft(npc.sidearmWeapon),
    )
}
