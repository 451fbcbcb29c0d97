/*
 * Stores recorded patrol routes per level as saved data: add gives each route a fresh random id
 * and a name unique among its owner's routes, remove deletes by id, and get looks one up for a
 * squad's routeId. writeData and load convert routes to and from a tag keyed by the id string.
 */
package com.ixrenex.squad.squad

import com.ixrenex.squad.compat.SavedDataAccess
import com.ixrenex.squad.compat.VersionedSavedData
import net.minecraft.core.BlockPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.IntArrayTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.Tag
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import java.util.UUID

/** A patrol route: the points a squad walks in turn, named by the player who recorded it. */
class Route(val id: UUID, val owner: UUID, val name: String, val points: List<BlockPos>)

/** The patrol routes of one level by id ([Squad.routeId]), kept in the level's saved data. */
class RouteManager : VersionedSavedData() {
    /**
     * Insertion-ordered, so all lists routes in the order they were put in.
     */
    private val routes = LinkedHashMap<UUID, Route>()

    /** Null for no id or an unknown one. */
    operator fun get(id: UUID?): Route? = id?.let(routes::get)

    fun all(): List<Route> = routes.values.toList()

    /** Saves a new route of [owner]'s, named [name], or `name (2)`, `(3)`, ... when he has a route of that name. */
    fun add(owner: UUID, name: String, points: List<BlockPos>): Route =
        Route(UUID.randomUUID(), owner, own(owner, name), points).also {
            routes[it.id] = it
            setDirty()
        }

    private fun own(owner: UUID, name: String): String =
        generateSequence(1) { it + 1 }.map { if (it == 1) name else "$name ($it)" }.first { n -> routes.values.none { it.owner == owner && it.name == n } }

    fun remove(id: UUID) {
        // Marks dirty only when a route was actually removed; an unknown id changes nothing.
        if (routes.remove(id) != null) setDirty()
    }

    override fun writeData(tag: CompoundTag) {
        routes.forEach { (id, route) ->
            tag.put(id.toString(), CompoundTag().apply {
                putUUID("Owner", route.owner)
                putString("Name", route.name)
                // Each point is a three-int array of x, y, z, the form load expects back.
                put("Points", ListTag().also { list -> route.points.forEach { list.add(IntArrayTag(intArrayOf(it.x, it.y, it.z))) } })
            })
        }
    }

    companion object {
        private const val NAME = "ixrenex_routes"

        fun get(level: ServerLevel): RouteManager = SavedDataAccess.fetch(level.dataStorage, NAME, ::RouteManager, ::load)

        /** The overworld's routes. */
        fun get(server: MinecraftServer): RouteManager = get(server.overworld())

        fun load(tag: CompoundTag): RouteManager = RouteManager().apply {
            tag.allKeys.forEach { key ->
                val route = tag.getCompound(key)
                // Entries without an owner are skipped; points that are not exactly three ints are
                // dropped, and the rest keep their order.
                if (!route.hasUUID("Owner")) return@forEach
                val points = route.getList("Points", Tag.TAG_INT_ARRAY.toInt()).mapNotNull { point ->
                    (point as IntArrayTag).asIntArray.takeIf { it.size == 3 }?.let { BlockPos(it[0], it[1], it[2]) }
                }
                val id = UUID.fromString(key)
                routes[id] = Route(id, route.getUUID("Owner"), route.getString("Name"), points)
            }
        }
    }
}
