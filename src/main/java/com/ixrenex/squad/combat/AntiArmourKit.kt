/*
 * Keeps a one-shot launcher on each NPC beside his gun and swaps the two into and out of the main
 * hand. A launcher is issued through the gun port with a single round. The loaded check looks at
 * whichever launcher the NPC has, taking the one in hand first. Raising and putting away move
 * stacks between three places on the NPC: the main hand, the stowed slot and the anti-armour slot.
 */
package com.ixrenex.squad.combat

import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcEntity
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.InteractionHand
import net.minecraft.world.item.ItemStack

/**
 * The anti-armour launcher an NPC carries beside his gun: whether it holds a round, and raising it
 * into the hand or putting it away again. While it is raised, the gun waits in the stowed slot.
 */
object AntiArmourKit {
    /** The weapons mod's launcher, issued with one rocket, loaded: once it has fired, it is put away empty. */
    private val LAUNCHER = ResourceLocation.fromNamespaceAndPath("superbwarfare", "rpg")
    private const val ROUNDS = 1

    /**
     * An empty stack is turned away before the port is asked, so an empty slot never counts as a
     * launcher.
     */
    fun isLauncher(stack: ItemStack): Boolean = !stack.isEmpty && Ports.guns.isLauncher(stack)

    /** A new launcher for [npc] to carry, loaded. */
    fun issue(npc: NpcEntity): ItemStack = Ports.guns.issue(LAUNCHER, npc, ROUNDS)

    /** Whether [npc] has a launcher with a round, in hand or carried. */
    fun loaded(npc: NpcEntity): Boolean {
        // The hand is checked first because raising the launcher empties the carried slot.
        val launcher = if (isLauncher(npc.mainHandItem)) npc.mainHandItem else npc.antiArmourWeapon
        return isLauncher(launcher) && Ports.guns.roundsLeft(launcher) > 0
    }

    /** Raises the carried launcher into [npc]'s hand, or with [launcher] false puts it away. */
    fun wield(npc: NpcEntity, launcher: Boolean) {
        val inHand = isLauncher(npc.mainHandItem)
        // When the wanted state already holds, nothing moves, so repeated calls do not overwrite
        // the stowed gun.
        if (launcher == inHand) return
        if (launcher) {
            // There is nothing carried to raise, so the gun stays in hand.
            if (!isLauncher(npc.antiArmourWeapon)) return
            // The steps run in order: the gun is stowed before the hand is overwritten, and the
            // carried slot is emptied last, so the launcher is kept in one place only.
            npc.stowedWeapon = npc.mainHandItem
            npc.setItemInHand(InteractionHand.MAIN_HAND, npc.antiArmourWeapon)
            npc.antiArmourWeapon = ItemStack.EMPTY
        } else {
            // Putting the launcher away keeps it even when it is spent. Whatever is in hand goes
            // to the carried slot, and the stowed gun comes back.
            npc.antiArmourWeapon = npc.mainHandItem
            npc.setItemInHand(InteractionHand.MAIN_HAND, npc.stowedWeapon)
            npc.stowedWeapon = ItemStack.EMPTY
        }
    }
}
