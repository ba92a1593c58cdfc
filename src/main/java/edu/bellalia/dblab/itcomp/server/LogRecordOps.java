package edu.bellalia.dblab.itcomp.server;

import com.meetup.memcached.MemcachedClient;

import edu.bellalia.dblab.itcomp.client.ITComp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * Writes log records into memcached values. When an append fails, the current block is copied to a
 * numbered key and a new block is started.
 */
public class LogRecordOps {

    final static Logger logger = Logger.getLogger(LogRecordOps.class);

    public static final String LOG_KEY_FORMAT = "%s-%d";

    /**
     * Appends the log record using key.
     * For buffered partitions the record may be written to every replica.
     *
     * @param key
     * @param prefix
     * @param hc
     * @param logRecord
     * @param mc
     * @return false for an unknown prefix, otherwise the outcome of the append.
     */
    public static boolean append(String key, String prefix, Integer hc,LogRecord logRecord, MemcachedClient mc) {
        // With no client, nothing is written and the call reports success.
        if (mc == null) {
            return true;
        }
        final byte[] bytes = logRecord.toBytes();
        // "partition" writes only to server hc. For bwlog, replication may send the record to
        // every replica of hc. Any other prefix returns false without writing.
        switch (prefix) {
            case TreePartition.PREFIX:
                return append(key, prefix, hc, bytes, mc);
            case BufferedTreePartition.PREFIX:
                int[] replicas = ITComp.hash.getReplicas(hc);
                if (ITComp.bufferedReplication) {
                    if (ITComp.parallelExecutor != null) {
                        // All replica appends are submitted before any is awaited, so they run
                        // concurrently. Their individual results are not inspected.
                        Future[] futureArray = new Future[replicas.length];
                        for (int i = 0; i < replicas.length; i++) {
                            final int rep = replicas[i];
                            Future<Boolean> f = ITComp.parallelExecutor.submit(new Callable<Boolean>() {
                                @Override
                                public Boolean call() throws Exception {
                                    return append(key, prefix, rep, bytes, mc);
                                }
                            });
                            futureArray[i] = f;
                        }
                        for (Future<Boolean> f : futureArray) {
                            try {
                                f.get();
                            } catch (InterruptedException | ExecutionException e) {
                                e.printStackTrace();
                            }
                        }
                        return true;
                    } else {
                        for (int rep : replicas) {
                            append(key, prefix, rep, bytes, mc);
                        }
                        return true;
                    }
                } else {
                    return append(key, prefix, hc, bytes, mc);
                }
        }

        return false;
    }

    /**
     * Value layout: a 4-byte big-endian block number followed by the appended records. For
     * example, block 3 holding 10 record bytes is 14 bytes long.
     */
    public static boolean append(String key, String prefix, Integer hc,byte[] bytes, MemcachedClient mc) {
        boolean success = false;
        try {
            success = mc.append(key, hc, bytes,true);
            if (success) {
                return true;
            }
            // Append failed: archive the current value under a numbered key and start a new log block
            Object obj = mc.get(key, hc, false);
            int lbn = 0;
            if (obj != null) {
                byte[] val = (byte[]) obj;
                // Copies the whole value, header included, to key-lbn. The new block then gets
                // lbn+1; with no current value it starts at 0.
                lbn = ByteBuffer.wrap(val).getInt();
                String newKey = computeLogKey(key, lbn);
                boolean set = mc.set(newKey, val, hc, true);
                // If the copy fails, key is not overwritten, so its records stay in place.
                if (!set) {
                    return false;
                }
                lbn++;
            }
            // The new block holds the header and only this record.
            ByteBuffer buff = ByteBuffer.allocate(4 + bytes.length);
            buff.putInt(lbn);
            buff.put(bytes);
            success = mc.set(key, buff.array(), hc,true);
            if (success) {
                return true;
            }
            return false;

        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * For example, ("bwlog3", 2) gives "bwlog3-2".
     */
    public static String computeLogKey(String key, int maxlbn) {
        return String.format(LOG_KEY_FORMAT, key, maxlbn);
    }

}
