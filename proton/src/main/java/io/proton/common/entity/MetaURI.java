package io.proton.common.entity;

public class MetaURI {

    private MetaURI() {
    }

    /**
     * The key of a namespace, scheme://name.
     */
    public static String nsKey(String scheme, String name) {
        return scheme + "://" + name;
    }
}
