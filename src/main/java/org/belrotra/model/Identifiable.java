package org.belrotra.model;

import android.support.annotation.NonNull;

public interface Identifiable extends Comparable {

    /**
     * Orders by name only, so two identifiables with equal names compare as 0; throws if either
     * name is null.
     */
    default int compareIds(@NonNull Identifiable other) {
        return getName().compareTo(other.getName());
    }

    String getName();

    /**
     * Compares two identifiables by their names.
     *
     * @param identifiable the other identifiable.
     * @return the name comparison.
     */
    @Override
    default int compareTo(@NonNull Object identifiable) {
        // Throws ClassCastException when the argument is not an Identifiable.
        return compareIds((Identifiable) identifiable);
    }
}
