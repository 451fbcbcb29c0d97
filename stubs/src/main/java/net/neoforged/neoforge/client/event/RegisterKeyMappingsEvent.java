// Stand-in for the host (NeoForge client): posted on each mod's bus for the mod to register its key bindings.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<KeyMapping> mappings = new ArrayList<>();

    public void register(KeyMapping mapping) {
        mappings.add(mapping);
    }

    /** The host's side: the key bindings registered, in order. */
    public List<KeyMapping> mappings() {
        return mappings;
    }
}
