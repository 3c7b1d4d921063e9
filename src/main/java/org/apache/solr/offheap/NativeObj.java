package org.apache.solr.offheap;

/**
 * An object backed by native memory whose lifetime is managed through
 * {@link NativeTracker}.
 */
public interface NativeObj {

    /**
     * @return The reference count of the native array behind this object.
     */
    NativeRef getNativeRef();
}
