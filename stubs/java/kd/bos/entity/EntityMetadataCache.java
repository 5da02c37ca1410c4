// Stand-in for the host platform's metadata cache: entity types come from schema.txt.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.Schema;

public class EntityMetadataCache {
    /** The entity's type; throws when schema.txt has no such entity. */
    public static DynamicObjectType getDataEntityType(String entityName) {
        return Schema.get(entityName);
    }
}
