package kd.tmc.bei.business.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Source -> target links between a transaction detail and the bills it was matched to, kept in
 * one relation table (entity botp_relation). Target entity names are stored as the entity the
 * bill is kept in (pay bill variants as cas_paybill), so saving and deleting agree.
 */
public class CasBotpHelper {

    /**
     * Relation rows of every link kind go in this one entity; the pair is told apart by
     * sourceentity and targetentity.
     */
    private static final String ENTITY = "botp_relation";

    /** Saves the (source id, target id) links; links already stored or repeated are skipped. */
    public static void batchSaveRelation(DBRoute route, String sourceEntity, String targetEntity,
                                         List<Pair<Long, Long>> srcTarIds) {
        String source = sourceEntity;
        // Stores the normalized target entity. deleteRation normalizes target entities the same
        // way, so both look up the same name.
        String target = AutoMatchServiceHelper.getRecedBillType(targetEntity);
        Set<Long> sourceIds = new HashSet<>();
        for (Pair<Long, Long> pair : srcTarIds) {
            sourceIds.add(pair.getLeft());
        }
        // Keys are "sourceId:targetId". It is seeded with the links already stored, so add() below
        // rejects both stored links and pairs repeated within srcTarIds.
        Set<String> known = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "sourceid,targetid",
                new QFilter("sourceentity", "=", source).and("targetentity", "=", target)
                        .and("sourceid", "in", sourceIds).toArray())) {
            known.add(row.getLong("sourceid") + ":" + row.getLong("targetid"));
        }
        List<DynamicObject> links = new ArrayList<>();
        for (Pair<Long, Long> pair : srcTarIds) {
            // add() returns false when the key is already present. That link is then neither
            // stored again nor saved twice.
            if (!known.add(pair.getLeft() + ":" + pair.getRight())) {
                continue;
            }
            DynamicObject link = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            link.set("sourceentity", source);
            link.set("sourceid", pair.getLeft());
            link.set("targetentity", target);
            link.set("targetid", pair.getRight());
            links.add(link);
        }
        // No save call when every pair was already known.
        if (!links.isEmpty()) {
            SaveServiceHelper.save(links.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Deletes the links of one record to records of the given entities: with isTargetId false the
     * id is a source id and the entities are target entities, with true the other way round.
     */
    public static int deleteRation(DBRoute route, Long id, boolean isTargetId, String[] entities) {
        // Only the column names are spliced in, and they come from fixed strings. The id and the
        // entity names are bound as parameters.
        StringBuilder sql = new StringBuilder("delete from t_botp_relation where ")
                .append(isTargetId ? "ftargetid" : "fsourceid").append("=? and ")
                .append(isTargetId ? "fsourceentity" : "ftargetentity").append(" in (");
        // params[0] is the id, followed by one slot per entity in the order of the placeholders.
        Object[] params = new Object[entities.length + 1];
        params[0] = id;
        for (int i = 0; i < entities.length; i++) {
            sql.append(i == 0 ? "?" : ",?");
            // Target entities are normalized as in batchSaveRelation. Source entities are compared
            // as given.
            params[i + 1] = isTargetId ? entities[i] : AutoMatchServiceHelper.getRecedBillType(entities[i]);
        }
        return DB.execute(route, sql.append(')').toString(), params);
    }
}
