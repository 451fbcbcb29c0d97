/*
 * Gathers small platform calls behind stable signatures so callers never touch the underlying API
 * directly: NBT reads, item stack save and load against the entity's registry access, attribute
 * modifiers, pathfinding maluses and step height. Each method is a stateless pass-through.
 */
package com.ixrenex.squad.compat

import com.ixrenex.squad.entity.NpcEntity
import java.nio.file.Path
import net.minecraft.core.BlockPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.NbtUtils
import net.minecraft.nbt.Tag
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.MinecraftServer
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityDimensions
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.ai.attributes.AttributeInstance
import net.minecraft.world.entity.ai.attributes.AttributeModifier
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.TransparentBlock
import net.minecraft.world.level.pathfinder.PathType
import net.tslat.smartbrainlib.api.core.behaviour.ExtendedBehaviour
import net.tslat.smartbrainlib.api.core.behaviour.custom.move.InteractWithDoor

/** Version seams collected in one place. */
object VersionCompat {

    /** Reads the block position stored under `key`, or null when there is none. */
    fun readBlockPos(tag: CompoundTag, key: String): BlockPos? =
        NbtUtils.readBlockPos(tag, key).orElse(null)

    /**
     * Saving needs the owner's registry access to encode the stack's components.
     */
    fun saveStack(owner: Entity, stack: ItemStack): Tag =
        stack.save(owner.registryAccess())

    /**
     * parseOptional yields an empty stack for an empty tag rather than failing.
     */
    fun loadStack(owner: Entity, tag: CompoundTag): ItemStack =
        ItemStack.parseOptional(owner.registryAccess(), tag)

    fun shortGrass(): Block = Blocks.SHORT_GRASS

    /**
     * Any TransparentBlock subclass counts, so this is a type check rather than a fixed list of
     * glass blocks.
     */
    fun isGlassBlock(block: Block): Boolean = block is TransparentBlock

    fun isInLiquid(entity: Entity): Boolean = entity.isInLiquid

    fun crouchingDimensions(width: Float, height: Float, eyeHeight: Float): EntityDimensions =
        EntityDimensions.scalable(width, height).withEyeHeight(eyeHeight)

    /**
     * ADD_MULTIPLIED_TOTAL scales the final value by one plus amount, so 0.2 on a total of 10
     * gives 12; reusing the same id replaces the earlier modifier instead of stacking.
     */
    fun setMultipliedModifier(attribute: AttributeInstance, id: ResourceLocation, amount: Double) {
        attribute.addOrUpdateTransientModifier(
            AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
        )
    }

    fun removeModifier(attribute: AttributeInstance, id: ResourceLocation) {
        attribute.removeModifier(id)
    }

    fun avoidPowderSnow(mob: Mob) {
        // A negative malus marks powder snow as impassable to the pathfinder.
        mob.setPathfindingMalus(PathType.DANGER_POWDER_SNOW, -1.0f)
    }

    /** SmartBrainLib's door interaction. */
    fun doorBehaviours(): Array<ExtendedBehaviour<NpcEntity>> = arrayOf(InteractWithDoor())

    fun addDoorGoal(mob: Mob) {
        // Nothing to add here: door opening comes from doorBehaviours.
    }

    fun getWaterMalus(mob: Mob): Float = mob.getPathfindingMalus(PathType.WATER)
    fun getWaterBorderMalus(mob: Mob): Float = mob.getPathfindingMalus(PathType.WATER_BORDER)

    fun setWaterMalus(mob: Mob, malus: Float) {
        mob.setPathfindingMalus(PathType.WATER, malus)
    }

    fun setWaterBorderMalus(mob: Mob, malus: Float) {
        mob.setPathfindingMalus(PathType.WATER_BORDER, malus)
    }

    /** The step-up height the pathfinder assumes. */
    fun stepHeight(mob: Mob): Float = mob.maxUpStep()

    /**
     * Only the base value changes, so modifiers still apply on top; a mob without the attribute is
     * skipped silently.
     */
    fun setStepHeight(mob: Mob, height: Float) {
        // Step height is carried by the attribute.
        mob.getAttribute(Attributes.STEP_HEIGHT)?.baseValue = height.toDouble()
    }

    fun serverDirectory(server: MinecraftServer): Path = server.serverDirectory
}
