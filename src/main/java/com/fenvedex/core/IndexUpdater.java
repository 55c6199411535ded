package com.fenvedex.core;

/**
 * Helper used by index queries to visit an instance and write its index values.
 */
public abstract class IndexUpdater {

    // Index manager.
    final IndexManager manager;

    // Type to update.
    final EntityType type;

    // Type id to update.
    final int typeId;

    // The revision passed to store updates.
    int revision;

    // The ref of the instance being updated.
    RecordRef ref;

    // The reader of the instance being updated.
    FetchContext context;

    // Multi component pending counters.
    private int[] pendingCounts;

    // Multi component values trackers.
    private ValueBuffer[] pendingValues;

    /**
     * Creates the index updater.
     *
     * @param manager the index manager
     * @param type the type to update
     */
    IndexUpdater(IndexManager manager, EntityType type) {
        this.manager = manager;
        this.type = type;
        this.typeId = type.getId();
    }

    /**
     * Processes the current instance.
     */
    final void process() {
        // The context is rewound, so reading the type id always starts at offset 0.
        context.seek(0);
        IndexQuery query = selectQuery(context.currentTypeId());
        // A type with no query writes nothing.
        if (query != null) {
            query.visit(this);
        }
    }

    // Selects the query for the given type id.
    abstract IndexQuery selectQuery(int kindId);

    /**
     * Marks the index manager as dirty.
     */
    public final void markDirty() {
        manager.markDirty();
    }

    /**
     * Passes the id of the specified index to the index manager's markUnindexed.
     *
     * @param indexNo the index number
     */
    public final void unindex(int indexNo) {
        // Records the id of the index definition at indexNo.
        manager.markUnindexed(type.getIndexDefinitions()[indexNo].getId());
    }

    /**
     * Returns the reader of the instance being visited.
     *
     * @return the fetch context
     */
    public final FetchContext getContext() {
        return context;
    }

    /**
     * Writes an index value, collecting the components of multi value indexes first.
     *
     * @param indexNo the index position
     * @param valueNo the current value index in a multi index
     * @param value the index key value
     */
    public final void putValue(int indexNo, int valueNo, SortKey value) {
        IndexDefinition[] indexes = type.getIndexDefinitions();
        IndexDefinition index = indexes[indexNo];
        if (!accepts(index)) {
            return;
        }
        // A negative valueNo marks a single value, which is written at once.
        if (valueNo >= 0) {  // a multi index
            if (pendingCounts == null) {
                pendingCounts = new int[indexes.length];
                pendingValues = new ValueBuffer[indexes.length];
            }
            ValueBuffer buffer = pendingValues[indexNo];
            if (buffer == null) {
                // The counter starts at the index's id length and counts down once per component.
                // For example, with length 2 the first put only buffers its value, and the second
                // writes the whole buffer. valueNo must be below that length; a repeated valueNo
                // overwrites its slot and still counts down.
                int idLength = index.getIdLength();
                buffer = new ValueBuffer(new SortKey[idLength]);
                pendingCounts[indexNo] = idLength;
                pendingValues[indexNo] = buffer;
            }
            buffer.getValues()[valueNo] = value;
            if (--pendingCounts[indexNo] > 0) {
                return;  // wait to write all composite/multi when last is received
            }
            value = pendingValues[indexNo];
            // The slot is cleared, so the next instance starts a new buffer with a fresh counter.
            pendingValues[indexNo] = null;
        }

        // Writes the value to the index manager's writer.
        StorageWriter storage = manager.getWriter();
        // Puts to the shared writer are serialized on the writer object.
        synchronized (storage) {
            storage.put(index.getId(), new StoreUpdate(revision, value, ref));
        }
    }

    /**
     * Checks if the specified index is accepted by the index updater.
     *
     * @param indexable the index source
     * @return true to accept
     */
    abstract boolean accepts(IndexDefinition indexable);
}
