/*
 * Implements the LoaderHooks port for Fabric by answering grief, persistent-data and ladder
 * queries from level rules, an entity attachment and block tags. The DATA attachment is registered
 * when the object first initialises.
 */
package com.ixrenex.squad.platform

import com.ixrenex.squad.ModIdentity
import com.ixrenex.squad.domain.port.LoaderHooks
import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry
import net.fabricmc.fabric.api.attachment.v1.AttachmentType
import net.minecraft.class_1297
import net.minecraft.class_1309
import net.minecraft.class_1928
import net.minecraft.class_2338
import net.minecraft.class_2487
import net.minecraft.class_2680
import net.minecraft.class_3218
import net.minecraft.class_3481
import net.minecraft.class_4538

/** Fabric realisations of the loader interop. */
object FabricLoaderHooks : LoaderHooks {

    // Persistent NBT compound attached to entities, saved with the entity.
    private val DATA: AttachmentType<class_2487> =
        AttachmentRegistry.createPersistent(ModIdentity.loc("persistent_data"), class_2487.field_25128)

    /**
     * Only the level's rule value decides the answer, so the entity argument has no effect.
     */
    override fun canGrief(level: class_3218, entity: class_1297): Boolean =
        level.method_8450().method_8355(class_1928.field_19388)

    /**
     * The first call attaches an empty compound, and later calls return that same attached
     * instance, so changes made to it are saved with the entity.
     */
    override fun persistentData(entity: class_1297): class_2487 = entity.getAttachedOrCreate(DATA) { class_2487() }

    /**
     * Only the block state's tag membership counts, so level, position and entity are ignored.
     */
    override fun isLadder(state: class_2680, level: class_4538, pos: class_2338, entity: class_1309): Boolean =
        state.method_26164(class_3481.field_22414)
}
