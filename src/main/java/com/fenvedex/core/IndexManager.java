package com.fenvedex.core;

/**
 * Manages index queries and the background activation of new indexes.
 */
public final class IndexManager extends AbstractDbComponent implements Runnable {

    /**
     * Selects which index members a built query covers, as decided in matchesMode.
     */
    public enum Mode {
        ALL,                    // index all
        ACTIVE,                 // index only activated indexes
        INACTIVE;               // index only non activated indexes
    }

    // Main references
    private DatabaseContext database;
    private final TypeRegistry types;

    // Storage related
    private StorageWriter writer;
    private boolean dirty;

    // Queries
    private final IntHashMap indexCache = new IntHashMap(11, 0.5f);  // type ids passed to markUnindexed
    /**
     * Keyed by the key index in the high 32 bits plus the type id, as computed in lookupQuery.
     */
    private final LongHashMap activeQueries = new LongHashMap(29, 0.5f);  // without not-activated leaves
    /**
     * Null unless an activation has been started.
     */
    private LongHashMap inactiveQueries; // not-activated leaves (only while activation)

    // Activation
    private EntityType activationType;  // when activation is enabled
    private KeyCursor activationCursor; // to scan all instances
    private SortKey lastKey;            // last fetched instance key
    private boolean batchActive;
    /**
     * Each value is either this manager, meaning the type takes part in activation but nothing has
     * been written yet, or the last SortKey written for that type.
     */
    private IntHashMap activatedKeys;   // points to last written instance key
    private LongHashMap indexWriters;   // index writer per type id
    private int batchSize;
    private int loadPercent;
    private Thread activationThread;
    private boolean stopRequested;

    // Logging
    private Logger2 logger;

    /**
     * Creates the index manager.
     *
     * @param database the database
     */
    public IndexManager(DatabaseContext database) {
        this.database = database;
        this.types = database.getTypes();
        this.writer = new StorageWriter(types.getStorageOptions(), true, "IndexManager _");
        this.logger = database.getConfig().getLogs().getLogger("index");
        startActivation();
    }

    /**
     * Stops a running activation, clears the cached queries, renews the writer
     * and restarts activation if needed.
     */
    public void reset() {
        // Only an activation thread needs stopping. The flag is checked between batches, so the
        // join waits for at most the current batch and its sleep.
        if (activationThread != null) {
            stopRequested = true;
            try {
                activationThread.join();
            } catch (InterruptedException e) {
                // ignore
            }
            activationType = null;
            activationCursor = null;
            lastKey = null;
            activatedKeys = null;
            activationThread = null;
            stopRequested = false;
            inactiveQueries = null;
            indexWriters = null;
        }
        // Cached queries depend on which types are in activation, so they are dropped before
        // activation may restart.
        activeQueries.clear();
        indexCache.clear();
        flush();
        startActivation();
    }

    /**
     * Closes current writer and reopens a new one.
     */
    public void flush() {
        writer.close();
        renewWriter();
        dirty = false;
    }

    // Creates new writer.
    private void renewWriter() {
        writer = new StorageWriter(types.getStorageOptions(), true, "IndexManager_");
    }

    // --- Indexing functionality ---------------------------------------------

    /**
     * Records the given type id in the index cache.
     */
    public void markUnindexed(int typeId) {
        // Only the presence of the key matters; isIndexed tests for non-null and never reads the
        // value.
        indexCache.put(typeId, Boolean.FALSE);
    }

    /**
     * Checks if the record is indexable and its type id is in the index cache.
     */
    public boolean isIndexed(ObjectRecord record) {
        return record.isIndexable() && indexCache.get(record.getTypeId()) != null;
    }

    /**
     * Returns the writer of the index manager.
     */
    public StorageWriter getWriter() {
        return writer;
    }

    /**
     * Marks deletions in order to clear current writer upon collection.
     */
    public void markDirty() {
        this.dirty = true;
    }

    /**
     * Collects recorded changes and clears their values if dirty is set.
     *
     * @return the set of changes
     */
    public ChangeSet collectChanges() {
        ChangeSet changes = writer.collect();
        // After markDirty, the collected items are still returned, but with their values cleared.
        if (dirty) {
            for (ChangeItem item : changes.getItems()) {
                item.clearValue();
            }
        }
        return changes;
    }

    // --- Activation functionality ----------------------------------------------

