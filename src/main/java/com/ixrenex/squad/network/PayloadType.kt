package com.ixrenex.squad.network

import net.minecraft.resources.ResourceLocation

/** Identifies a payload type by its [ResourceLocation] id. */
class PayloadType<T : PacketPayload>(val id: ResourceLocation)
