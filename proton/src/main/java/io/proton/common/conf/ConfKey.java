/*
 * Describes one typed setting: a property name, a default and a parser fixed by the factory
 * method. Conf looks the key up by key(), and when a value is set it turns the trimmed text into a
 * value with parse(). Keys are built through the fluent Builder.
 */
package io.proton.common.conf;

import java.util.function.Function;

/**
 * A configuration key: its property name, value type and default.
 */
public class ConfKey<T> {
    private final String key;
    private final T defaultValue;
    private final String doc;
    private final String version;
    private final Function<String, T> parser;

    /**
     * Package-private, so keys come only from a Builder or from withKey.
     */
    ConfKey(String key, T defaultValue, String doc, String version, Function<String, T> parser) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.doc = doc;
        this.version = version;
        this.parser = parser;
    }

    public static Builder<String> stringType() {
        return new Builder<>(v -> v);
    }

    public static Builder<Integer> intType() {
        return new Builder<>(Integer::valueOf);
    }

    public static Builder<Long> longType() {
        return new Builder<>(Long::valueOf);
    }

    public static Builder<Double> doubleType() {
        return new Builder<>(Double::valueOf);
    }

    /**
     * Boolean.valueOf reads anything other than true, ignoring case, as false; a value such as yes
     * reads false.
     */
    public static Builder<Boolean> booleanType() {
        return new Builder<>(Boolean::valueOf);
    }

    public String key() {
        return key;
    }

    public T defaultValue() {
        return defaultValue;
    }

    /**
     * The numeric parsers throw NumberFormatException on malformed text, for example intType on
     * 8k, so a bad value fails when it is read, not when the key is built.
     */
    T parse(String value) {
        return parser.apply(value);
    }

    /**
     * Copies every field except the name, so each key that DynConfKey.format expands keeps the
     * template's default and parser.
     */
    ConfKey<T> withKey(String newKey) {
        return new ConfKey<>(newKey, defaultValue, doc, version, parser);
    }

    @Override
    public String toString() {
        return key;
    }

    public static class Builder<T> {
        private final Function<String, T> parser;
        private String key;
        private T defaultValue;
        private String doc;
        private String version;

        Builder(Function<String, T> parser) {
            this.parser = parser;
        }

        public Builder<T> key(String key) {
            this.key = key;
            return this;
        }

        public Builder<T> defaultValue(T defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public Builder<T> doc(String doc) {
            this.doc = doc;
            return this;
        }

        public Builder<T> version(String version) {
            this.version = version;
            return this;
        }

        /**
         * A builder on which defaultValue was never called gives a null default, and Conf.get
         * returns that null for an unset key.
         */
        public ConfKey<T> build() {
            return new ConfKey<>(key, defaultValue, doc, version, parser);
        }

        /**
         * Builds a template key whose name holds one %s, filled by DynConfKey.format.
         */
        public DynConfKey<T> buildDyn() {
            return new DynConfKey<>(build());
        }
    }
}