    // Starts index asynchronous activation.
    private void startActivation() {
        if (! database.getConfig().indexActivation) {
            return;
        }
        // One activation covers a whole hierarchy, starting from its top entity type; other
        // pending types wait for a later start.
        activationType = findActivationType();
        if (activationType == null) {
            return;
        }
        activationCursor = activationType.openCursor(true);
        activatedKeys = new IntHashMap(29, 0.5f);
        // Every subtype starts with the manager as a placeholder, so isActivated is already true
        // for it before any key is written.
        for (int id : activationType.getSubtypeIds(true)) {
            activatedKeys.put(id, this);
        }
        inactiveQueries = new LongHashMap(29, 0.5f);
        indexWriters = new LongHashMap(29, 0.5f);
        batchSize = 1000;
        // The load is clamped to 10..70 percent. It is used below to size the sleep after each
        // batch.
        loadPercent = Math.min(70, Math.max(10, database.getConfig().activationLoad));
        activationThread = new Thread(this, "ODB IndexActivation");
        // A daemon thread, so a running activation does not keep the JVM alive.
        activationThread.setDaemon(true);
        activationThread.start();
    }

    // Finds a type with non activated index.
    private EntityType findActivationType() {
        for (EntityType subject : types.getTypesOfCategory(3)) {
            for (IndexDefinition index : subject.getIndexSet().getIndexes()) {
                if (index.isIndexEnabled() && !index.isActivated()) {
                    // Climbs while the supertype is still an entity, so the returned type roots
                    // the hierarchy that gets scanned.
                    while (subject.getSuperType().isEntity()) {
                        subject = (EntityType) subject.getSuperType();
                    }
                    return subject;  // returns the top entity supertype
                }
            }
        }
        return null;
    }

    // Checks if the type is part of the current activation.
    private boolean isActivated(int typeId) {
        return activatedKeys != null && activatedKeys.get(typeId) != null;
    }

    // Activation engine.
    public void run() {
        String message = "Index activation %s for class " + activationType.getName() + " and its subclasses";
        logger.log(String.format(message, "started"));
        for (int subtypeId : activationType.getSubtypeIds(true)) {
            EntityType subtype = (EntityType) types.getType(subtypeId);
            for (IndexDefinition index : subtype.getIndexSet().getIndexes()) {
                if (index.isIndexEnabled() && !index.isActivated()) {
                    // Old contents of each index not yet activated are cleared before the scan
                    // writes it again.
                    database.clearIndex(index.getId());
                    logger.log("Index " + index + " was cleared");
                }
            }
        }
        // Batches repeat until onFetch sets lastKey to KeyMarker.END. A stop request ends the loop
        // without updating schemas, so those indexes stay non-activated.
        do {
            activationBatch();
            if (stopRequested) {
                return;
            }
        } while (lastKey != KeyMarker.END);
        updateSchemas();
        logger.log(String.format(message, "completed"));
    }

    /**
     * Processes a single activation batch and then sleeps to limit the load.
     */
    private void activationBatch() {
        long startTime = System.currentTimeMillis();
        // Fetching and committing run under the database lock; the sleep below runs outside it.
        synchronized (database.getLock()) {
            database.fetchBatch(activationCursor, lastKey, false, batchSize, this);  // to update lastKey
            if (lastKey != KeyMarker.END) {
                batchActive = true;
                // With batchActive set, onFetch skips keys at or below the last key already
                // written for the same type.
                database.fetchNext(activationCursor, lastKey, this);
                batchActive = false;
            }
            ChangeSet changes = collectChanges();

            // Swaps in a fresh writer and commits the collected changes.
            StorageWriter oldWriter = writer;
            // Changes have already been collected from the old writer; later puts go to the new
            // one. The old writer is closed even when the commit throws.
            renewWriter();
            dirty = false;
            try {
                database.commitUpdates(null, changes, -1L);
            } finally {
                oldWriter.close();
            }
        }
        long workTime = System.currentTimeMillis() - startTime;
        // The sleep keeps the work share near loadPercent. For example, 100 ms of work at 25
        // percent gives 100 * (4 - 1) = 300 ms of sleep.
        long sleepTime = (long) (workTime * (100.0 / loadPercent - 1.0));
        System.out.println("* Batch ended at " + lastKey);
        // The detailed batch line is logged only at level 200 or lower.
        if (logger.getLevel() <= 200) {
            String message = "Index activation batch completed: Size: %d, Time: %d, Sleep: %d, Last PK: %s";
            logger.log(String.format(message, batchSize, workTime, sleepTime, lastKey));
        }

        // Adjusts the batch size to the measured time.
        if (workTime < 200) {
            // Under 200 ms the size doubles, with no upper bound. Over 500 ms it halves, but never
            // below 10, since halving needs at least 20. Between the two it stays.
            batchSize *= 2;
        } else if (workTime > 500 && batchSize >= 20) {
            batchSize /= 2;
        }

        // Inserts sleep.
        try {
            Thread.sleep(sleepTime);
        } catch (InterruptedException e) {
            // ignore
        }
    }

