// Stand-in for the host (NeoForge): the environment the game was launched in.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    /** The physical side; the example host runs the server and client in one process, as the client does. */
    public static final Dist dist = Dist.CLIENT;
}
