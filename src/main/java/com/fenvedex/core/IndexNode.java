package com.fenvedex.core;

import com.fenvedex.spi.OType;

/**
 * A single index node representing a step in a nested field path.
 */
public final class IndexNode implements Explainable, Comparable {

    /**
     * Whether the paths of a composite index may differ in their prefixes.
     */
    static private boolean flexibleComposite =
            Boolean.getBoolean("objectdb.temp.flexible-composite-index");

    /**
     * The empty index node.
     */
    public static final IndexNode EMPTY = new IndexNode((String) null);

    // The name.
    private final String name;

    // Members or element members map by name.
    private StringHashMap contentNodes;

    // Key members map by name.
    private StringHashMap keyNodes;

    // Implicit #key
    private IndexNode keyNode;

    // Implicit #value
    private IndexNode valueNode;

    // The indexes that include this field as the last field.
    private IndexEntry[] indexes = IndexEntry.EMPTY;

    /**
     * Constructs the index node of a type.
     *
     * @param type the entity type
     */
    IndexNode(EntityType type) {
        this.name = type.getName();
        // A type node always holds one entry for the type itself, numbered Integer.MAX_VALUE.
        this.indexes = new IndexEntry[] { new IndexEntry(type, Integer.MAX_VALUE) };
        ClassMeta meta = type.getMeta();
        // Without meta or mapping, the node keeps only that entry and has no children.
        if (meta == null || meta.getMapping() == null) {
            return;
        }

        // Adds each member separately so non indexed members will be subject to early detection.
        EntityMember[] members = meta.getMapping().getMembers();
        for (int i = members.length; i-- > 0;) {
            String name = members[i].getName();
            // Members are added with onlyContent set, so at this level they go into keyNodes, and
            // no indexed mapping is required.
            addPath(type, type, type, i, name, new String[] { name }, 0, true);
        }

        // Adds each index/field combination.
        for (IndexDefinition index : type.getIndexDefinitions()) {
            String[] paths = index.getPaths();
            int length = paths.length;

            // Splits each paths into array.
            String[][] splittedPaths = new String[length][];
            for (int i = 0; i < length; i++) {
                splittedPaths[i] = StringUtil.splitPath(paths[i]);
            }

            // Verifies identical prefixes for multiple/composite index.
            if (! flexibleComposite) {
                // Unless the flag is set, all paths of one index must have equal length and equal
                // segments except the last. For example, a.b.x with a.b.y passes, while a.x with
                // b.y fails.
                for (int i = 1; i < length; i++) {
                    String[] previous = splittedPaths[i - 1];
                    String[] path = splittedPaths[i];
                    if (previous.length != path.length) {  // must be equal length
                        throw newPathError(type, paths[i - 1] + " / " + paths[i]);
                    }
                    for (int j = previous.length - 1; j-- > 0;) {
                        if (! previous[j].equals(path[j])) {
                            throw newPathError(type, paths[i - 1] + " / " + paths[i]);
                        }
                    }
                }
            }

            // Encodes and adds each member path.
            if (index.isIndexEnabled()) {
                // Paths of a disabled index are still validated above but are not added.
                for (int i = 0; i < length; i++) {
                    addPath(type, type, index, i, paths[i], splittedPaths[i], 0, false);
                }
            }
        }
    }

    // Creates a node with the given name.
    private IndexNode(String name) {
        this.name = name;
    }

