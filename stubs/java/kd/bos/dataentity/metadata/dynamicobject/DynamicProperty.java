// Stand-in for the host platform's entity property metadata: a field, base-data reference or entry collection.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicProperty {
    /** Kinds: id, pk, text, flag, bool, long, int, decimal, date, ref, entry (see schema.txt). */
    private final String name;
    private final String kind;
    private final String column;
    private final String refEntity;
    private final DynamicObjectType itemType;

    public DynamicProperty(String name, String kind, String column, String refEntity, DynamicObjectType itemType) {
        this.name = name;
        this.kind = kind;
        this.column = column;
        this.refEntity = refEntity;
        this.itemType = itemType;
    }

    public String getName() {
        return name;
    }

    /** The schema type: id, pk, text, flag, bool, long, int, decimal, date, ref or entry. */
    public String getKind() {
        return kind;
    }

    /** The column name (null for entry collections). */
    public String getAlias() {
        return column;
    }

    /** For a reference: the referenced entity's name. */
    public String getRefEntity() {
        return refEntity;
    }

    /** For an entry collection: the type of its rows. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    /** True for a property held in a column of its own (not id, pk or entry). */
    public boolean isColumn() {
        return !"id".equals(kind) && !"pk".equals(kind) && !"entry".equals(kind);
    }
}
