package com.fenvedex.core;

import com.fenvedex.spi.OMember;
import com.fenvedex.spi.OType;

import java.util.List;

/**
 * A query that loads the values of an inverse (mapped by) member.
 */
public final class InvMemberQuery {

    // The member.
    private final EntityMember member;

    // The size indicator.
    private boolean multi;

    // Query descriptor.
    private final QueryDescriptor query;

    // Result type.
    private final int resultType;

    /**
     * Constructs the mapped by query.
     *
     * @param member the mapped member
     * @param multi indicates for 1:M relationship
     */
    InvMemberQuery(EntityMember member, boolean multi) {
        this.member = member;
        this.multi = multi;

        // Build query string.
        MappingDef mapping = member.getMappingDef();
        OType egType = member.getType();
        EntityType type = (EntityType) member.getOwner();
        String entityName = type.getEntityName();
        String mappedBy = mapping.getMappedBy();
        ClassMeta meta = type.getMeta();
        // Fails early when the owner type has no meta, naming the mapping's owner type and field.
        if (meta == null) {
            throw Messages.NON_ENTITY_TYPE.create(
                    mapping.getOwnerType().getName(), mapping.getFieldName())
                    .withDetail(" - non entity type");
        }
        OMember invMember = meta.getMember(mappedBy);
        if (invMember == null) {
            throw Messages.MAPPED_BY_NOT_FOUND.create(mappedBy, entityName).
                    withDetail(" (mapped by " + mapping.getOwnerType().getName() + "." + mapping.getFieldName() + ")");
        }

        StringBuilder buf = new StringBuilder(128);
        // Example of the single case with an entity inverse: SELECT $$owner FROM E $$owner WHERE
        // $$owner.m = ?1. In the multi case $$inv is also selected, joined, and tested with "in".
        buf.append("SELECT $$owner");
        if (multi) {
            buf.append(", $$inv");
        }
        if (mapping.getInverseFetch() != null) {
            buf.append(", $$owner.").append(mapping.getInverseFetch());
        }
        buf.append(" FROM ").append(entityName).append(" $$owner");

        // a single entity reference is compared directly, anything else is joined
        if (!multi && invMember.getType().isEntity()) {
            buf.append(" WHERE $$owner.").append(mappedBy).append(" = ?1");
        } else {
            buf.append(" JOIN $$owner.").append(mappedBy);
            buf.append(" $$inv");
            buf.append(" WHERE $$inv ").append(multi ? "in" : "=").append(" ?1");
        }
        if (mapping.getOrderBy() != null) {
            // Each comma-separated ordering item gets the $$owner. prefix, so "a,b DESC" becomes
            // "$$owner.a,$$owner.b DESC".
            buf.append(" ORDER BY $$owner.").append(mapping.getOrderBy().replace(",", ",$$owner."));
        }
        this.query = new QueryDescriptor(buf.toString());
        this.query.multiResult = multi;
        // The executor receives the result type as a code: 3 for a List, 4 for another collection,
        // 5 for a map, 2 for a single object.
        if (egType.isCollection()) {
            resultType = List.class.isAssignableFrom(egType.getSysType())
                    ? 3 : 4;  // list : other collection
        } else if (egType.isMap()) {
            resultType = 5;  // map
        } else {
            resultType = 2;  // single object
        }
    }

    /**
     * Executes an inverse mapping query on the specified owner instance.
     *
     * @param qe the query engine
     * @param owner the owner object
     * @return a list of zero, single or multi value
     */
    public Object execute(QueryExecutor qe, Object owner) {
        return qe.execute(query, owner, resultType);
    }

    /**
     * Returns a short description.
     *
     * @return a short description
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(64);
        buf.append(multi ? "[Multi]" : "[Single]").append(" ");
        buf.append(query);
        return buf.toString();
    }
}
