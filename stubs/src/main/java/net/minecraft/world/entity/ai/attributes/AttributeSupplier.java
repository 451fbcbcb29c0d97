// Stand-in for the host (Minecraft): the default attributes of an entity type.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;

public class AttributeSupplier {
    private final Map<Holder<Attribute>, Double> defaults;

    private AttributeSupplier(Map<Holder<Attribute>, Double> defaults) {
        this.defaults = defaults;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return defaults.containsKey(attribute);
    }

    /** Fresh instances for one entity. */
    public Map<Holder<Attribute>, AttributeInstance> createInstances() {
        Map<Holder<Attribute>, AttributeInstance> instances = new LinkedHashMap<>();
        defaults.forEach((attribute, value) -> instances.put(attribute, new AttributeInstance(attribute, value)));
        return instances;
    }

    public static class Builder {
        private final Map<Holder<Attribute>, Double> defaults = new LinkedHashMap<>();

        public Builder add(Holder<Attribute> attribute) {
            return add(attribute, attribute.value().getDefaultValue());
        }

        public Builder add(Holder<Attribute> attribute, double value) {
            defaults.put(attribute, value);
            return this;
        }

        /**
         * Copies the defaults and leaves the builder usable, while the game's builder refuses
         * further adds after build.
         */
        public AttributeSupplier build() {
            return new AttributeSupplier(new LinkedHashMap<>(defaults));
        }
    }
}
