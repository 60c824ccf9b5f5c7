package br.com.zenmeren.lock.redis;

import br.com.zenmeren.lock.LockManager;

import java.util.concurrent.TimeUnit;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementação concreta de LockManager que utilizar uma instância Redis para
 * gerenciar os locks. Esta implementação utiliza a biblioteca Redisson (Java
 * Redis client with features of In-Memory Data Grid) para comunicar-se com o
 * Redis
 */
public class RedisLockManager implements LockManager {

    /**
     * Logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RedisLockManager.class);

    /**
     * Cliente Redisson para criação de LOCKS
     */
    private final RedissonClient client;

    /**
     * Construtor padrão da classe
     * 
     * @param client RedissonClient
     */
    public RedisLockManager(final RedissonClient client) {
        this.client = client;
    }

    @Override
    public void lock(final String key) {
        LOGGER.debug("Realizando LOCK do objeto {}", key);
        // With no lease time, Redisson keeps renewing the lock while the holder runs.
        getLock(key).lock();
        LOGGER.info("LOCK em {} realizado", key);
    }

    @Override
    public void lock(final String key, final long leaseTime, final TimeUnit timeUnit) {
        LOGGER.debug("Realizando LOCK do objeto {}", key);
        // The lock is released by itself after leaseTime, even if unlock is never called.
        getLock(key).lock(leaseTime, timeUnit);
        LOGGER.info("LOCK em {} realizado", key);
    }

    @Override
    public void unlock(final String key) {
        final RLock objectLock = getLock(key);
        if (objectLock.isLocked()) {
            // Redisson rejects a release by a thread that is not the holder, so such calls only
            // log a warning.
            if (objectLock.isHeldByCurrentThread()) {
                LOGGER.debug("Realizando UNLOCK do objeto {}", key);
                objectLock.unlock();
                LOGGER.info("UNLOCK em {} realizado", key);
            } else {
                LOGGER.warn("Tentativa de UNLOCK de {} por outra thread. Objeto se manterá em LOCK", key);
            }
        } else {
            LOGGER.info("Objeto {} já está UNLOCKED", key);
        }
        // Runs on every path, including after a failed or skipped release, so cleanup is attempted
        // even when this thread did not own the lock.
        destroy(key);
    }

    /**
     * Remove o Objeto de LOCK do Redis quando ele não está em LOCK.
     * 
     * @param key Chave do objeto
     */
    protected void destroy(final String key) {
        final RLock objectLock = getLock(key);
        LOGGER.debug("Realizando DESTROY do objeto {}", key);
        // Taking and at once releasing the lock clears it only when nobody holds it; if another
        // thread takes it between the check and tryLock, tryLock fails and the lock is left as is.
        if (objectLock != null && !objectLock.isLocked() && objectLock.tryLock()) {
            objectLock.unlock();
            LOGGER.info("DESTROY {} realizado pois não há Threads aguardando-o", key);
        } else {
            LOGGER.info("DESTROY {} Não será realizado pois outra Thread já realizou o LOCK", key);
        }
    }

    @Override
    public boolean isLocked(final String key) {
        return getLock(key).isLocked();
    }

    @Override
    public boolean tryLock(final String key) {
        // Returns at once and never waits.
        return getLock(key).tryLock();
    }

    @Override
    public boolean tryLock(final String key, final long time, final TimeUnit unit) throws InterruptedException {
        return getLock(key).tryLock(time, unit);
    }

    @Override
    public boolean isRunning() {
        // Turns false as soon as shutdown begins.
        return !getRedissonClient().isShuttingDown();
    }

    @Override
    public void shutdownLockManager() {
        LOGGER.info("Realizando Shutdown do RedissonClient");
        getRedissonClient().shutdown();
    }

    /**
     * Obtém o objeto de LOCK no Redis
     * 
     * @param key Chave da Lock
     * @return Objeto da lock
     */
    private RLock getLock(final String key) {
        LOGGER.trace("Recuperando objeto de LOCK {}", key);
        final RLock objectLock = getRedissonClient().getLock(key);
        LOGGER.trace("Objeto de LOCK {} recuperado", key);
        return objectLock;
    }

    /**
     * @return RedissonClient
     */
    private RedissonClient getRedissonClient() {
        LOGGER.trace("Recuperando RedissonClient");
        return client;
    }

    public boolean isLockedByCurrentThread(final String key) {
        return getLock(key).isHeldByCurrentThread();
    }

    protected Object getWrapperObject() {
        return getRedissonClient();
    }
}
