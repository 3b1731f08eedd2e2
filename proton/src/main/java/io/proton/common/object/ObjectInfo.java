package io.proton.common.object;

/**
 * An object found by a listing.
 */
public class ObjectInfo {
}
