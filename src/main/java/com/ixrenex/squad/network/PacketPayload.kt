package com.ixrenex.squad.network

import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * 本模组所有数据包的公共接口。
 */
interface PacketPayload : CustomPacketPayload
