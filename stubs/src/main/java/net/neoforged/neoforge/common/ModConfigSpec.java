// Stand-in for the host (NeoForge): a config spec, built value by value; values read before loading throw.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    @Override
    public void acceptDefaults() {
        for (ConfigValue<?> value : values) value.loaded = true;
    }

    public boolean isLoaded() {
        return values.stream().allMatch(value -> value.loaded);
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment = "";

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return add(new ConfigValue<>(path, defaultValue, comment));
        }

        public ConfigValue<Integer> defineInRange(String path, int defaultValue, int min, int max) {
            if (defaultValue < min || defaultValue > max) throw new IllegalArgumentException(path + " default out of range");
            return add(new ConfigValue<>(path, defaultValue, comment));
        }

        public <T> ConfigValue<List<T>> defineList(String path, List<T> defaultValue, Predicate<Object> elementValidator) {
            for (Object element : defaultValue) {
                if (!elementValidator.test(element)) throw new IllegalArgumentException(path + " default holds an invalid element " + element);
            }
            return add(new ConfigValue<>(path, List.copyOf(defaultValue), comment));
        }

        private <T> ConfigValue<T> add(ConfigValue<T> value) {
            values.add(value);
            comment = "";
            return value;
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(List.copyOf(values));
        }
    }

    public static class ConfigValue<T> implements java.util.function.Supplier<T> {
        private final String path;
        private final T defaultValue;
        private final String comment;
        private boolean loaded;

        ConfigValue(String path, T defaultValue, String comment) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
        }

        public String getPath() {
            return path;
        }

        @Override
        public T get() {
            if (!loaded) throw new IllegalStateException("Cannot get config value before config is loaded: " + path);
            // This is always the default here, while NeoForge returns the value loaded from the
            // config file.
            return defaultValue;
        }
    }
}
