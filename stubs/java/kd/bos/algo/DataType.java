// Stand-in for the host platform's data-set field types.
package kd.bos.algo;

public enum DataType {
    StringType, LongType, IntegerType, BigDecimalType, DateType, BooleanType
}
