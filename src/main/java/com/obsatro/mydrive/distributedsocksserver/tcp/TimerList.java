package com.obsatro.mydrive.distributedsocksserver.tcp;

/**
 * This implementation keeps the timers in a linked-list, sorted by expiry time.
 */
public class TimerList {
	private TimerTask mHead = null;

	static public boolean DEBUG = false;
	
	/**
	 * Creates a TimerTask.
	 *
	 * @param timeInSec the delay in seconds
	 * @param runnable  the task to execute after the delay.
	 * @return a TimerTask
	 */
	TimerTask createTimer(int timeInSec, Runnable runnable) {
		// Zero is allowed; such a timer is already due.
		if (timeInSec < 0)
			throw new IllegalArgumentException("Invalid time: " + timeInSec);
		if (runnable == null) throw new IllegalArgumentException("Runnable may not be null");

		TimerTask t = new TimerTask(timeInSec, runnable);
		addToList(t);
		return t;
	}

	/**
	 * Returns the first TimerTask in the chain of timers.
	 * If there is no TimerTask in the chain then null is returned.
	 *
	 * @return a TimerTask, or null
	 */
	TimerTask getFirst() {
		return mHead;
	}

	/**
	 * Returns the last TimerTask in the chain of timers.
	 * If there is no TimerTask in the chain then null is returned.
	 *
	 * @return a TimerTask, or null
	 */
	TimerTask getLast() {
		TimerTask t = mHead;
		if (t == null) return null;

		while (t.mNext != null) t = t.mNext;
		return t;
	}

	int size() {
		TimerTask t = mHead;
		int cnt = 0;
		while (t != null) {
			cnt++;
			t = t.mNext;
		}
		return cnt;
	}

	/**
	 * Tells if there are any timers in the list.
	 *
	 * @return true if there are active timers
	 */
	boolean hasActiveTimers() {
		return (mHead != null);
	}

	/**
	 * Retrieve the amount of time till next timer is expired.
	 *
	 * @return time in ms for the first timer, or 0 if there is no timer
	 */
	long getDelayFirstTimerInMS() {
		long delay = 0;
		if (mHead != null) { // Is a timer active?
			delay = mHead.getDelayLeft();
			// Clamped to at least 1 so that 0 always means no timer, even for overdue ones.
			if (delay <= 0) delay = 1; // 1ms should be passed in case the timer expires exactly
		}
		return delay;
	}

	/**
	 * Clear the entire TimerList.
	 */
	void clear() {
		while (mHead != null) {
			// cancel() unlinks the head, so each pass shrinks the list.
			mHead.cancel();
		}
	}

	private void addToList(TimerTask newTimer) {
		if (newTimer == null) throw new IllegalArgumentException("TimerTask is null");

		sanityCheck();

		if (mHead == null) { // nothing to check, it's the first timer
			mHead = newTimer;

		} else {
			// Using >= places a new timer after existing ones with the same expiry.
			if (newTimer.mExpiry >= mHead.mExpiry) {
				// newTimer is larger than the current head... now walk through the list to find a slot
				TimerTask tmp = mHead;
				TimerTask next = null;
				for (;;) {
					if (newTimer.mExpiry < tmp.mExpiry) {
						next = tmp;
						break;
					}
					if (tmp.mNext == null) {
						// add to tail
						tmp.mNext = newTimer;
						newTimer.mPrev = tmp;
						sanityCheck();
						return;
					}
					tmp = tmp.mNext;
				}
				// Insert before 'next'
				TimerTask prev = next.mPrev; // can't be null
				prev.mNext = newTimer;
				newTimer.mNext = next;
				next.mPrev = newTimer;
				newTimer.mPrev = prev;

			} else {
				// newTimer is smallest, it becomes the new head
				newTimer.mNext = mHead;
				mHead.mPrev = newTimer;
				mHead = newTimer;
			}
		}

		sanityCheck();
	}

	/**
	 * We do NOT deallocate the TimerTask.
	 * (JVM GC will take care of that)
	 */
	private void removeFromList(TimerTask t) {
		if (t == null) throw new IllegalArgumentException("TimerTask is null");

		sanityCheck();

		TimerTask next = t.mNext;
		TimerTask prev = t.mPrev;
		if (prev == null) {
			// We're the head
			if (next == null) {
				mHead = null; // There is no mNext
			} else {
				mHead = next;
				next.mPrev = null;
			}
		} else {
			// The timer is the n-th timer in the list
			prev.mNext = next;
			if (next != null) {
				next.mPrev = prev;
			}
		}

		sanityCheck();
	}

	private static final long now() {
		return java.lang.System.currentTimeMillis();
	}

	private void sanityCheck() {
		// Walks the whole list, so it is only run when DEBUG is set.
		if (!DEBUG) return;

		TimerTask t = mHead;
		if (t == null) return;

		if (t.mPrev != null) throw new IllegalStateException("Prev in head must be null");
		while (t.mNext != null) {
			if (t.mNext.mPrev != t) throw new IllegalStateException("Prev in next must point to me");
			t = t.mNext;
		}
		if (t.mNext != null) throw new IllegalStateException("Next in last must be null");
	}

	public class TimerTask {
		private final Runnable mRunnable;
		private long mExpiry = 0;
		private TimerTask mPrev = null;
		private TimerTask mNext = null;

		private TimerTask(int timeInSec, Runnable runnable) {
			// Millisecond deadline; for example 5 s at now=1000 gives 6000.
			mExpiry = TimerList.now() + (timeInSec * 1000);
			mRunnable = runnable;
		}

		long getDelayLeft() {
			return getDelayLeft(now());
		}

		boolean isExpired() {
			return getDelayLeft() <= 0;
		}

		boolean isExpired(long now) {
			return getDelayLeft(now) <= 0;
		}

		long getDelayLeft(long now) {
			return mExpiry - now;
		}

		/**
		 * Cancel (i.e. remove) the timer from the TimerList / timer-chain.
		 * Note that the timer object is not deallocated. JVM GC will do this job.
		 */
		void cancel() {
			// mExpiry 0 marks a cancelled timer, so a second cancel does nothing.
			if (mExpiry == 0) return;
			TimerList.this.removeFromList(this);
			mExpiry = 0;
			mPrev = null;
			mNext = null;
		}

		void executeRunnable() {
			// Unlinked before running, so the runnable can add or cancel timers on a consistent
			// list.
			cancel();
			mRunnable.run();
		}

		TimerTask getNext() {
			return mNext;
		}

		TimerTask getPrevious() {
			return mPrev;
		}
	}
}
