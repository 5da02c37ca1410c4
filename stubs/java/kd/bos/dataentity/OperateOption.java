// Stand-in for the host platform's operation options: a map of named string variables.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {
    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    /** The variable's value, null when not set. */
    public String getVariableValue(String name) {
        return variables.get(name);
    }

    @Override
    public String toString() {
        return "OperateOption" + variables;
    }
}
