/*
 * Reads the per-bill-type mapping from bei_detailextfield, then copies values from a transaction
 * detail into a bank check row according to it. getDetailInfoFields is meant to be called once per
 * bill type, and its map is then passed to setDetailInfoEntry for each detail, so the
 * configuration is not queried again per row. Each copied value goes through convert, which
 * coerces it to the configured DataType before it is set on the row.
 */
package kd.tmc.bei.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;

import org.graalvm.collections.Pair;

/**
 * Extension fields of a bill's bank check row filled from the matched transaction detail. They
 * are configured per bill type in the entity bei_detailextfield (billtype, detailfield = field of
 * bei_transdetail, targetfield = field of the bank check row, datatype = a DataType name).
 */
public class DetailInfoExtFieldsHelper {

    private static final Log LOGGER = LogFactory.getLog(DetailInfoExtFieldsHelper.class);

    private static final String CONFIG_ENTITY = "bei_detailextfield";

    /** detail field -> (target field, type) configured for the bill type; empty when none. */
    public static Map<String, Pair<String, DataType>> getDetailInfoFields(String recedBillType) {
        // LinkedHashMap keeps the query order; if two config rows name the same detail field, the
        // later row replaces the earlier one.
        Map<String, Pair<String, DataType>> fields = new LinkedHashMap<>(4);
        // Matches config rows saved under the given bill type and under the type
        // AutoMatchServiceHelper.getRecedBillType returns for it, so either spelling finds the
        // same configuration.
        QFilter filter = new QFilter("billtype", "in", new Object[]{recedBillType, AutoMatchServiceHelper.getRecedBillType(recedBillType)});
        DynamicObjectCollection rows = QueryServiceHelper.query(CONFIG_ENTITY, "detailfield,targetfield,datatype",
                filter.toArray());
        for (DynamicObject row : rows) {
            String detailField = trim(row.getString("detailfield"));
            String targetField = trim(row.getString("targetfield"));
            // A row whose detail or target field is blank after trimming (null included) is
            // dropped, so every map key and target is non-empty.
            if (detailField.isEmpty() || targetField.isEmpty()) {
                continue;
            }
            // An unknown or blank datatype name becomes StringType through toDataType, so the
            // pair's type is never null.
            fields.put(detailField, Pair.create(targetField, toDataType(row.getString("datatype"))));
        }
        return fields;
    }

    /** Copies the configured detail values into the bank check row. */
    public static void setDetailInfoEntry(DynamicObject detail, DynamicObject bankCheckRow,
                                          Map<String, Pair<String, DataType>> fields) {
        for (Map.Entry<String, Pair<String, DataType>> field : fields.entrySet()) {
            String target = field.getValue().getLeft();
            // A missing target is logged and skipped so that the remaining fields are still copied
            // instead of the whole row failing.
            if (!bankCheckRow.containsProperty(target)) {
                LOGGER.warn("bank check row has no field {}, detail field {} not copied", target, field.getKey());
                continue;
            }
            bankCheckRow.set(target, convert(detail.get(field.getKey()), field.getValue().getRight()));
        }
    }

    /**
     * A null value or null type is returned unchanged; otherwise the value is coerced and the
     * result replaces the detail value.
     */
    private static Object convert(Object value, DataType type) {
        if (value == null || type == null) {
            return value;
        }
        switch (type) {
            case StringType:
                return String.valueOf(value);
            case LongType:
                // Numbers are truncated, so 12.9 gives 12; text is trimmed and parsed, so " 42 "
                // gives 42, and text that is not a number throws NumberFormatException.
                return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(String.valueOf(value).trim());
            case IntegerType:
                return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : Integer.valueOf(String.valueOf(value).trim());
            case BigDecimalType:
                return value instanceof BigDecimal ? value : new BigDecimal(String.valueOf(value).trim());
            case BooleanType:
                // Only "1" or "true" in any letter case gives true; "0", "yes" or "Y" give false.
                return value instanceof Boolean ? value : Boolean.valueOf("1".equals(String.valueOf(value)) || "true".equalsIgnoreCase(String.valueOf(value)));
            case DateType:
                // Non-Date values, including date text, become null rather than being parsed.
                return value instanceof Date ? value : null;
            default:
                return value;
        }
    }

    /**
     * Compares enum names ignoring case, so "bigdecimaltype" gives BigDecimalType.
     */
    private static DataType toDataType(String name) {
        String trimmed = trim(name);
        for (DataType type : DataType.values()) {
            if (type.name().equalsIgnoreCase(trimmed)) {
                return type;
            }
        }
        return DataType.StringType;
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }
}
