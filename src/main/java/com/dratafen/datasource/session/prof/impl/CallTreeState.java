/*
 * Keeps an undo stack of call tree changes (prune nodes, set start nodes) and rebuilds the shared
 * scratch call tree section after each push, pop or thread-visibility switch. Each rebuild replays
 * the whole stack, oldest change first, through a new ScratchCCTBuilder. After every rebuild or
 * reset, thread nodes are removed from the scratch tree unless thread display is on. Section
 * errors from the builder are rethrown as unchecked RuntimeExceptions.
 */
package com.dratafen.datasource.session.prof.impl;

import com.dratafen.datasource.sections.SectionException;
import com.dratafen.datasource.sections.prof.ScratchCCTBuilder;
import com.dratafen.datasource.sections.prof.ScratchCCTBuilder.CCTChange;
import com.dratafen.datasource.sections.prof.ScratchCCT_1;
import com.dratafen.datasource.sections.prof.SectionFactory;

import gnu.trove.TLongHashSet;

import java.util.Stack;

public class CallTreeState {

    private final ScratchCCT_1 mSCCT;
    private final SectionFactory mSF;

    /**
     * Holds CCTChange objects in push order; toArray returns them bottom first, so replay applies
     * the oldest change first.
     */
    private final Stack mStack;

    private boolean mShowThreads;

    public CallTreeState(final SectionFactory sf) throws SectionException {
        mSCCT = (ScratchCCT_1)sf.getSection(ScratchCCT_1.class);
        mSF = sf;
        mStack = new Stack();
        
        // mShowThreads still has its default false here, so the initial reset also strips thread
        // nodes.
        resetScratchCCT();
        
        mShowThreads = false;
    }

    private void rebuildScratchCCT(final CCTChange[] changes) {
        try {
            final ScratchCCTBuilder builder = new ScratchCCTBuilder( mSF );
            builder.rebuildScratchCCT(mSCCT, changes );
            
        } catch (SectionException se) {
            throw new RuntimeException(se);
        }
        
        // Threads are removed from the freshly built tree, so they come back only when a later
        // rebuild runs with mShowThreads true.
        if (mShowThreads == false) {
            mSCCT.removeThreads();
        }
    }
    
    private void resetScratchCCT() {
        try {
            final ScratchCCTBuilder builder = new ScratchCCTBuilder( mSF );
            builder.resetScratchCCT(mSCCT);
            
        } catch (SectionException se) {
            throw new RuntimeException(se);
        }
        
        if (mShowThreads == false) {
            mSCCT.removeThreads();
        }
    }
    
    /**
     * undo the last change
     * 
     * @return the undone change, or a no-op change if there was nothing to undo
     */
    public CCTChange undo() {
        if (mStack.size() == 0)
            return new NOP();

        // Example: with stack [prune A, start B], undo returns start B and rebuilds from [prune A]
        // alone.
        final CCTChange change = (CCTChange)mStack.pop();

        final CCTChange[] changes = (CCTChange[])mStack.toArray(new CCTChange[mStack.size()]);
        rebuildScratchCCT(changes);
        
        return change;
    }
    
    public void setThreadVisibility(boolean showThreads) {
        // Setting the current value again skips the rebuild.
        if(mShowThreads != showThreads) {
            mShowThreads = showThreads;
            
            
            final CCTChange[] changes = (CCTChange[])mStack.toArray(new CCTChange[mStack.size()]);
            rebuildScratchCCT(changes);
        }
    }
    
    public boolean canPruneOrSetStartNodes(long[] ids) {
        // Returns false when any given ID equals the root's offset; duplicates in ids do no harm
        // because they go through a set.
        return !new TLongHashSet(ids).contains(mSCCT.getRootOffset());
    }
    
    public void prune(final long[] ids) {
        // Pushing before rebuilding makes the new change the last one replayed, on top of all
        // earlier ones.
        mStack.push(new PruneNodes(ids));

        final CCTChange[] changes = (CCTChange[])mStack.toArray(new CCTChange[mStack.size()]); 
        rebuildScratchCCT(changes);
    }

    public void setStartNodes(final long[] ids) {
        mStack.push(new SetStartNodes(ids));

        final CCTChange[] changes = (CCTChange[])mStack.toArray(new CCTChange[mStack.size()]);
        rebuildScratchCCT(changes);
    }

    public void reset() {
        // When threads are shown and nothing has been pushed, nothing happens; otherwise the stack
        // empties and the tree is reset. The visibility setting itself is kept.
        if (mShowThreads == false || mStack.size() > 0) {
            mStack.clear();
            resetScratchCCT();
        }
    }
    
    /**
     * Keeps the ID array exactly as passed in.
     */
    private static abstract class AbstractCCTChange implements CCTChange {
        private long[] mIDs;
        
        protected AbstractCCTChange(final long[] ids) {
            mIDs = ids;
        }

        // IDs are node IDs
        public int getIDType() {
            return 0;
        }

        public long[] getIDs() {
            return mIDs;
        }
        
        abstract public int getOperationType();
    }

    private static class NOP extends AbstractCCTChange {

        NOP() {
            // A no-op carries no IDs, so getIDs returns null.
            super(null);
        }

        // no-op operation
        public int getOperationType() {
            return 0;
        }
    } 

    private static class PruneNodes extends AbstractCCTChange {

        PruneNodes(final long[] ids) {
            super(ids);
        }
        
        // prune operation
        public int getOperationType() {
            return 2;
        }
    } 

    private static class SetStartNodes extends AbstractCCTChange {

        SetStartNodes(final long[] ids) {
            super(ids);
        }
        
        // set-start-nodes operation
        public int getOperationType() {
            return 3;
        }
    } 
}
