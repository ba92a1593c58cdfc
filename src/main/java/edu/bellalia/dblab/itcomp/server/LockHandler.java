/*
 * A registry of range-lock partitions keyed by partition id. It routes lease acquire and release
 * calls to the matching partition and gathers each partition's counters as JSON. The map is
 * static, so every LockHandler instance reads and writes the same partitions.
 */
package edu.bellalia.dblab.itcomp.server;

import edu.bellalia.dblab.itcomp.stats.Stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LockHandler {

    public final static ConcurrentHashMap<Integer, LockPartition> lockPartitions = new ConcurrentHashMap<>();

    public LockPartition getPartitionLock(int pid){
        return lockPartitions.get(pid);
    }

    public void addPartitionLock(int pid){
        // put replaces any partition already stored under pid, discarding the earlier object.
        LockPartition tp = new LockPartition();
        lockPartitions.put(pid, tp);
    }

    public void removePartitionLock(int pid){
        lockPartitions.remove(pid);
    }

    public JSONArray getStats() {
        // With stats disabled this yields null rather than an empty array.
        if(!Stats.stats) return null;
        JSONArray jarray = new JSONArray();
        for(Integer pId : lockPartitions.keySet()){
            JSONObject jobj = new JSONObject();
            jobj.put("lock_partition_id", pId.intValue());
            LockPartition tp  = lockPartitions.get(pId);
            // Each JSON object carries lock_partition_id plus every counter name and value from
            // that partition's stats map.
            Map<String, Integer> stats = tp.stats.getStats();
            stats.forEach((k,v)->jobj.put(k,v));
            jarray.put(jobj);
        }
        return jarray;

    }
    public int getNumOfPartitions() {
            return lockPartitions.size();
    }

    public int acquireLeaseOnRange(final long lb, final long ub,
                                          final int pId,
                                          final int mode) {
        LockPartition p = lockPartitions.get(pId);
        if (p == null) {
            // -2 signals an unregistered partition id instead of a value from acquire.
            return -2;
        }
        return p.acquire(lb,ub,mode);
    }

    public boolean releaseLeaseOnRange(final long lb,
                                       final long ub, final int pId,
                                       final int sid) {
        LockPartition p = lockPartitions.get(pId);
        if (p == null) {
            return false;
        }
        return p.release(lb,ub,sid);
    }

    public ConcurrentHashMap<Integer, LockPartition> getPartitions(){
        return lockPartitions;
    }

}
