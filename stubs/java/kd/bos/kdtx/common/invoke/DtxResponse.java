// Stand-in for the host platform's distributed-transaction response of a confirm step.
package kd.bos.kdtx.common.invoke;

public class DtxResponse {
}
