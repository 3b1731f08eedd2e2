/*
 * An immutable page of listing results, built only through of, which stores the given list and
 * marker as they are without copying or checking.
 */
package io.proton.core.meta.client;

import io.proton.core.entity.FileStatus;

import java.util.List;

/**
 * One page of a listing; nextMarker resumes the listing when hasMore is set.
 */
public class ListResponse {

    private final List<FileStatus> results;
    private final boolean hasMore;
    /**
     * The marker a caller passes to resume listing from where this page stopped; only meaningful
     * when hasMore is true.
     */
    private final String nextMarker;

    private ListResponse(List<FileStatus> results, boolean hasMore, String nextMarker) {
        this.results = results;
        this.hasMore = hasMore;
        this.nextMarker = nextMarker;
    }

    public static ListResponse of(List<FileStatus> results, boolean hasMore, String nextMarker) {
        return new ListResponse(results, hasMore, nextMarker);
    }

    public List<FileStatus> results() {
        return results;
    }

    public boolean hasMore() {
        return hasMore;
    }

    public String nextMarker() {
        return nextMarker;
    }
}
