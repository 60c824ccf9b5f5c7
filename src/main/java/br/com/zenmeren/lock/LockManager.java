package br.com.zenmeren.lock;

import java.util.concurrent.TimeUnit;

/**
 * Gerenciador de locks distribuídos, identificados por uma chave.
 */
public interface LockManager {

    /**
     * Realiza o LOCK da chave, aguardando até obtê-lo.
     * 
     * @param key Chave do objeto
     */
    void lock(final String key);

    /**
     * Realiza o LOCK da chave, liberado sozinho ao fim do leaseTime.
     * 
     * @param key       Chave do objeto
     * @param leaseTime Tempo máximo do LOCK
     * @param timeUnit  Unidade do leaseTime
     */
    void lock(final String key, final long leaseTime, final TimeUnit timeUnit);

    /**
     * Realiza o UNLOCK da chave, se a Thread atual a detém.
     * 
     * @param key Chave do objeto
     */
    void unlock(final String key);

    /**
     * @param key Chave do objeto
     * @return true se a chave está em LOCK
     */
    boolean isLocked(final String key);

    /**
     * Tenta o LOCK da chave sem aguardar.
     * 
     * @param key Chave do objeto
     * @return true se o LOCK foi obtido
     */
    boolean tryLock(final String key);

    /**
     * Tenta o LOCK da chave, aguardando até o tempo informado.
     * 
     * @param key  Chave do objeto
     * @param time Tempo máximo de espera
     * @param unit Unidade do tempo
     * @return true se o LOCK foi obtido
     * @throws InterruptedException se a Thread for interrompida na espera
     */
    boolean tryLock(final String key, final long time, final TimeUnit unit) throws InterruptedException;

    /**
     * @return true enquanto o gerenciador não foi desligado
     */
    boolean isRunning();

    /**
     * Desliga o gerenciador de locks.
     */
    void shutdownLockManager();
}
