package internal.atlaslite.jcce.util;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A read-write lock whose lock states release the lock they took when closed.
 */
public class ReadWriteLock {
	/**
	 * A held lock; {@link #close()} releases it.
	 */
	public static final class LockState implements AutoCloseable {
		private final Lock m_lock;

		private LockState(final Lock lock) {
			m_lock = lock;
			m_lock.lock();
		}

		/**
		 * Releases the lock.
		 */
		@Override
		public void close() {
			m_lock.unlock();
		}
	}

	private final ReentrantReadWriteLock m_lock = new ReentrantReadWriteLock();

	/**
	 * Takes the read lock.
	 *
	 * @return the held lock state
	 */
	public LockState lockForRead() {
		return new LockState(m_lock.readLock());
	}

	/**
	 * Takes the write lock.
	 *
	 * @return the held lock state
	 */
	public LockState lockForWrite() {
		return new LockState(m_lock.writeLock());
	}
}
