package org.eclipse.alf.security.sso.common;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A <code>Map</code> class that expires/removes entries after a certain period of time.
 * 
 */
public class ExpirableMap<K, V> extends AbstractMap<K, V> implements Map<K, V>, Cloneable, Serializable {
    static final long serialVersionUID = 1980503892;
    private static final Logger log = Logger.getLogger(ExpirableMap.class);

    public static final long DEFAULT_CACHE_ENTRY_TTL = 1827387392L;

    /**
     * The default {@link #setReapInterval reapInterval} which is 1000
     * milli-seconds.
     */
    public static final long DEFAULT_REAP_INTERVALINMILLIS = 1000;

    /**
     * A value which can be passed to {@link #setLimitSize limitSize} which will
     * set no maximum size.
     */
    public static final long DEFAULT_LIMIT_SIZE = Long.MAX_VALUE;

    /**
     * The internal map that stores the objects.
     */
    protected Map<K, StorageEntry> map = new LinkedHashMap<K, StorageEntry>() {
        // Called by LinkedHashMap after every insertion. Returning true drops the oldest-inserted
        // entry without calling cleanupNotify on it. Example: with limitSize 3, only a put that
        // brings the size to 4 evicts the eldest entry, leaving 3.
        private static final long serialVersionUID = 2631245190984989715L;
        
        @Override
	    protected boolean removeEldestEntry(Map.Entry eldest) {
	         return super.size() > limitSize;
	    }
    };

    /**
     * Lock taken around changes to the internal map and the setting fields.
     */
    private Object mutex = new Object[0];

    private long cacheEntryTTLinMillis = DEFAULT_CACHE_ENTRY_TTL;

    private long reapIntervalInMillis = DEFAULT_REAP_INTERVALINMILLIS;

    private long limitSize = DEFAULT_LIMIT_SIZE;

    /**
     * Starting at 0 makes the first reap() call perform a full sweep.
     */
    private long lastReapedInMillis = 0;

    /**
     * While false, every public map operation first calls reap().
     */
    private boolean explicitReaping = false;

    /**
     * Calls {@link #removeAll()};
     */
    public void reset() {
        removeAll();
    }

    /**
     * An inner class which stores the expires information.
     */
    public class StorageEntry implements Serializable {
        private V data = null;

        private Date expires = null;

        /**
         * Protected default constructor.
         */
        protected StorageEntry() {
        }

        /**
         * Constructor allowing the definition of the object this
         * <code>StorageEntry</code> is a wrapper for. The entry never expires.
         * 
         * @param data
         *            Object the this <code>StorageEntry</code> is a wrapper
         *            for.
         */
        public StorageEntry(V data) {
            this.data = data;
            // Long.MAX_VALUE as the expiry time means reap() never finds this entry expired.
            this.expires = new Date(Long.MAX_VALUE);
        }

        /**
         * A null "expires" parameter means the entry never expires. An
         * "expires" date in the past is replaced by the current time.
         * 
         * @param data
         *            Object that this <code>StorageEntry</code> is a wrapper
         *            for
         * @param expires
         *            <code>Date</code> that this <code>StorageEntry</code> is
         *            set to reap on
         */
        public StorageEntry(V data, Date expires) {
            this.data = data;
            this.expires = (expires != null) ? expires : new Date(
                    Long.MAX_VALUE);
            // An expiry already in the past is clamped to now. The next sweep then removes the
            // entry, because reap treats a zero difference as expired.
            if (((this.expires.getTime() - (System.currentTimeMillis())) < 0)) {
                this.expires = new Date(System.currentTimeMillis());
            }
        }

        /**
         * Returns the object that this <code>StorageEntry</code> is a wrapper
         * for.
         * 
         * @return The object that this <code>StorageEntry</code> is a wrapper
         *         for.
         */
        public V getData() {
            return data;
        }

        /**
         * Returns the expires date for this <code>StorageEntry</code>.
         * 
         * @return The expires date for this <code>StorageEntry</code> as a
         *         <code>Date</code> object clone.
         */
        public Date getExpires() {
            // Returns a clone, so callers cannot shift the stored expiry by mutating the returned
            // Date.
            return (Date) (expires.clone());
        }

