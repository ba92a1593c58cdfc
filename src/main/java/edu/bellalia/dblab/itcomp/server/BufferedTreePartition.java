/*
 * A partition whose log records use the bwlog prefix, which LogRecordOps.append sends down its
 * replica path, and whose log caching follows one static flag.
 */
package edu.bellalia.dblab.itcomp.server;

public class BufferedTreePartition extends TempPartition {
    public static boolean cacheLogs = true;
    public static final String PREFIX = "bwlog";
    public BufferedTreePartition(int p, int lb, int ub) {
        super(p, lb, ub);
    }

    @Override
    public String getPrefix() {
        return PREFIX;
    }

    @Override
    public boolean isCachingLogs() {
        return cacheLogs;
    }
}
