package io.proton.common.conf;

/**
 * A key whose name is a template with one %s, expanded per scheme or per bucket.
 */
public class DynConfKey<T> {
    private final ConfKey<T> template;

    DynConfKey(ConfKey<T> template) {
        this.template = template;
    }

    public ConfKey<T> format(String param) {
        // String.format fills the single %s, e.g. proton.%s.list.batch-size with "tos" gives
        // proton.tos.list.batch-size.
        return template.withKey(String.format(template.key(), param));
    }

    @Override
    public String toString() {
        return template.key();
    }
}
