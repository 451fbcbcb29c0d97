// Stand-in for the host (NeoForge): a config's spec.
package net.neoforged.fml.config;

public interface IConfigSpec {
    /** Loads the values: the host has no config files, so each value takes its default. */
    void acceptDefaults();
}
