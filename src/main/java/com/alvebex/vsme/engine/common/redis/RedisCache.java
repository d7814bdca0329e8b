/*
 * Wraps a Jedis connection pool, either a single-node JedisPool or a sentinel-backed
 * JedisSentinelPool, behind simple string and hash commands. Settings are supplied through the
 * constructors and setters, and build() must run before any command, stats() or destroy() has a
 * pool to use. Each command borrows a connection through getResource, runs one Redis call, wraps
 * any failure in RedisException and returns the connection in a finally block. Failed borrows are
 * counted, and once the count reaches reconnecOfErrCount the pool is destroyed and rebuilt while
 * the volatile lock flag makes other borrowers poll until the rebuild ends. The isSlaveof flag set
 * by build decides which of the two pools destroy, getResource and stats work on.
 */
package com.alvebex.vsme.engine.common.redis;

import com.alvebex.vsme.engine.common.Tools;
import com.alvebex.vsme.engine.common.exception.RedisException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisSentinelPool;
import redis.clients.jedis.Pipeline;

/**
 * 功能描述：redis客户端连接池封装类.
 */
public class RedisCache {
    private static final Logger log = LoggerFactory.getLogger(RedisCache.class);
    /** 调试信息输出级别 */
    public static final int STATS_DEBUG = 1;
    /** 输出基础统计信息 */
    public static final int STATS_INFO = 2;
    /** redis实例数据库id */
    private Integer databaseid = 0;
    /** 地址 */
    private String ip = "";
    /** 端口 */
    private int port = 6379;
    /** 集群主节点名 */
    private String mastername = "";
    /** 集群从节点地址信息(IP1:port1;IP2:port2;IP3:port3) */
    private String slaveof = "";
    /** 认证码 */
    private String password = null;
    /** 操作超时 */
    private int optTimeout = 1000;
    /** 构造线程池时参数 */
    /** 最大连接数量 */
    private int maxConnects = 50;
    /** 空闲连接数量 */
    private int maxIdles = 20;
    /** 最小空闲连接数量 */
    private int minIdles = 10;
    /** 最大等待时间毫秒数 */
    private long waitTime = 1000;
    /** 是否对连接进行检查 */
    private boolean validAble = true;
    /** 线程池参数配置 */
    private JedisPoolConfig poolConfig = null;
    /** 线程池实例 - 单节点 */
    private JedisPool pool = null;
    /** 线程池实例 - 集群 */
    private JedisSentinelPool sentinelPool = null;
    /** 累计报错达到该次数后重新创建连接池 */
    private int reconnecOfErrCount = 10;
    /** 统计信息输出级别 */
    private int statsLevel = STATS_INFO;
    /** 出错次数统计 */
    private int errCount = 0;
    /** 重建连接池时加锁 */
    private volatile boolean lock = false;
    /**
     * Set to true by build when sentinel mode is chosen; read by destroy, getResource and stats to
     * choose between sentinelPool and pool.
     */
    private boolean isSlaveof = false;
    
    public RedisCache() {
    }

