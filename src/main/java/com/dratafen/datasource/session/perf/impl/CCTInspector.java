/*
 * Reads a profiler snapshot's call context tree, timer and thread sections through one
 * SectionFactory and exposes the tree as records. The constructor selects the first timer and maps
 * each thread record's offset by its ID. setTimerType later moves that selection, and CCTIterator
 * uses it to pick one cumulative time per node. The flat iterators advance the single shared
 * cursor of the tree section, while depthFirstIterator reseeks it by offset on every step. That
 * walk starts at the root, follows first-child and sibling offsets, and attaches a depth to each
 * record.
 */
package com.dratafen.datasource.session.perf.impl;

import com.dratafen.datasource.sections.SectionException;
import com.dratafen.datasource.sections.prof.CallContextTree_1;
import com.dratafen.datasource.sections.prof.SectionFactory;
import com.dratafen.datasource.sections.prof.ThreadData_1;
import com.dratafen.datasource.sections.prof.TimerData_1;
import com.dratafen.datasource.session.perf.enums.EncapsulationDetail;
import com.dratafen.datasource.util.Hashing;
import com.dratafen.datasource.util.TaskUpdate;

import gnu.trove.TLongLongHashMap;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * Convenience class to iterate over CCT section for dumping purposes.
 */
public class CCTInspector
{
	private final CallContextTree_1	mCCTSection;
	private final ThreadData_1		mThreadSection;
	private final TimerData_1		mTimerSection;
	/**
	 * Maps each thread ID to the byte offset of that thread's record in the thread section, filled
	 * once by the constructor.
	 */
	private final TLongLongHashMap	mThreadMap;
	/**
	 * Position of the selected timer among the timer records, and also the index into each node's
	 * cumulative-time array, since CCTIterator reads mTimes[mTimerIndex].
	 */
	private int						mTimerIndex;
	private int						mTimerType;
	private String					mTimerName;

	public CCTInspector(SectionFactory sectionFactory, TaskUpdate updater)
	throws SectionException
	{
		mCCTSection = (CallContextTree_1) sectionFactory.getSection(CallContextTree_1.class);

		// Get the timers.
		mTimerSection = (TimerData_1) sectionFactory.getSection(TimerData_1.class);
		// toFirstRecord only positions the cursor before the first record; nextRecord is what
		// loads it, so the getters below read timer 0.
		mTimerSection.toFirstRecord();
		mTimerSection.nextRecord();
		mTimerIndex = 0;
		mTimerType = mTimerSection.getTimerType();
		mTimerName = mTimerSection.getTimerName();

		// Get the threads.
		mThreadSection = (ThreadData_1) sectionFactory.getSection(ThreadData_1.class);
		// Sized from the record count, narrowed to int, so the loop below can insert one entry per
		// thread; a repeated ID overwrites the earlier offset.
		mThreadMap = new TLongLongHashMap((int) mThreadSection.getRecordCount(), Hashing.longHashingStrategy());
		mThreadSection.toFirstRecord();
		while (mThreadSection.hasNextRecord())
		{
			mThreadSection.nextRecord();
			mThreadMap.put(mThreadSection.getDrataFenID(), mThreadSection.getRecordOffset());
		}
	}

	public EncapsulationDetail getEncapsulationDetailRequested()
	{
		// The tree section stores the level as a long; it is narrowed to int for the enum lookup.
		return EncapsulationDetail.getEncapsulationDetail((int) mCCTSection.getEncapsulationDetailRequested());
	}

	public EncapsulationDetail getEncapsulationDetailMinimum()
	{
		return EncapsulationDetail.getEncapsulationDetail((int) mCCTSection.getEncapsulationDetailMinimum());
	}

	/**
	 * Linear scan where the first record with the requested type wins and the loop counter becomes
	 * the timer index. On no match the exception leaves the previous selection untouched, but the
	 * timer cursor has still moved.
	 */
	public void setTimerType(int timerType)
	{
		mTimerSection.toFirstRecord();
		for (int i = 0; mTimerSection.hasNextRecord(); i++)
		{
			mTimerSection.nextRecord();
			if (mTimerSection.getTimerType() == timerType)
			{
				// Match!
				mTimerIndex = i;
				mTimerType = timerType;
				mTimerName = mTimerSection.getTimerName();
				return;
			}
		}

		// No matching timer type
		throw new RuntimeException("Unsupported timer type: " + timerType);
	}