        /**
         * Returns the expires date for this <code>StorageEntry</code>.
         * 
         * @return The expires date for this <code>StorageEntry</code> as a time
         *         in milliseconds
         */
        public long getExpiresAsTime() {
            return expires.getTime();
        }

        /**
         * Returns a string representation for this object. This is of the form
         * &lt;"data as string"&gt;: followed by the remaining time to live.
         * 
         * @return A time to live formatted string for the object that this
         *         <code>StorageEntry</code> is a wrapper for.
         */
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append('<');
            sb.append(data.toString());
            sb.append(">: ");
            long diff = this.expires.getTime() - System.currentTimeMillis();
            if (diff <= 0) {
                sb.append("expired");
            } else {
                // Splits the remaining time into days, hours, minutes and seconds. Example:
                // 90,061,001 ms gives "1 days 1 hr 1 min 1 sec", and the leftover 1 ms is dropped.
                long diffDays = diff / ((long) 60 * 60 * 24 * 1000);
                if (diffDays > 0) {
                    diff = diff - (diffDays * 24l * 60 * 60 * 1000);
                }
                long diffHours = diff / (60l * 60 * 1000);
                if (diffHours > 0) {
                    diff = diff - (diffHours * 60 * 60 * 1000);
                }
                long diffMinutes = diff / (60l * 1000);
                if (diffMinutes > 0) {
                    diff = diff - (diffMinutes * 60 * 1000);
                }
                long diffSeconds = diff / (1000);
                if (diffSeconds > 0) {
                    diff = diff - (diffSeconds * 1000);
                }
                
                if (diffDays > 0) {
                    sb.append(diffDays).append(" days ").append(diffHours)
                            .append(" hr ").append(diffMinutes).append(" min ")
                            .append(diffSeconds).append(" sec");
                } else if (diffHours > 0) {
                    sb.append(diffHours).append(" hr ").append(diffMinutes)
                            .append(" min ").append(diffSeconds).append(" sec");
                } else if (diffMinutes > 0) {
                    sb.append(diffMinutes).append(" min ").append(diffSeconds)
                            .append(" sec");
                } else if (diffSeconds > 0) {
                    sb.append(diffSeconds).append(" sec");
                } else {
                    // Reached only when less than one second remains; the raw milliseconds are
                    // printed.
                    sb.append(diff).append(" millis");
                }
            }
            return sb.toString();
        }
    }

    /**
     * Detached key/value pair that entrySet() returns. setValue changes only this copy, never the
     * map.
     */
    static class ExpirableMapEntry<Ke, Ve> implements Map.Entry<Ke, Ve> {
        final Ke key;

        Ve value;

        final int hash;

        public ExpirableMapEntry(Ke k, Ve v) {
            key = k;
            value = v;
            hash = 0;
        }

        public Ke getKey() {
            return key;
        }

        public Ve getValue() {
            return value;
        }

        public Ve setValue(Ve newValue) {
            Ve oldValue = value;
            this.value = newValue;
            return oldValue;
        }

        /**
         * Follows the Map.Entry contract, so it compares equal to any other Map.Entry with equal
         * key and value, including null ones.
         */
        public boolean equals(Object o) {
            if (!(o instanceof Map.Entry))
                return false;

            Map.Entry e = (Map.Entry) o;
            Object k1 = getKey();
            Object k2 = e.getKey();
            if (k1 == k2 || (k1 != null && k1.equals(k2))) {
                Object v1 = getValue();
                Object v2 = e.getValue();
                if (v1 == v2 || (v1 != null && v1.equals(v2)))
                    return true;
            }
            return false;
        }

        public int hashCode() {
            return (key == null ? 0 : key.hashCode())
                    ^ (value == null ? 0 : value.hashCode());
        }

        public String toString() {
            return getKey() + "=" + getValue();
        }
    }
 

    /**
     * Sets the default "time-to-live" used for objects stored in the map
     * without a timeout/ttl value specified
     * 
     * @param ttlinMillis
     */
    public void setDefaultTTL(long ttlinMillis) {
        // Expired entries are swept before the new TTL is set. The change affects only later put()
        // calls, not entries already stored.
        if (!getExplicitReaping())
            reap();
        synchronized (mutex) {
            cacheEntryTTLinMillis = ttlinMillis;
        }
    }

    /**
     * Gets the default "time-to-live" (expires) for objects stored in the map
     * 
     * @return
     */
    public long getDefaultTTL() {
        if (!getExplicitReaping())
            reap();
        return cacheEntryTTLinMillis;
    }

    /**
     * Stores an object in the cache, using the default "time-to-live" expiry/timeout value
     * 
     * @param key
     * @param data
     * @return
     */
    public V put(K key, V data) {
        // The default TTL is in milliseconds and becomes an absolute expiry for putWithTimestamp;
        // a negative TTL goes through putWithTTL and never expires. The same null and size-limit
        // rules apply.
        if (cacheEntryTTLinMillis < 0)
            return putWithTTL(key, data, cacheEntryTTLinMillis);
        return putWithTimestamp(key, data, System.currentTimeMillis() + cacheEntryTTLinMillis);
    }

    /**
     * Stores an object in the cache, and sets the be expired/removed from the cache
     * after the date and time set by <code>expires</code> 
     * 
     * @param key The key
     * @param data The data to be cached
     * @param expires The expiry date and time represented as the number of elapsed mills since the epoch
     * @return
     */
    public V putWithTimestamp(K key, V data, long expires) {
        // expires is an absolute time in epoch milliseconds. A value in the past is clamped to
        // now, so the entry disappears at the next sweep.
        if (!getExplicitReaping())
            reap();

        if (data == null) {
            throw new IllegalArgumentException(
                    "Object to be stored cannot be null");
        }

        // When the map is full the value is not stored and null is returned. Callers cannot tell
        // this apart from a new key that had no previous value.
        if (map.size() >= limitSize) {
            return null;
        }

        StorageEntry entry = new StorageEntry(data, new Date(expires));
        
        V data_ = null;
        synchronized (mutex) {
            // Replacing an existing key does not call cleanupNotify on the old value.
            StorageEntry old = this.map.put(key, entry);
            if (old != null)
                data_ = old.getData();
        }

        return data_;
    }

    /**
     * Stores an object in the cache, and sets the given Object to be reaped
     * after timeToLiveInSeconds. The stored object is a wrapper around object
     * itself which is used to keep track of the time.
     * 
     * @param key
     *            The cache key
     * @param data
     *            The data to be stored
     * @param timeToLiveInSeconds
     *            The time to live in seconds; a negative value means the
     *            entry never expires
     * @throws IllegalArgumentException
     *             If <code>data</code> is null
     * @return If there was an object previously stored with the given
     *         <code>key</code>, then it will be replaced and returned
     */
    public V putWithTTL(K key, V data, long timeToLiveInSeconds) {
        if (!getExplicitReaping())
            reap();

        if (data == null) {
            throw new IllegalArgumentException(
                    "Object to be stored cannot be null");
        }

        if (map.size() >= limitSize)
            return null;

        Date expires = null;
        // A negative TTL leaves expires null, which means the entry never expires. Example: a TTL
        // of 30 gives an expiry of now + 30,000 ms; a TTL of 0 expires immediately.
        if (timeToLiveInSeconds >= 0) {
            expires = new Date(
                    System.currentTimeMillis() + (timeToLiveInSeconds * 1000));
        }

        StorageEntry entry = new StorageEntry(data, expires);
        synchronized (mutex) {
            StorageEntry old = this.map.put(key, entry);
            if (old != null)
                return old.getData();
        }
        return null;
    }

    /**
     * Returns whether there is an object that corresponds to the given key.
     * 
     * @param key
     *            The key to look up.
     * @return True if the map contains key/value pair associated with the key
     *         parameter, False otherwise.
     */
    public boolean hasData(Object key) {
        if (!getExplicitReaping())
            reap();

        // Null keys are rejected only after the reap has already run.
        if (key == null) {
            log.error("Invalid  argument");
            throw new NullPointerException();
        }

        // The put methods reject null data, so any non-null entry counts as present.
        if (this.map.get(key) != null)
            return true;
        return false;
    }

    /**
     * Removes all the objects from the internal map and notifies them they are
     * being cleared
     */
    public void clear() {
        if (!getExplicitReaping())
            reap();

        removeAll();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Map#containsKey(java.lang.Object)
     */
    public boolean containsKey(Object key) {
        if (!getExplicitReaping())
            reap();
        // Unlike get and hasData, a null key is not rejected here; it is passed straight to the
        // internal map.
        return map.containsKey(key);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Map#containsValue(java.lang.Object)
     */
    public boolean containsValue(Object value) {
        if (!getExplicitReaping())
            reap();

        boolean found = false;
        Iterator<StorageEntry> it = this.map.values().iterator();
        if (it != null) {
            while (it.hasNext()) {
                StorageEntry entry = it.next();
                // Compares the wrapped data, not the StorageEntry wrappers.
                if (entry.getData() != null && value != null && entry.getData().equals(value))
                    return true;
                else if (entry.getData() == null && value == null)
                    return true;
            }
        }
        return found;
    }

    /**
     * Returns whether the internal map stores any objects. This call will cause
     * a reap.
     * 
     * @return True if the internal map has no entries, false otherwise.
     */
    public boolean isEmpty() {
        if (!getExplicitReaping())
            reap();

        return this.map.isEmpty();
    }

    /**
     * Returns the number of objects in the internal map. This is intended for
     * diagnostic use. <br>
     * Notice that this returns the size of the map post reaping.
     * 
     * @return The number of objects in the internal map
     */
    public int size() {
        if (!getExplicitReaping())
            reap();

        return this.map.size();
    }

    /**
     * Will first do a {@link #get(Object)} and if there is an object returned
     * it will then remove it from the internal map prior to returning it.
     * 
     * @param key
     *            The object to retrieve and remove
     * @return The object associated with the key filed in
     * 
     */
    public V getAndRemove(Object key) {
        if (!getExplicitReaping())
            reap();

        if (key == null) {
            log.error("Invalid  argument");
            throw new NullPointerException();
        }

        StorageEntry entry = this.map.get(key);
        if (entry != null) {
            V data = entry.getData();
            // The value is notified before it is removed. If cleanupNotify throws, the entry stays
            // in the map.
            if (data instanceof ExpirableMapNotifiableValue) {
                ExpirableMapNotifiableValue nd = (ExpirableMapNotifiableValue) data;
                nd.cleanupNotify(ExpirableMapNotifiableValue.CleanupMethod.EXPLICIT);
            }

            synchronized (mutex) {
                this.map.remove(key);
            }
            // The local reference still holds the data after the entry has been removed from the
            // map.
            return entry.getData();
        }
        return null;
    }

    /**
     * Returns the object that corresponds to the given key.
     * 
     * @param key
     *            The key who's object is to be returned.
     * @return The object associated with the key parameter, null is there is no
     *         associated object.
     * @throws NullPointerException
     *             Will be thrown if a null value is given for the key
     *             parameter.
     */
    public V get(Object key) {
        if (!getExplicitReaping())
            reap();

        if (key == null) {
            log.error("Invalid  argument");
            throw new NullPointerException();
        }

        StorageEntry entry = this.map.get(key);
        if (entry != null) {
            return entry.getData();
        }
        return null;
    }

    /**
     * Removes the object that corresponds to the <code>key</code> supplied and
     * notifies the object it is being removed.
     * 
     * @param key
     *            The key of the object to remove
     * @return The previous value associated with key, or null if there was no
     *         mapping for key.
     * @throws IllegalArgumentException
     *             This is thrown if the key is null.
     */
    public V remove(Object key) {
        if (!getExplicitReaping())
            reap();

        // A null key raises IllegalArgumentException here, whereas get, hasData and getAndRemove
        // raise NullPointerException.
        if (key == null) {
            log.error("Invalid argument: key cannot be null");
            throw new IllegalArgumentException("key cannot be null");
        }

        StorageEntry entry = this.map.get(key);
        if (entry != null) {
            V data = entry.getData();
            if (data instanceof ExpirableMapNotifiableValue) {
                ExpirableMapNotifiableValue nd = (ExpirableMapNotifiableValue) data;
                nd.cleanupNotify(ExpirableMapNotifiableValue.CleanupMethod.EXPLICIT);
            }

            synchronized (mutex) {
                entry = this.map.remove(key);
            }
            return entry != null ? entry.getData() : null;
        }
        return null;
    }

    /**
     * Removes all the objects from the internal map and notifies them they are
     * being cleared.
     */
    public void removeAll() {
        if (!getExplicitReaping())
            reap();

        // Every remaining value is notified with EXPLICIT before the map is cleared. Entries that
        // reap() just removed were already notified with REAPED.
        Iterator<Map.Entry<K, StorageEntry>> entriesIt = map.entrySet().iterator();
        if (entriesIt != null) {
            while (entriesIt.hasNext()) {
                Map.Entry<K, StorageEntry> entry = entriesIt.next();
                StorageEntry storageEntry = entry.getValue();

                V data = storageEntry.getData();
                if (data instanceof ExpirableMapNotifiableValue) {
                    ExpirableMapNotifiableValue nd = (ExpirableMapNotifiableValue) data;
                    nd.cleanupNotify(ExpirableMapNotifiableValue.CleanupMethod.EXPLICIT);
                }
            }
        }

        synchronized (mutex) {
            this.map.clear();
        }
    }

    /**
     * Sets whether reaping is explicit. If true, the map operations do not
     * call {@link #reap()} themselves and it has to be called by the user.
     * 
     * @param explicitReaping
     */
    public void setExplicitReaping(boolean explicitReaping) {
        synchronized (mutex) {
            this.explicitReaping = explicitReaping;
        }
    }

    /**
     * Returns whether reaping is explicit. If true, the map operations do not
     * call {@link #reap()} themselves.
     */
    public boolean getExplicitReaping() {
        return explicitReaping;
    }

    /**
     * Sets the reap interval in milli-seconds. There is a default reap interval
     * of {@link #DEFAULT_REAP_INTERVALINMILLIS}.
     * 
     * @param reapIntervalInMillis
     *            The reap interval in milli-seconds
     * 
     * @see #reap
     */
    public void setReapInterval(long reapIntervalInMillis) {
        synchronized (mutex) {
            this.reapIntervalInMillis = reapIntervalInMillis;
        }
    }

    /**
     * Sets the maximum number of objects that this <code>ExpirableMap</code>
     * instance will hold in its internal map. The default setting is
     * {@link #DEFAULT_LIMIT_SIZE} which means there is no limit.
     * 
     * @param limitSize
     */
    public void setLimitSize(long limitSize) {
        synchronized (mutex) {
            this.limitSize = limitSize;
        }
    }

    /**
     * This methods cleans up the internal map, destroying objects that have
     * expired.
     * <p>
     * It does nothing if the reap interval has not yet elapsed since the last
     * reap. Unless {@link #getExplicitReaping()} returns true, it is called
     * on every map operation.
     * </p>
     */
    public void reap() {
        // Sweeps at most once per interval. Example: with lastReaped at 10,000 and an interval of
        // 1,000, nothing is swept until now passes 11,000. Entries that expire within that window
        // stay visible until then.
        if (((this.lastReapedInMillis) + this.reapIntervalInMillis) >= System
                .currentTimeMillis()) {
            return;
        }

        synchronized (mutex) {
            Iterator<Map.Entry<K, StorageEntry>> entriesIt = map.entrySet().iterator();
            if (entriesIt != null) {
                while (entriesIt.hasNext()) {
                    Map.Entry<K, StorageEntry> entry = entriesIt.next();
                    StorageEntry storageEntry = entry.getValue();
                    long expires = storageEntry.getExpiresAsTime();
                    long now = System.currentTimeMillis();
                    long diff = now - expires;
                    // An entry whose expiry equals now counts as expired.
                    if (diff >= 0) {

                        V data = storageEntry.getData();
                        if (data instanceof ExpirableMapNotifiableValue) {
                            ExpirableMapNotifiableValue nd = (ExpirableMapNotifiableValue) data;
                            nd.cleanupNotify(ExpirableMapNotifiableValue.CleanupMethod.REAPED);
                        }

                        // Removing through the iterator avoids a ConcurrentModificationException
                        // during the sweep.
                        entriesIt.remove();
                    }
                }
            }

            // The timestamp is taken after the sweep, so the interval is measured from when the
            // sweep finished.
            this.lastReapedInMillis = System.currentTimeMillis();
        }
    }

    /**
     * Returns a copy of the values of this map
     * 
     * @see java.util.Map#values()
     */
    public Collection<V> values() {
        if (!getExplicitReaping())
            reap();

        // The copy is a list, so equal values stored under different keys each appear. Example:
        // two keys both mapping to "a" yield two elements.
        Collection<V> returnSet = new ArrayList<V>();
        for (Map.Entry<K, StorageEntry> entry : map.entrySet()) {
            returnSet.add(entry.getValue().getData());
        }

        return returnSet;
    }

    public void putAll(Map<? extends K, ? extends V> m) {
        if (!getExplicitReaping())
            reap();

        // Each entry goes through put(), so it gets the default TTL and the same checks. A null
        // value throws; when the map is full, the entry is silently skipped.
        int numKeysToBeAdded = m.size();
        if (numKeysToBeAdded == 0)
            return;

        for (Iterator<? extends java.util.Map.Entry<? extends K, ? extends V>> i = m
                .entrySet().iterator(); i.hasNext();) {
            java.util.Map.Entry<? extends K, ? extends V> e = i.next();
            put(e.getKey(), e.getValue());
        }
    }

    public Set<K> keySet() {
        if (!getExplicitReaping())
            reap();

        // This is the live key view of the internal map. Removing keys through it bypasses
        // cleanupNotify and the mutex.
        return map.keySet();
    }

    public Set<Map.Entry<K, V>> entrySet() {
        if (!getExplicitReaping())
            reap();

        // A snapshot of copied entries; changes made to it never reach the map.
        Set<Map.Entry<K, V>> returnSet = new HashSet<Map.Entry<K, V>>();
        for (Map.Entry<K, StorageEntry> entry : map.entrySet()) {
            Map.Entry<K, V> newEntry = new ExpirableMapEntry<K, V>(
                    entry.getKey(), entry.getValue().getData());
            returnSet.add(newEntry);
        }

        return returnSet;
    }

    /**
     * Converts the structure to a string. It will iterate through all the
     * entries, converting both keys and values to strings. If either the key
     * and/or values are this structure, it displays "(this Map)"
     */
    @Override
    public String toString() {
        final String NEWLINE = "\n";
        StringBuilder sb = new StringBuilder();

        sb.append("{");

        Iterator<Map.Entry<K, StorageEntry>> i = map.entrySet().iterator();
        for (boolean hasNext = i.hasNext(); hasNext; hasNext = i.hasNext()) {
            Map.Entry<K, StorageEntry> entry = i.next();
            V value = entry.getValue().getData();

            // Prevents endless recursion when the map contains itself as a key or value.
            if (entry.getKey() == this || value == this) {

                if (entry.getKey() == this) {
                    sb.append("(this Map)");
                } else {
                    sb.append(entry.getKey().toString());
                }

                sb.append('=');
                if (value == this) {
                    sb.append("(this Map)");
                } else {
                    sb.append(entry.getValue().getData());
                }
            } else {
                // The entry's string form is key=StorageEntry, which includes the remaining time
                // to live.
                sb.append(entry.toString());
            }

            hasNext = i.hasNext();
            if (hasNext) {
                sb.append(NEWLINE);
            }
        }
        sb.append("}");

        return sb.toString();
    }
}
