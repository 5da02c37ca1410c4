// Stand-in for the host platform's operation options: named string variables, which no stand-in operation reads.
package kd.bos.dataentity;

public class OperateOption {
    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
    }
}