	public int[] getTimerTypes()
	{
		// One slot per timer record, filled in record order.
		int[] timers = new int[(int) mTimerSection.getRecordCount()];
		int i = 0;
		mTimerSection.toFirstRecord();
		while (mTimerSection.hasNextRecord())
		{
			mTimerSection.nextRecord();
			timers[i++] = mTimerSection.getTimerType();
		}
		return timers;
	}

	public String getTimerName()
	{
		return mTimerName;
	}

	public int getTimerType()
	{
		return mTimerType;
	}

	public long getNodeCount()
	{
		return mCCTSection.getRecordCount();
	}

	public Iterator<CCTRecord> depthFirstIterator()
	{
		return new CCTDepthFirstRecordIterator();
	}

	/**
	 * Detached copy of one tree record, so callers keep its values after the section cursor moves
	 * on.
	 */
	public static class CCTRecord
	{
		private long	mOffset;
		private long	mDrataFenId;
		private long	mParentOffset;
		private long	mFirstChildOffset;
		private long	mSiblingOffset;
		private byte	mNodeType;
		private long	mNumCalls;
		private long	mNumCatches;
		private long	mNumExceptionExits;
		private long[]	mCumulTimes;
		private long	mCumulObjs;
		private long	mRecordOffset;
		private int		mDepth;

		/**
		 * Reads whatever record the section's cursor currently holds, so the caller must first
		 * have called nextRecord on the intended record. Offset and depth come from the caller
		 * because the depth-first walk knows them from its stack.
		 */
		public CCTRecord(CallContextTree_1 section, long offset, int numTimers, int depth)
		{
			mOffset = offset;
			mDrataFenId = section.getDrataFenID();
			mParentOffset = section.getParentOffset();
			mFirstChildOffset = section.getFirstChildOffset();
			mSiblingOffset = section.getSiblingOffset();
			mNodeType = section.getNodeType();
			mNumCalls = section.getNumCalls();
			mNumCatches = section.getNumCatches();
			mNumExceptionExits = section.getNumExceptionExits();
			// Sized to the timer count; the section fills one value per timer.
			mCumulTimes = new long[numTimers];
			section.getCumulTimes(mCumulTimes);
			mCumulObjs = section.getCumulObjs();
			mRecordOffset = section.getRecordOffset();
			mDepth = depth;
		}

		public long getOffset()
		{
			return mOffset;
		}

		public long getDrataFenId()
		{
			return mDrataFenId;
		}

		public long getParentOffset()
		{
			return mParentOffset;
		}

		public long getFirstChildOffset()
		{
			return mFirstChildOffset;
		}

		public long getSiblingOffset()
		{
			return mSiblingOffset;
		}

		public byte getNodeType()
		{
			return mNodeType;
		}

		public long getNumCalls()
		{
			return mNumCalls;
		}

		public long getNumCatches()
		{
			return mNumCatches;
		}

		public long getNumExceptionExits()
		{
			return mNumExceptionExits;
		}

		/**
		 * Returns the internal array itself, so changes made by the caller show up in this record.
		 */
		public long[] getCumulTimes()
		{
			return mCumulTimes;
		}

		public long getCumulObjs()
		{
			return mCumulObjs;
		}

		public long getRecordOffset()
		{
			return mRecordOffset;
		}

		public int getDepth()
		{
			return mDepth;
		}
	}

	/**
	 * Visits records in storage order, not tree order, and reports depth as -1 because this pass
	 * does not track nesting.
	 */
	private class CCTRecordIterator implements Iterator<CCTRecord>
	{
		public CCTRecordIterator()
		{
			// Put at beginning
			mCCTSection.toFirstRecord();
		}

		public boolean hasNext()
		{
			return mCCTSection.hasNextRecord();
		}

