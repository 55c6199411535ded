package com.fenvedex.core;

/**
 * A node in a chain of index queries.
 */
public abstract class IndexQuery {

    // Index manager.
    final IndexManager manager;

    // Type registry.
    final TypeRegistry types;

    // Next query in pipe.
    private IndexQuery next;

    IndexQuery(IndexManager manager, TypeRegistry types) {
        this.manager = manager;
        this.types = types;
    }

    /**
     * Sets the next query in the composite query pipe.
     *
     * @param next the next query in pipe
     */
    public final void setNext(IndexQuery next) {
        // A null next ends the chain. buildQuery links queries from the last key path backwards.
        this.next = next;
    }

    /**
     * Returns the next query in the composite query pipe.
     *
     * @return the next query in pipe
     */
    public final IndexQuery getNext() {
        return next;
    }

    /**
     * Visits the instance of the given updater.
     *
     * @param updater the updater
     */
    public abstract void visit(IndexUpdater updater);
}
