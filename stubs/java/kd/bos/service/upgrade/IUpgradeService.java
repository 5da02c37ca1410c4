// Stand-in for the host platform's upgrade hook interface: both hooks default to a successful empty result.
package kd.bos.service.upgrade;

public interface IUpgradeService {
    default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult();
    }

    default UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult();
    }
}
