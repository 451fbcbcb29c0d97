// Stand-in for the host (NeoForge): a registered config.
package net.neoforged.fml.config;

public record ModConfig(Type type, IConfigSpec spec, String modId) {
    public enum Type { COMMON, CLIENT, SERVER, STARTUP }
}
