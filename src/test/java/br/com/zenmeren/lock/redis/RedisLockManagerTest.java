/*
 * Runs RedisLockManager against a local Redis server. The single-thread executor and a second
 * Redisson client act as other lock owners. JUnit builds fresh fields for each test, tearDown
 * releases the executor and client afterwards, and the random key keeps runs from sharing a lock
 * name.
 */
package br.com.zenmeren.lock.redis;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.lock.LockManager;

import java.lang.reflect.Proxy;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.redisson.Redisson;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;

/**
 * Testes de RedisLockManager contra o Redis local (127.0.0.1:6379).
 */
public class RedisLockManagerTest {

    private final RedissonClient client = Redisson.create();
    private final RedisLockManager manager = new RedisLockManager(client);
    private final ExecutorService outraThread = Executors.newSingleThreadExecutor();
    private final String key = "teste-" + UUID.randomUUID();

    @After
    public void tearDown() {
        outraThread.shutdownNow();
        client.shutdown();
    }

    @Test
    public void lockBloqueiaOutroClienteAteUnlock() {
        final RedissonClient outroClient = Redisson.create();
        try {
            final LockManager outro = new RedisLockManager(outroClient);
            manager.lock(key);
            assertTrue(manager.isLocked(key));
            assertTrue(manager.isLockedByCurrentThread(key));
            // The second client is a different owner, so tryLock returns false at once while
            // manager holds the key.
            assertFalse(outro.tryLock(key));
            manager.unlock(key);
            assertFalse(manager.isLocked(key));
            assertFalse(manager.isLockedByCurrentThread(key));
        } finally {
            outroClient.shutdown();
        }
    }

    @Test
    public void lockComLeaseTimeExpiraSozinho() throws Exception {
        manager.lock(key, 500, TimeUnit.MILLISECONDS);
        assertTrue(manager.isLocked(key));
        // One second is twice the 500 ms lease, leaving margin for Redis to expire the key.
        Thread.sleep(1000);
        assertFalse(manager.isLocked(key));
    }

    @Test
    public void unlockSoLiberaQuemDetemOLock() throws Exception {
        manager.lock(key);
        // The unlock runs on the executor thread, which does not own the lock, so the key must
        // stay locked; get() waits for that call to finish first.
        outraThread.submit(() -> manager.unlock(key)).get();
        assertTrue(manager.isLocked(key));
        manager.unlock(key);
        // The second unlock hits an already free key and must not throw.
        manager.unlock(key);
        assertFalse(manager.isLocked(key));
        // outra thread toma o lock logo após o isLocked do DESTROY
        final RLock real = client.getLock(key);
        // Every call is forwarded to the real lock, but a false isLocked result makes the executor
        // thread take the real lock before returning.
        final Object espiao = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {RLock.class}, (p, m, a) -> {
            final Object r = m.invoke(real, a);
            if (m.getName().equals("isLocked") && r.equals(false)) {
                outraThread.submit(() -> real.lock()).get();
            }
            return r;
        });
        // Every client method returns the spying lock, so whatever RedisLockManager fetches goes
        // through it.
        final LockManager comEspiao = new RedisLockManager((RedissonClient) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {RedissonClient.class}, (p, m, a) -> espiao));
        comEspiao.lock(key);
        comEspiao.unlock(key);
        assertTrue(manager.isLocked(key));
    }

    @Test
    public void tryLockFalhaEnquantoOutraThreadDetemOLock() throws Exception {
        outraThread.submit(() -> manager.lock(key, 500, TimeUnit.MILLISECONDS)).get();
        assertFalse(manager.tryLock(key));
        assertFalse(manager.tryLock(key, 100, TimeUnit.MILLISECONDS));
        // The 5 s wait outlasts the 500 ms lease from the other thread, so the lock frees and is
        // acquired.
        assertTrue(manager.tryLock(key, 5, TimeUnit.SECONDS));
        manager.unlock(key);
        assertTrue(manager.tryLock(key));
        manager.unlock(key);
    }

    @Test
    public void shutdownEncerraOLockManager() {
        assertTrue(manager.isRunning());
        manager.shutdownLockManager();
        assertFalse(manager.isRunning());
    }
}
