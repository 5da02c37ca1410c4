// Stand-in for the host platform's TCC participant base class.
package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class TCCAdapterService {
    public abstract void Try(Object param) throws Exception;

    public abstract DtxResponse confirm(Object param, Object lastReturn) throws Exception;

    public abstract void cancel(Object param) throws Exception;
}
