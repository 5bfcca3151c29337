// Stand-in for the platform's mutex factory: the locks live in this process.
package kd.bos.mutex.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.mutex.DataMutex;

public class MutexFactory {

    private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

    private MutexFactory() {
    }

    public static DataMutex createDataMutex() {
        return new LocalDataMutex();
    }

    private static final class LocalDataMutex implements DataMutex {

        @Override
        public boolean require(String dataId, String groupId, String entityNumber, String operationKey, Boolean strict) {
            RequestContext ctx = RequestContext.get();
            String userId = ctx == null ? null : ctx.getUserId();
            Map<String, String> info = new HashMap<>();
            info.put("userid", userId);
            info.put("groupid", groupId);
            info.put("opkey", operationKey);
            info.put("locktime", String.valueOf(System.currentTimeMillis()));
            Map<String, String> holder = LOCKS.putIfAbsent(key(dataId, entityNumber), info);
            if (holder == null) {
                return true;
            }
            return !Boolean.TRUE.equals(strict) && userId != null && userId.equals(holder.get("userid"));
        }

        @Override
        public Map<String, String> getLockInfo(String dataId, String groupId, String entityNumber) {
            Map<String, String> holder = LOCKS.get(key(dataId, entityNumber));
            return holder == null ? null : new HashMap<>(holder);
        }

        @Override
        public boolean release(String dataId, String entityNumber, String operationKey) {
            return LOCKS.remove(key(dataId, entityNumber)) != null;
        }

        @Override
        public void close() {
            // the locks outlive the handle
        }

        private static String key(String dataId, String entityNumber) {
            return entityNumber + "|" + dataId;
        }
    }
}