    /**
     * Receives an instance fetched during index activation and passes it to the index writer of its type.
     */
    @Override
    public void onFetch(int typeId, SortKey key, FetchContext context) {
        if (typeId == Integer.MIN_VALUE) {
            // A type id of Integer.MIN_VALUE marks the end of the scan; the run loop stops on
            // KeyMarker.END.
            key = KeyMarker.END;
        } else {
            Object writtenKey = activatedKeys.get(typeId);
            // Keys at or below the last written key of this type are dropped during the fetchNext
            // step only.
            if (batchActive && (writtenKey instanceof SortKey) && (key.compareTo(writtenKey) <= 0)) {
                return;  // already written or currently being written in this batch
            }
            getOrCreateWriter(typeId).put(key, context);
        }
        lastKey = key;
        activatedKeys.put(typeId, key);
    }

    // Writes schema updates for the types whose indexes were activated.
    private void updateSchemas() {
        UpdateCollector typeUpdateCollector = new UpdateCollector(types.getStorageOptions(), true, "IndexManager_");
        // All schema update records of this activation share one update id.
        final int versionUpdateId = database.nextUpdateId();
        final SchemaWriter schemaWriter = new SchemaWriter(256);
        int[] subtypeIds = activationType.getSubtypeIds(true);  // all subtypes
        for (int id : subtypeIds) {
            boolean changed = false;
            EntityType subject = (EntityType) types.getType(id);
            for (IndexDefinition index : subject.getIndexSet().getIndexes()) {
                if (index.isIndexEnabled() && !index.isActivated()) {
                    index.setNeedsUpdate(true);
                    changed = true;
                }
            }
            if (changed) {

                // Generates schema update record.
                schemaWriter.writeStart(0);
                // The same schema writer is reused for each changed type, and each record starts
                // with writeStart(0).
                schemaWriter.writeByte(subject.getCategory());
                subject.writeSchema(schemaWriter);
                UpdateRecord typeUpdateRecord = new UpdateRecord(3, new TypeId(subject.getId()), 0L, schemaWriter.toBytes());
                typeUpdateCollector.add(typeUpdateRecord, versionUpdateId, true);
            }
        }
        // The type updates are stored on a separate thread under the database lock. updateSchemas
        // returns without waiting for it.
        new Thread() {
            @Override
            public void run() {
                synchronized (database.getLock()) {
                    TypeDescriptor descriptor = database.getTypeDescriptor(0);
                    database.storeTypeUpdates(typeUpdateCollector.getUpdates(), true, null, null, null, descriptor.getVersion(), false);
                }
            }
        }.start();
    }

    // Lazily creates the index writer of a type.
    private IndexWriter getOrCreateWriter(int typeId) {
        // One index writer per type id, created on the first instance fetched for that type.
        IndexWriter updater = (IndexWriter) indexWriters.get(typeId);
        if (updater == null) {
            EntityType type = (EntityType) types.getType(typeId);
            updater = new IndexWriter(this, type);
            indexWriters.put(typeId, updater);
        }
        return updater;
    }

    // --- Query API ---------------------------------------------------------

    /**
     * Creates an index iterator over the given type, starting at the last activated key.
     *
     * @param typeId a type id
     * @return an index iterator over the given type, or null when its index root is a leaf
     */
    public IndexIterator createScanner(int typeId) {
        EntityType type = (EntityType) types.getType(typeId);
        // Callers must handle null for a type whose index root is a leaf.
        if (type.getIndexRoot().isLeaf()) {
            return null;
        }
        return new IndexIterator(this, type, lastKey);
    }

    /**
     * Retrieves a cached or newly created active query designed for the given type.
     *
     * @param typeId the type id
     * @param keyIndex the key index
     * @return an index query designed for the given type
     */
    public IndexQuery getActiveQuery(int typeId, int keyIndex) {
        // While a type is in activation, its queries cover all members; otherwise they cover only
        // activated ones.
        Mode mode = isActivated(typeId) ? Mode.ALL : Mode.ACTIVE;
        return lookupQuery(typeId, keyIndex, activeQueries, mode);
    }

    /**
     * Retrieves a cached or newly created inactive query designed for the given type.
     *
     * @param typeId the type id
     * @param keyIndex the key index
     * @return an index query designed for the given type
     */
    public IndexQuery getInactiveQuery(int typeId, int keyIndex) {
        return lookupQuery(typeId, keyIndex, inactiveQueries, Mode.INACTIVE);
    }

