/*
 * Static holders for a reference to Kotlin's Metadata class and a shared lock object.
 */
package app.util.refs;

import kotlin.Metadata;

public final class ClassRefs {
    public static final Class<Metadata> metadataClass = Metadata.class;

    public static final Object lock = new Object();
}