    /**
     * Only stores the address; no connection is made until build is called.
     */
    public RedisCache(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    /**
     * A blank password given here is turned into null by build, so no password is sent.
     */
    public RedisCache(String ip, int port, String password) {
        this.ip = ip;
        this.port = port;
        this.password = password;
    }

    /**
     * 功能描述：创建Redis连接池.
     * @throws RedisException 自定义异常
     */
    public void build() throws RedisException {
        try {
            if (poolConfig == null) {
                poolConfig = new JedisPoolConfig();
                poolConfig.setMaxTotal(maxConnects);
                poolConfig.setMaxIdle(maxIdles);
                poolConfig.setMinIdle(minIdles);
                poolConfig.setMaxWaitMillis(waitTime);
                poolConfig.setTestOnBorrow(validAble);
                poolConfig.setTestOnReturn(validAble);
            }
            // Sentinel mode example: ip "h1", port 26379 and slaveof "h2:26380;h3:26381" give the
            // set {h1:26379, h2:26380, h3:26381}; the HashSet drops a repeated entry.
            if (null != slaveof && !"".equals(slaveof)) {
                Set<String> sentinels = new HashSet<String>();
                sentinels.add(ip + ":" + port);
                String[] ipport = slaveof.split(";");

                for (String sentinel : ipport) {
                    sentinels.add(sentinel);
                }

                // Blank or whitespace-only passwords become null so the pool is created without
                // authentication instead of with an empty password.
                if (StringUtils.isBlank(password)) {
                    password = null;
                }
                sentinelPool = new JedisSentinelPool(mastername, sentinels, poolConfig, optTimeout, password, databaseid);
                isSlaveof = true;
            } else {
                if (StringUtils.isBlank(password)) {
                    password = null;
                }
                pool = new JedisPool(poolConfig, ip, port, optTimeout, password, databaseid);
            }
        } catch (Exception e) {
            throw new RedisException("创建Redis客户端连接池异常:\n" + Tools.getStackTrace(e));
        }
    }

    /**
     * 功能描述：重建连接池，将加锁.
     */
    private void rebuild() {
        log.info("开始重建Redis连接池....");
        try {
            lock = true;
            destroy();
            build();
        } catch (Exception e) {
            log.error("重建Redis连接池异常:\n" + Tools.getStackTrace(e));
        } finally {
            lock = false;
        }
        log.info("Redis连接池重建完成！");
    }

    /**
     * 功能描述：销毁.
     */
    public void destroy() {
        if (isSlaveof) {
            if (sentinelPool != null) {
                sentinelPool.destroy();
            }
        } else {
            if (pool != null) {
                pool.destroy();
            }
        }
    }

    /**
     * 功能描述：获取连接资源.
     * @return
     * @throws RedisException
     */
    private Jedis getResource() throws RedisException {
        // lock is volatile but not held across the borrow, so a rebuild may still start between
        // this check and the borrow; rebuild runs on the calling thread, which only waits here if
        // another thread set the flag.
        if (lock) {
            log.warn("开始等待重建连接池...");
            waiting();
            log.warn("等待重建连接池结束！");
        }
        Jedis jd = null;
        try {
            if (isSlaveof) {
                jd = sentinelPool.getResource();
            } else {
                jd = pool.getResource();
            }
        } catch (Exception e) {
            errCount++;
            throw new RedisException("获取Redis连接异常", e);
        } finally {
            // Because this check is in finally, it runs after a successful borrow too, and the
            // rebuild happens before a failing call's RedisException reaches the caller; that call
            // still fails.
            if (errCount >= reconnecOfErrCount) {
                errCount = 0;
                rebuild();
            }
        }
        return jd;
    }

    /**
     * Polls the lock flag once per second; an interrupt ends the wait early and is only logged, so
     * the caller goes on to borrow anyway.
     */
    private void waiting() {
        try {
            while (lock) {
                Thread.sleep(1000);
            }
        } catch (Exception e) {
            log.error("等待获取连接异常:\n" + Tools.getStackTrace(e));
        }
    }

    /**
     * 功能描述：连接池基本信息(DEBUG:当前连接池参数信息，INFO:输出正在使用连接数).
     * @return
     */
    public String stats() {
        return stats(statsLevel);
    }

    /**
     * 功能描述：连接池基本信息(DEBUG:当前连接池参数信息，INFO:输出正在使用连接数).
     * @param level
     * @return
     */
    public String stats(int level) {
        StringBuilder sb = new StringBuilder("{");
        int activeNum = 0;
        int idleNum = 0;
        int waiterNum = 0;
        if (isSlaveof) {
            activeNum = sentinelPool.getNumActive();
            idleNum = sentinelPool.getNumIdle();
            waiterNum = sentinelPool.getNumWaiters();
        } else {
            activeNum = pool.getNumActive();
            idleNum = pool.getNumIdle();
            waiterNum = pool.getNumWaiters();
        }
        sb.append("当前使用连接数=").append(activeNum);
        sb.append(", 当前空闲连接数=").append(idleNum);
        sb.append(", 当前等待连接数=").append(waiterNum);
        if (level == STATS_DEBUG) {
            int maxIdle = poolConfig.getMaxIdle();
            int maxTotal = poolConfig.getMaxTotal();
            int minIdle = poolConfig.getMinIdle();
            long maxWaitMillis = poolConfig.getMaxWaitMillis();
            // Stays 0 only until one of the branches below fills it from the chosen pool.
            long meanBorrowWaitMillis = 0L;
            if (isSlaveof) {
                meanBorrowWaitMillis = sentinelPool.getMeanBorrowWaitTimeMillis();
            } else {
                meanBorrowWaitMillis = pool.getMeanBorrowWaitTimeMillis();
            }
            sb.append(", 最大存在连接数=").append(maxTotal);
            sb.append(", 最大空闲连接数=").append(maxIdle);
            sb.append(", 最小空闲连接数=").append(minIdle);
            sb.append(", 最大等待时间=").append(maxWaitMillis);
            sb.append(", 平均等待时间=").append(meanBorrowWaitMillis);
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * 功能描述：写数据到redis服务器key-value.
     * @param key
     * @param value  void
     * @throws RedisException
     */
    public void set(String key, String value) throws RedisException {
        Jedis jd = getResource();
        try {
            jd.set(key, value);
        } catch (Exception e) {
            throw new RedisException("Redis操作异常:" + key + "=" + value, e);
        } finally {
            jd.close();
        }
    }

    /**
     * 功能描述：incr数据到redis服务器.
     * @param key
     */
    public void incr(String key) throws RedisException {
        Jedis jd = getResource();
        try {
            jd.incr(key);
        } catch (Exception e) {
            throw new RedisException("Redis操作异常:" + key, e);
        } finally {
            jd.close();
        }
    }

    /**
     * 功能描述：读取数据key-value.
     * @param key
     * @return
     * @throws RedisException String
     */
    public String get(String key) throws RedisException {
        Jedis jd = getResource();
        try {
            return jd.get(key);
        } catch (Exception e) {
            throw new RedisException("Redis操作异常:" + key, e);
        } finally {
            jd.close();
        }
    }

    /**
     * 功能描述：删除数据key，value.
     * @param key
     * @throws RedisException void
     */
    public void del(String key) throws RedisException {
        Jedis jd = getResource();
        try {
            jd.del(key);
        } catch (Exception e) {
            throw new RedisException("Redis操作异常:" + key, e);
        } finally {
            jd.close();
        }
    }

    /**
     * 功能描述：在key对映的hashset中设置多个值.
     * @param key
     * @param hash  void
     * @throws RedisException
     */
    public void hmset(String key, Map<String, String> hash) throws RedisException {
        Jedis jd = getResource();
        try {
            jd.hmset(key, hash);
        } catch (Exception e) {
            throw new RedisException("Redis操作异常:" + key + "=" + hash.toString(), e);
        } finally {
            jd.close();
        }
    }

    /**
     * 功能描述：批量操作管道.
     * @return
     * @throws RedisException
     */
    public Pipeline getPipeline() throws RedisException {
        // 调用方用完须close()管道，连接随之归还连接池
        final Jedis jd = getResource();
        // The anonymous subclass ties the borrowed connection's lifetime to the pipeline: its
        // close releases the pipeline first and then returns the connection, even if the pipeline
        // close throws.
        Pipeline pipeline = new Pipeline() {
            @Override
            public void close() {
                try {
                    super.close();
                } finally {
                    jd.close();
                }
            }
        };
        // Binding the pipeline to this connection's client is what makes queued commands go over
        // the borrowed connection.
        pipeline.setClient(jd.getClient());
        return pipeline;
    }

    /**
     * 功能描述：在key对映的hashset中设置多个值(byte).
     * @param key
     * @param hash
     * @throws RedisException void
     */
    public void hmsetBytes(String key, Map<String, String> hash) throws RedisException {
        // Conversion happens before a connection is borrowed, so a null field or value fails here
        // without holding a pooled connection.
        Map<byte[], byte[]> mapHash = new HashMap<byte[], byte[]>();
        for (Map.Entry<String, String> entry : hash.entrySet()) {
            mapHash.put(entry.getKey().getBytes(), entry.getValue().getBytes());
        }
        Jedis jd = getResource();
        try {
            jd.hmset(key.getBytes(), mapHash);
        } catch (Exception e) {
            throw new RedisException("Redis操作异常:" + key + "=" + hash.toString(), e);
        } finally {
            jd.close();
        }
    }

    /**
     * 功能描述：读取key对映的hashset（全部）.
     * @param key
     * @return
     * @throws RedisException Map<String,String>
     */
    public Map<String, String> hgetAll(String key) throws RedisException {
        Jedis jd = getResource();
        try {
            return jd.hgetAll(key);
        } catch (Exception e) {
            throw new RedisException("Redis操作异常:" + key, e);
        } finally {
            jd.close();
        }
    }

    /**
     * 功能描述：读取key对映的hashset（按照域名）.
     * @param key
     * @return
     * @throws RedisException String
     */
    public String hget(String key, String field) throws RedisException {
        Jedis jd = getResource();
        try {
            return jd.hget(key, field);
        } catch (Exception e) {
            throw new RedisException("Redis操作异常:" + key + "." + field, e);
        } finally {
            jd.close();
        }
    }

    /**
     * 功能描述：存储key-value，同时设置time-to-live.
     * @param key
     * @param seconds
     * @param value
     * @throws RedisException void
     */
    public void setex(String key, int seconds, String value) throws RedisException {
        Jedis jd = getResource();
        try {
            jd.setex(key, seconds, value);
        } catch (Exception e) {
            throw new RedisException("Redis操作异常:" + key + "=" + value + "*" + seconds, e);
        } finally {
            jd.close();
        }
    }

    /**
     * 功能描述：根据表达式获取key列表.
     * @param key
     * @return
     * @throws RedisException Set<String>
     */
    public Set<String> keys(String key) throws RedisException {
        Jedis jd = getResource();
        try {
            return jd.keys(key);
        } catch (Exception e) {
            throw new RedisException("Redis操作异常:" + key, e);
        } finally {
            jd.close();
        }
    }

    /**
     * 功能描述：根据key设置生存时间.
     * @param key
     * @param expire
     * @throws RedisException void
     */
    public void expire(String key, int expire) throws RedisException {
        Jedis jd = getResource();
        try {
            jd.expire(key, expire);
        } catch (Exception e) {
            throw new RedisException("Redis操作异常:" + key + "*" + expire, e);
        } finally {
            jd.close();
        }
    }

    /**
     * 请参阅{@link #ip}
     */
    public String getIp() {
        return ip;
    }

    /**
     * 请参阅{@link #ip}
     */
    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * 请参阅{@link #port}
     */
    public int getPort() {
        return port;
    }

    /**
     * 请参阅{@link #port}
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * 请参阅{@link #password}
     */
    public String getPassword() {
        return password;
    }

    /**
     * 请参阅{@link #password}
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * 请参阅{@link #optTimeout}
     */
    public int getOptTimeout() {
        return optTimeout;
    }

    /**
     * 请参阅{@link #optTimeout}
     */
    public void setOptTimeout(int optTimeout) {
        this.optTimeout = optTimeout;
    }

    /**
     * 请参阅{@link #maxConnects}
     */
    public int getMaxConnects() {
        return maxConnects;
    }

    /**
     * 请参阅{@link #maxConnects}
     */
    public void setMaxConnects(int maxConnects) {
        this.maxConnects = maxConnects;
    }

    /**
     * 请参阅{@link #maxIdles}
     */
    public int getMaxIdles() {
        return maxIdles;
    }

    /**
     * 请参阅{@link #maxIdles}
     */
    public void setMaxIdles(int maxIdles) {
        this.maxIdles = maxIdles;
    }

    /**
     * 请参阅{@link #minIdles}
     */
    public int getMinIdles() {
        return minIdles;
    }

    /**
     * 请参阅{@link #minIdles}
     */
    public void setMinIdles(int minIdles) {
        this.minIdles = minIdles;
    }

    /**
     * 请参阅{@link #waitTime}
     */
    public long getWaitTime() {
        return waitTime;
    }

    /**
     * 请参阅{@link #waitTime}
     */
    public void setWaitTime(long waitTime) {
        this.waitTime = waitTime;
    }

    /**
     * 请参阅{@link #validAble}
     */
    public boolean isValidAble() {
        return validAble;
    }

    /**
     * 请参阅{@link #validAble}
     */
    public void setValidAble(boolean validAble) {
        this.validAble = validAble;
    }

    /**
     * 请参阅{@link #poolConfig}
     */
    public JedisPoolConfig getPoolConfig() {
        return poolConfig;
    }

    /**
     * 请参阅{@link #poolConfig}
     */
    public void setPoolConfig(JedisPoolConfig poolConfig) {
        this.poolConfig = poolConfig;
    }

    /**
     * 请参阅{@link #slaveof}
     */
    public String getSlaveof() {
        return slaveof;
    }

    /**
     * 请参阅{@link #slaveof}
     */
    public void setSlaveof(String slaveof) {
        this.slaveof = slaveof;
    }

    /**
     * 请参阅{@link #reconnecOfErrCount}
     */
    public int getReconnecOfErrCount() {
        return reconnecOfErrCount;
    }

    /**
     * 请参阅{@link #reconnecOfErrCount}
     */
    public void setReconnecOfErrCount(int reconnecOfErrCount) {
        this.reconnecOfErrCount = reconnecOfErrCount;
    }

    /**
     * 请参阅{@link #statsLevel}
     */
    public int getStatsLevel() {
        return statsLevel;
    }

    /**
     * Expected to be STATS_DEBUG or STATS_INFO; stats() treats any value other than STATS_DEBUG
     * like STATS_INFO.
     */
    public void setStatsLevel(int statsLevel) {
        this.statsLevel = statsLevel;
    }

    /**
     * Matches "debug" or "info" ignoring case; any other text leaves the current level unchanged,
     * and the argument must not be null.
     */
    public void setStatsLevel(String statsLevel) {
        if ("debug".equals(statsLevel.toLowerCase())) {
            this.statsLevel = STATS_DEBUG;
        } else if ("info".equals(statsLevel.toLowerCase())) {
            this.statsLevel = STATS_INFO;
        }
    }

    /**
     * 请参阅{@link #errCount}
     */
    public int getErrCount() {
        return errCount;
    }

    /**
     * 请参阅{@link #errCount}
     */
    public void setErrCount(int errCount) {
        this.errCount = errCount;
    }

    /**
     * 请参阅{@link #lock}
     */
    public boolean isLock() {
        return lock;
    }

    /**
     * 请参阅{@link #lock}
     */
    public void setLock(boolean lock) {
        this.lock = lock;
    }

    /**
     * 请参阅{@link #mastername}
     */
    public String getMastername() {
        return mastername;
    }

    /**
     * 请参阅{@link #mastername}
     */
    public void setMastername(String mastername) {
        this.mastername = mastername;
    }

    public Integer getDatabaseid() {
        return databaseid;
    }

    /**
     * Read by build only, so a new index applies to connections from the next built pool.
     */
    public void setDatabaseid(Integer databaseid) {
        this.databaseid = databaseid;
    }
}
