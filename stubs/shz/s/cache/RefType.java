// Stand-in for the shz library's RefType, which no registry serves: how ObjectPool holds idle objects.
package shz.s.cache;

public enum RefType {
    // held through a SoftReference, so the garbage collector may clear it under memory pressure
    SOFT
}
