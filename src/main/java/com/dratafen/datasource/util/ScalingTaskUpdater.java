package com.dratafen.datasource.util;

/**
 * After mActual calls to update(), the delegate has received exactly mExpected updates, spread
 * evenly; main checks this.
 */
public class ScalingTaskUpdater 
{
	private TaskUpdate mUpdater;
	private int mExpected;
	private long mActual;
	private UpdateStrategy mUpdateStrategy;

	
	private interface UpdateStrategy
	{
		public void update();
	}
	
	
	private class NullUpdateStrategy implements UpdateStrategy
	{
		public void update() {}
	}
	
	
	private class ActualEqualsExpected implements UpdateStrategy
	{
		public void update()
		{
			mUpdater.update();
		}
	}
	
	
	private class ActualLessThanExpected implements UpdateStrategy
	{
		private long calls = 0;
		private double updates = .5;
		/**
		 * Here mActual < mExpected, so one call may forward several updates. Expected 5, actual 2:
		 * incr 0.4, first call forwards 2, second 3.
		 */
		private double incr = ((double)mActual)/mExpected;
		
		public void update()
		{
			calls++;
			while ((int)(updates*incr) < calls) 
			{
				updates++;
				mUpdater.update();
			}
		}
	}
	
	private class ActualGreaterThanExpected implements UpdateStrategy
	{
		/**
		 * The half start leaves the final product at mExpected plus under one half, so rounding
		 * cannot lose the last update. Expected 3, actual 10: updates fire on calls 3, 7 and 10.
		 */
		private double calls = .5;
		private int updates = 0;
		private double incr = ((double)mExpected)/mActual;
		
		public void update()
		{
			calls++;
			if ((long)(calls*incr) > updates) 
			{
				updates++;
				mUpdater.update();
			}
		}
	}
	

	/**
	 * Creates a scaling task updater.
	 * 
	 * @param updater task updater to which to proxy update calls; if null, updates are ignored
	 * @param expected >= 0 number of times {@link ScalingTaskUpdater#update()} will be called
	 * @param actual != 0 number of times {@link TaskUpdate#update()} should be called after calling
	 * {@link ScalingTaskUpdater#update()} expected times. The instance can call {@link TaskUpdate#update()}
	 * more or fewer times depending on whether actual is greater or less than expected.
	 * 
	 * @note This implementation depends on actual having the same resolution as expected.
	 * E.g. it won't work if actual is a double and expected is an integer since the integer part of actual
	 * will be some accumulated value of expected while the fractional part will be incremented by 1 each 
	 * time.
	 */
	public ScalingTaskUpdater(TaskUpdate updater, int expected, long actual) 
	{
		mUpdater = updater;
		mActual = actual;
		mExpected = expected;
		// The counts must be assigned before a strategy is built, since each strategy's incr
		// initializer reads them.
		if (mUpdater == null)
			mUpdateStrategy = new NullUpdateStrategy();
		else
			switch (Long.signum(mActual - mExpected)) {
			case 1:
				mUpdateStrategy = new ActualGreaterThanExpected();
				break;
			case 0:
				mUpdateStrategy = new ActualEqualsExpected();
				break;
			case -1:
				mUpdateStrategy = new ActualLessThanExpected();
				break;
			default:
				assert(false);
			}
	}
	

	/**
	 * A null updater gives a count of 0, and updates are ignored.
	 */
	public ScalingTaskUpdater(TaskUpdate updater, long actual) 
	{ this(updater, updater == null ? 0 : updater.getExpectedUpdates(), actual); }
	

	/**
	 * Call {@link TaskUpdate#update()} as necessary such that it will have been 
	 * called expected times after actual calls to
	 * this method.
	 * 
	 * @param n > 0 actual number of updates
	 */
	public void update(final int n) {
		// An n of zero or less forwards nothing.
		for (int i = 0; i < n; i++)
			mUpdateStrategy.update();
	}
	
	
	/**
	 * Does the same thing as update(int n) with n = 1.
	 */
	public void update() {
		mUpdateStrategy.update();
	}

	public static void main(String[] args) {
		TaskUpdate update = new TaskUpdate() {
			
			private int called;
			private int expected;
			
			public boolean cancelled() { return false; }
			public void finishExpectedUpdates() { }
			public int getExpectedUpdates() { return expected; }
			public void reset() { }
			public void setExpectedUpdates(int expectedUpdates) {
				this.expected = expectedUpdates;
			}
			public void setMax(int max) { }
			public void update(int n) {for (int i = 0; i < n; i++) update();}
			public void update() {expected--;assert(expected >= 0) : "update called too many times.";called++;}
		};

		// The delegate's assert, when enabled, catches over-updating; a non-zero countdown catches
		// under-updating.
		for (int actual = 1; actual < 100000; actual++) {
			for (int expected = 89; expected < 114; expected++) {
				update.setExpectedUpdates(expected);
				ScalingTaskUpdater scaledUpdate = new ScalingTaskUpdater(update, actual);
				
				for (int i = 0; i < actual; i++) {
					scaledUpdate.update();
				}
				
				if (update.getExpectedUpdates() != 0) {
					System.out.println("Failure: expected = " + expected + " actual = " + actual);
					System.exit(1);
				}
			}
			if (actual % 1000 == 0) {
				if (actual % 10000 == 0) { 
					System.out.print("*");
				}
				else {
					System.out.print("-");
				}
				System.out.flush();
			}
		}
		
		System.out.println();
	}
}
