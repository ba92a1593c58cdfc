/*
 * Keeps buffered user ids as point intervals in per-partition trees. Each id is inserted as the
 * interval [id, id] with its decimal string as the value and deleted by the same bounds. Ids are
 * read back as the set of lower bounds of the intervals overlapping a range.
 */
package edu.bellalia.dblab.itcomp.server;

import com.meetup.memcached.MemcachedClient;

import edu.bellalia.dblab.intervaltree.IntervalData;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BufferedTreeHandler extends TreeHandler {
    @Override
    public void addTree(int pid, int lb, int ub) {
        BufferedTreePartition tp = new BufferedTreePartition(pid, lb, ub);
        treePartitions.put(pid, tp);
    }

    public boolean insertBufferId(int pId, int userId, MemcachedClient mc) {
        TempPartition btp = this.getTreePartition(pId);
        return btp.insert(userId, userId, userId + "", mc, false);
    }

    public boolean deleteBufferId(int pId, int userId, MemcachedClient mc) {
        TempPartition btp = this.getTreePartition(pId);
        // Success rests only on whether delete returned data; a null result is reported as false.
        IntervalData data = btp.delete(userId, userId, mc, false);
        if (data != null) {
            return true;
        }
        return false;
    }

    public Set<Integer> getBufferIds(Integer pId, int min, int max, MemcachedClient mc) {
        TempPartition btp = this.getTreePartition(pId);
        List<IntervalData> data = btp.overlappers(min, max, mc);

        Set<Integer> set = new HashSet<>();
        for (IntervalData d : data) {
            if (d != null) {
                // The lower bound is the id itself because ids are stored as [id, id]. The set
                // drops repeats, so two hits on 7 give {7}.
                set.add(d.getLower());
            }
        }
        return set;
    }
}
