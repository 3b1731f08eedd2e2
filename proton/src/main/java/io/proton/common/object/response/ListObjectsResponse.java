/*
 * Pairs one listing result's object entries with its common prefixes, which are keys that group
 * deeper objects. Both lists are stored in final fields and returned exactly as passed, with no
 * copy, so callers share them.
 */
package io.proton.common.object.response;

import io.proton.common.object.ObjectInfo;

import java.util.List;

public class ListObjectsResponse {
    // Keys that are object.
    private final List<ObjectInfo> objects;
    // Keys that are common prefix
    private final List<String> commonPrefixes;

    public ListObjectsResponse(List<ObjectInfo> objects, List<String> commonPrefixes) {
        this.objects = objects;
        this.commonPrefixes = commonPrefixes;
    }

    public List<ObjectInfo> objects() {
        return objects;
    }

    public List<String> commonPrefixes() {
        return commonPrefixes;
    }
}
