// Stand-in for the host platform's distributed cache region: the module only declares one, so it holds nothing.
package kd.bos.cache;

public class DistributeSessionlessCache {
}