    // Retrieves a cached query or builds a new one.
    private IndexQuery lookupQuery(int typeId, int keyIndex, LongHashMap queries, Mode mode) {
        // For example, keyIndex 2 and typeId 7 give 0x0000000200000007.
        long key = (((long) keyIndex) << 32) + typeId;
        IndexQuery indexQuery = (IndexQuery) queries.get(key);
        if (indexQuery == null) {
            EntityType type = (EntityType) types.getType(typeId);
            StringHashMap indexMap = type.getIndexRoot().getContentMap();
            // LimitedIndexQuery.EMPTY is not cached, so the content map is checked again on the
            // next call.
            if (indexMap == null) {
                indexQuery = LimitedIndexQuery.EMPTY;
            } else {
                indexQuery = buildQuery(type.getKeyPaths(keyIndex), indexMap, mode);
                queries.put(key, indexQuery);
            }
        }
        return indexQuery;
    }

    /**
     * Builds an index query for the given key paths.
     *
     * @param keyPaths the key paths
     * @param indexMap the tree of index nodes
     * @param mode the indexing mode
     * @return a query object
     */
    public IndexQuery buildQuery(String[] keyPaths, StringHashMap indexMap, Mode mode) {
        IndexQuery prevQuery = null;
        int offset = keyPaths.length;
        // Paths are walked from last to first, and each query found is chained in front of the
        // previous one. Example: with paths [a, b, c] where only a and c yield queries, c comes
        // first; at a the gap is 2 - 0 - 1 = 1, so a's next is LimitedIndexQuery(1, c). If only c
        // yields a query, the chain is LimitedIndexQuery(2, c).
        for (int i = keyPaths.length; i-- > 0;) {
            IndexNode node = (IndexNode) indexMap.get(keyPaths[i]);
            if (node != null) {
                IndexQuery keyQuery = buildNodeQuery(node, mode);
                if (keyQuery != null) {
                    // The gap counts the key paths between this one and the previously chained one
                    // that produced no query.
                    if (prevQuery != null && (offset - i - 1) > 0) {
                        prevQuery = new LimitedIndexQuery(offset - i - 1, prevQuery);
                    }
                    keyQuery.setNext(prevQuery);
                    prevQuery = keyQuery;
                    offset = i;
                }
            }
        }
        // Leading key paths before the first query are covered by one more limit.
        if (prevQuery != null && offset > 0) {
            prevQuery = new LimitedIndexQuery(offset, prevQuery);
        }
        return wrapWithExclusions(keyPaths, indexMap, mode, new PrimaryIndexQuery(prevQuery));
    }

    // Adds the filters of the index nodes that are not on the key paths.
    private IndexQuery wrapWithExclusions(String[] keyPaths, StringHashMap indexMap, Mode mode, IndexQuery query) {

        // Creates a hash set of key paths for quick check.
        StringHashSet pathsSet = new StringHashSet((keyPaths.length << 1) + 1, 0.5f);
        for (String name : keyPaths) {
            pathsSet.add(name);
        }

        // Adds referenced indexes paths.
        StringHashMap.Entry[] entries = new StringHashMap.Entry[indexMap.size()];
        indexMap.getEntries(entries);
        for (StringHashMap.Entry entry : entries) {
            // Every index node outside the key paths that yields a filter adds one
            // ExcludingIndexQuery layer around the query.
            if (! pathsSet.contains((String) entry.key)) {
                IndexFilter filter = buildNodeQuery((IndexNode) entry.value, mode);
                if (filter != null) {
                    query = new ExcludingIndexQuery(query, filter);
                }
            }
        }
        return query;
    }

    /**
     * Builds an index filter per node of the index path graph.
     *
     * @param node the first node
     * @param mode index type filter (for activation or not)
     * @return the built query
     */
    public IndexFilter buildNodeQuery(IndexNode node, Mode mode) {

        // Inspects kind of index filters.
        IndexFilter filter = FilterFactory.createFilter(this, types, node, mode);

        // If this node is not a leaf, adds a filter for its content.
        if (node.getContentMap() != null) {
            // A node with content gets an EntityFilter, combined with any filter from
            // FilterFactory.
            EntityFilter contentFilter = new EntityFilter(this, types, node, mode);
            filter = (filter != null) ? new CompositeFilter(filter, contentFilter) : contentFilter;
        }

        // Address each single field index requirement per this node.
        for (IndexEntry entry : node.getIndexes()) {
            // Only index entries whose member fits the mode add a value filter.
            if (matchesMode(entry.getMember(), mode)) {
                ValueFilter valueFilter = new ValueFilter(types, entry);
                filter = (filter != null) ? new CompositeFilter(filter, valueFilter) : valueFilter;
            }
        }
        return filter;
    }

    // Checks if member matches indexing mode.
    private boolean matchesMode(IndexableMember member, Mode mode) {
        // ALL, and any other mode, matches every member.
        switch (mode) {
            case ACTIVE:
                return member.isActivated();
            case INACTIVE:
                return ! member.isActivated();
        }
        return true;
    }
}