		public CCTRecord next()
		{
			mCCTSection.nextRecord();
			return new CCTRecord(mCCTSection, mCCTSection.getRecordOffset(), (int) mTimerSection.getRecordCount(), -1);
		}

		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Preorder walk driven by an explicit stack of offset and depth pairs instead of recursion, so
	 * deep trees do not grow the Java call stack.
	 */
	private class CCTDepthFirstRecordIterator implements Iterator<CCTRecord>
	{
		private class NodeElement
		{
			long	offset;
			int		depth;

			public NodeElement(long offset, int depth)
			{
				this.offset = offset;
				this.depth = depth;
			}
		}

		private Deque<NodeElement> stack = new ArrayDeque<NodeElement>();

		/**
		 * Seeded with the root at depth 0; hasNext stays true until every reachable non-recursive
		 * node has been popped.
		 */
		public CCTDepthFirstRecordIterator()
		{
			// Start with root
			stack.push(new NodeElement(mCCTSection.getRoot(), 0));
		}

		public boolean hasNext()
		{
			return !stack.isEmpty();
		}

		/**
		 * The section is repositioned by offset on each call, so the walk does not depend on where
		 * the cursor was left. The record is copied before the child chain is walked, because that
		 * walk moves the cursor to each child in turn.
		 */
		public CCTRecord next()
		{
			// Fetch the next element
			NodeElement next = stack.pop();
			mCCTSection.toOffset(next.offset);
			mCCTSection.nextRecord();
			CCTRecord rec = new CCTRecord(mCCTSection, next.offset, (int) mTimerSection.getRecordCount(), next.depth);

			// For each of the children, push onto stack
			long child = mCCTSection.getFirstChildOffset();
			// Offset 0 ends the sibling chain. Children are pushed in chain order and popped in
			// reverse: for children A, B, C, the next call returns C, then C's subtree, then B.
			while (child != 0)
			{
				mCCTSection.toOffset(child);
				mCCTSection.nextRecord();
				// Don't add recursive nodes
				if (mCCTSection.getNodeType() != 1)
				{
					stack.push(new NodeElement(child, next.depth + 1));
				}
				child = mCCTSection.getSiblingOffset();
			}
			return rec;
		}

		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}

	Iterator<CCTData> iterator()
	{
		return new CCTIterator();
	}

	public static class CCTData
	{
		public long			mDrataFenId;
		public long			mOffset;
		public long			mParentOffset;
		public byte			mNodeType;
		public PerfDataImpl	mPerfData;

		public CCTData(long dratafenId, long offset, long parentOffset, byte nodeType, PerfDataImpl perfData)
		{
			mDrataFenId = dratafenId;
			mOffset = offset;
			mParentOffset = parentOffset;
			mNodeType = nodeType;
			mPerfData = perfData;
		}
	}

	/**
	 * Storage-order pass that turns each record into CCTData carrying the cumulative time of the
	 * timer chosen by setTimerType.
	 */
	private class CCTIterator implements Iterator<CCTData>
	{
		/**
		 * Reused for every record and sized to the timer count; only the selected element is
		 * copied out.
		 */
		private long[] mTimes;

		public CCTIterator()
		{
			mTimes = new long[(int) mTimerSection.getRecordCount()];
			mCCTSection.toFirstRecord();
		}

		public boolean hasNext()
		{
			return mCCTSection.hasNextRecord();
		}

		public CCTData next()
		{
			mCCTSection.nextRecord();
			mCCTSection.getCumulTimes(mTimes);
			long cumulTime = mTimes[mTimerIndex];
			// Time spent is passed as 0; only cumulative time, calls, catches and exception exits
			// come from the record.
			return new CCTData(
					mCCTSection.getDrataFenID(),
					mCCTSection.getRecordOffset(),
					mCCTSection.getParentOffset(),
					mCCTSection.getNodeType(),
					new PerfDataImpl(
							cumulTime,
							0L, // Time spent
							mCCTSection.getNumCalls(),
							mCCTSection.getNumCatches(),
							mCCTSection.getNumExceptionExits()));
		}

		public void remove()
		{
			throw new UnsupportedOperationException();
		}

	}
}