    // Adds a new index.
    private void addPath(EntityType type, OType typeRef, IndexableMember index, int indexNo, String indexPath, String[] pathParts, int pos, boolean onlyContent) {

        // Index complete.
        if (pos == pathParts.length) {

            // Detect non allowed path at this time.
            if (index instanceof IndexDefinition) {
                // Categories 2, 5 and 8 are rejected at the end of an index definition path. Plain
                // members added from the constructor are not checked here.
                switch (typeRef.getCategory()) {
                    case 2:
                    case 5:
                    case 8:
                        throw newPathError(type, indexPath);
                }
            }

            // Create the final index and add it to index array.
            IndexEntry entry = new IndexEntry(index, indexNo);
            // The array is replaced rather than changed in place, since it may be the shared
            // IndexEntry.EMPTY.
            int length = indexes.length;
            IndexEntry[] newArray = new IndexEntry[length + 1];
            System.arraycopy(indexes, 0, newArray, 0, length);
            newArray[length] = entry;
            indexes = newArray;
            return;
        }

        // Resolves the type of the next path part.
        String part = pathParts[pos++];
        // pos now points past this part.
        OType egType;
        if (!"#key".equals(part) && !"#value".equals(part)) {
            if (typeRef.isObject()) {
                egType = typeRef;
            } else if (typeRef.isPersistable()) {
                EntityMember member = ((EntityType) typeRef).getMeta().getMember(part);
                // The member must exist. For index paths it must also be mapped as indexed; only
                // the member pass skips that check.
                if (member == null || !onlyContent && !member.getMappingDef().isIndexed()) {
                    throw newPathError(type, indexPath);
                }
                egType = member.getType();
            } else {
                throw newPathError(type, indexPath);
            }

            // Unwraps element type (when part #element exists or when collections/arrays).
            if (egType.isCollection() || egType.isArray()) {
                // An explicit #element after a collection or array is optional and is consumed
                // here.
                if (pos < pathParts.length && "#element".equals(pathParts[pos])) {
                    ++pos;
                }
                // A path of a multi-part index may not end at a collection or array.
                if (pos == pathParts.length && index.getIdLength() > 1) {
                    throw newPathError(type, indexPath); // multi elements of collection/array must have unique paths
                }
                egType = ((CollectionType) egType).getElementType();
            } else if (pos < pathParts.length && "#element".equals(pathParts[pos])) {
                ++pos;
                // #element on a non-collection is allowed only on an object type, and not as the
                // end of a multi-part index path.
                if (!egType.isObject() || (pos == pathParts.length && index.getIdLength() > 1)) {
                    throw newPathError(type, indexPath);
                }
            }
        } else if (typeRef.isObject()) {
            // #key and #value on an object type keep that type.
            egType = typeRef;
        } else if (typeRef.isMap()) {
            egType = "#key".equals(part) ? ((MapType) typeRef).getKeyType()
                    : ((MapType) typeRef).getValueType();
        } else {
            throw newPathError(type, indexPath);
        }

        // Adds child path segment.
        IndexNode node;
        if ("#key".equals(part)) {
            node = keyNode;
            if (node == null) {
                node = keyNode = new IndexNode("#key");
            }
        } else if ("#value".equals(part)) {
            node = valueNode;
            if (node == null) {
                node = valueNode = new IndexNode("#value");
            }
        } else if (onlyContent) {
            // Only the constructor's member pass lands here; every deeper level recurses with
            // onlyContent false.
            if (keyNodes == null) {
                keyNodes = new StringHashMap(11, 0.5f);
            }
            node = getOrCreateChild(keyNodes, part);
        } else {
            if (contentNodes == null) {
                contentNodes = new StringHashMap(11, 0.5f);
            }
            node = getOrCreateChild(contentNodes, part);
        }
        node.addPath(type, egType, index, indexNo, indexPath, pathParts, pos, false);
    }

    // Lazily creates and returns a child index node.
    private static IndexNode getOrCreateChild(StringHashMap map, String part) {
        IndexNode child = (IndexNode) map.get(part);
        if (child == null) {
            map.put(part, child = new IndexNode(part));
        }
        return child;
    }

    /**
     * Returns the node name.
     *
     * @return the node name
     */
    public String getName() {
        return name;
    }

    /**
     * Checks if this node is a leaf in the index graph.
     *
     * @return true for leaf
     */
    public boolean isLeaf() {
        // Only contentNodes count: a node with just key children or #key/#value nodes is still a
        // leaf.
        return contentNodes == null;
    }

    /**
     * Returns the map of member nodes per member name.
     *
     * @return the map of member nodes
     */
    public StringHashMap getContentMap() {
        return contentNodes;
    }

    /**
     * Looks up a child node in the key map by name.
     *
     * @param part the required part
     * @return the matching node or null when not found
     */
    public IndexNode findKeyChild(String part) {
        return keyNodes != null ? (IndexNode) keyNodes.get(part) : null;
    }

    /**
     * Looks up and returns the entity or value node for the given part.
     *
     * @param part the search part
     * @return the matching node or null when not found
     */
    public IndexNode findContentChild(String part) {
        return contentNodes != null ? (IndexNode) contentNodes.get(part) : null;
    }

    /**
     * Returns the key index node when this member is of a map type.
     *
     * @return key index node or null
     */
    public IndexNode getKeyNode() {
        return keyNode;
    }

    /**
     * Returns the value index node when this member is of a map type.
     *
     * @return value index node or null
     */
    public IndexNode getValueNode() {
        return valueNode;
    }

    /**
     * Returns the indexes that refer this member as the last index part.
     *
     * @return an array of indexes
     */
    public IndexEntry[] getIndexes() {
        return indexes;
    }

    // Creates an invalid index path error.
    private UserException newPathError(EntityType type, String path) {
        return Messages.INVALID_INDEX_PATH.create(path, type.getName());
    }

    /**
     * Prepares an explain node for diagnostics.
     *
     * @return an explain node
     */
    public ExplainNode describe() {
        ExplainNode root = new ExplainNode("Index-Node", getName());
        if (keyNodes != null) {
            IndexNode[] nodes = new IndexNode[keyNodes.size()];
            keyNodes.toArray(nodes);
            // Children are sorted by name so the explain output has a stable order.
            ArraySorter.sort(nodes);
            root.add("Key", nodes);
        }
        if (contentNodes != null) {
            IndexNode[] nodes = new IndexNode[contentNodes.size()];
            contentNodes.toArray(nodes);
            ArraySorter.sort(nodes);
            root.add("Content", nodes);
        }
        root.add("Indexes", indexes);
        return root;
    }

    /**
     * Compares the name of this index node and the name of another index node.
     *
     * @param o the object to be compared
     * @return a negative integer, zero, or a positive integer as this object is
     * less than, equal to, or greater than the specified object
     * @see java.lang.Comparable
     */
    public int compareTo(Object o) {
        // Both names must be non-null; EMPTY has a null name.
        return name.compareTo(((IndexNode) o).getName());
    }
}
