/*
 * Maps the Guns port onto the weapons mod's guns by reading and writing each stack's GunData.
 * Stacks that are not guns give false, 0 or an empty stack, and are never written. Changes reach
 * the stack only through save(), which topUpReserve, issue and persist call.
 */
package com.ixrenex.squad.integration.sbw

import com.atsuishio.superbwarfare.item.gun.GunItem
import com.atsuishio.superbwarfare.item.gun.data.GunData
import com.ixrenex.squad.combat.ShotAim
import com.ixrenex.squad.domain.port.Guns
import com.ixrenex.squad.domain.port.HeldGun
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.item.ItemStack
import net.minecraft.world.phys.Vec3

/** The weapons mod's guns behind the [Guns] port; a gun's rounds live in its [GunData]. */
object SbwGuns : Guns {
    override fun isGun(stack: ItemStack) = stack.item is GunItem

    /**
     * A non-gun gives null, which equals no kind, so the answer is false.
     */
    override fun isLauncher(stack: ItemStack) = (stack.item as? GunItem)?.kind == GunItem.Kind.LAUNCHER

    override fun isAutomatic(stack: ItemStack) = (stack.item as? GunItem)?.kind == GunItem.Kind.AUTOMATIC

    /** Shoots the gun in [shooter]'s main hand down the fire vector to [at]. */
    override fun fire(shooter: LivingEntity, at: Vec3, spread: Double): Boolean {
        val stack = shooter.mainHandItem.takeIf(::isGun) ?: return false
        // ShotAim.direction builds the shot's heading from the eye to at. spread is passed through
        // untouched.
        return GunData.from(stack).shoot(shooter, ShotAim.direction(shooter.eyePosition, at), spread)
    }

    override fun inHand(entity: LivingEntity): HeldGun? =
        entity.mainHandItem.takeIf(::isGun)?.let { HeldGun(it, roundsLeft(it)) }

    override fun roundsLeft(stack: ItemStack) = if (isGun(stack)) GunData.from(stack).ammo() else 0

    override fun magazineSize(stack: ItemStack) = if (isGun(stack)) GunData.from(stack).magazine() else 0

    override fun reserve(stack: ItemStack) = if (isGun(stack)) GunData.from(stack).reserveAmmo() else 0

    override fun topUpReserve(stack: ItemStack, rounds: Int) {
        if (!isGun(stack)) return
        // Sets the reserve to rounds rather than adding to it.
        GunData.from(stack).apply { setReserveAmmo(rounds) }.save()
    }

    /** A full magazine, the rest of [rounds] in reserve; an unknown id gives an empty stack. */
    override fun issue(id: ResourceLocation, holder: LivingEntity, rounds: Int): ItemStack {
        val item = BuiltInRegistries.ITEM.get(id) as? GunItem ?: return ItemStack.EMPTY
        val stack = ItemStack(item)
        GunData.from(stack).apply {
            // Example: magazine 30 and rounds 100 load 30 with 70 in reserve. Rounds 20 load 20
            // with none in reserve.
            setAmmo(minOf(magazine(), rounds))
            setReserveAmmo(rounds - ammo())
        }.save()
        return stack
    }

    override fun persist(stack: ItemStack) {
        if (isGun(stack)) GunData.from(stack).save()
    }
}
