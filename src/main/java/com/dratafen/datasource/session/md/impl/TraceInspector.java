/*
 * Builds and queries allocation stack traces from a trace section that stores each trace as a
 * chain of frame entries linked by file offsets. addTrace walks a chain once, caches one
 * TraceRecord per frame offset in mTraceRecordMap, records every frame's method ID in mMethods,
 * then moves the trace ID past frames that only take part in building the object, so the returned
 * ID points at the allocating method. TraceRecords resolve their callers lazily through the same
 * map, so a suffix shared by several traces is stored once. The inner TraceMatcher keeps the trace
 * IDs returned by addTrace and filters them by regular expressions over class and method names.
 */
package com.dratafen.datasource.session.md.impl;

import com.dratafen.datasource.sections.md.AllocationTraces_1;
import com.dratafen.datasource.session.md.trace.TraceElement;
import com.dratafen.datasource.util.Hashing;
import com.dratafen.util.GeneralUtils;

import gnu.trove.TLongArrayList;
import gnu.trove.TLongHashSet;
import gnu.trove.TLongIterator;
import gnu.trove.TLongObjectHashMap;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class TraceInspector {
    
    private final ClassInspector mClassInspector;
    private final AllocationTraces_1 mTraces;
    /**
     * Maps a frame offset to its record; an offset can also map to EMPTY_TRACE when no allocating
     * frame is found.
     */
    private final TLongObjectHashMap<TraceRecord> mTraceRecordMap = 
            new TLongObjectHashMap<TraceRecord>(Hashing.longHashingStrategy());
    /**
     * Every method ID seen in a frame; the method ID of EMPTY_TRACE is not added here.
     */
    private final TLongHashSet mMethods = new TLongHashSet();
    /**
     * Shared record for traces with no usable frame. Its offset starts at 0 and is set by the
     * first trace that needs it, so all later empty traces resolve to that one ID.
     */
    private final TraceRecord EMPTY_TRACE;
    
    TraceInspector(ClassInspector ci, AllocationTraces_1 at){
        mClassInspector = ci;
        mTraces = at;
        EMPTY_TRACE = new TraceRecord(
                ci.getUnknownMethodID(),
                -1, 0, 0);
    }
    
    /**
     * The trace section is optional, and getTraceRecord throws without it, so callers should check
     * this first.
     */
    boolean hasTraces(){ return mTraces != null; }
    
    private TraceRecord getTraceRecord(long traceOffset){
        if ( mTraces == null ){
            throw new IllegalArgumentException(
                    "trace information not available");
        }
        // Offset 0 ends a chain, so it can never name a record.
        if ( traceOffset == 0 ){
            throw new IllegalArgumentException(
                    "Invalid trace offset: "+ traceOffset);
        }
        TraceRecord tr = mTraceRecordMap.get(traceOffset);
        assert tr != null;
        return tr;
    }
    
    /**
     * Two traces are equal when they have the same number of frames and each pair of frames has
     * the same method ID and line. Identical IDs return true without a lookup, and the length
     * check lets the loop stop early on most mismatches.
     */
    public boolean compareTraces(long trace1, long trace2){
        if ( trace1 == trace2 ){
            return true;
        }
        TraceRecord t1 = getTraceRecord(trace1);
        TraceRecord t2 = getTraceRecord(trace2);
        if ( t1 == null || t2 == null ||
                (t1.getTraceElements().length != t2.getTraceElements().length) ){
            return false;
        }
        while ( t1 != null && t2 != null ){
            if ( t1.getMethodID() != t2.getMethodID() ){
                return false;
            }
            if ( t1.getLine() != t2.getLine() ){
                return false;
            }
            t1 = t1.next();
            t2 = t2.next();
            // Both chains end together here; the length check above makes a one-sided end
            // unlikely, but it still falls through to false.
            if ( t1 == null && t2 == null ){
                return true;
            }
        }
        return false;
    }
    
    public TraceElement[] getTrace(long traceID){
        if ( traceID == 0 ){
            throw new IllegalArgumentException(
                "Invalid trace ID: "+ traceID);
        }
        // A miss falls back to getTraceRecord, which throws when the trace section is missing.
        TraceRecord tr = mTraceRecordMap.get(traceID);
        
        if ( tr == null ){
             tr = getTraceRecord(traceID);
        }
        
        // EMPTY_TRACE has one placeholder element internally, so it is reported as zero frames
        // instead.
        if ( tr == EMPTY_TRACE ){
            return new TraceElement[0];
        }
        return tr.getTraceElements();
    }
    
    /**
     * The returned ID can differ from traceID: it is the offset of the allocating frame chosen by
     * adjustTrace, and later lookups and matches must use it. Frame records are created only for
     * offsets not yet in the map, so a chain that joins a cached suffix stops there.
     */
    long addTrace(long classID, long traceID){
        long traceOffset = traceID;
        mTraces.toTrace(traceOffset);
        long nextOffset = mTraces.getNextOffset();
        // A chain whose first entry already has no successor holds only the thread entry and no
        // frame, so the ID maps straight to EMPTY_TRACE.
        if ( nextOffset == 0 && ! mTraceRecordMap.contains(traceID) ){
            mTraceRecordMap.put(traceID, EMPTY_TRACE);
            if ( EMPTY_TRACE.mOffset == 0 ){
                EMPTY_TRACE.mOffset = traceOffset;
            }
            mTraceMatcher.addTrace(traceID);
            return traceID;
        }

        long threadOffset = 0;
        
        while ( nextOffset != 0 && ! mTraceRecordMap.contains(traceOffset) ){

            // A method ID of 0 means the frame's method could not be resolved, so it falls back to
            // the inspector's unknown method.
            long methodID = mTraces.getMethodDrataFenID();
            if ( methodID == 0 ){
                methodID =  mClassInspector.getUnknownMethodID();
            }
            int lineNumber = mTraces.getLineNumber();

            mMethods.add(methodID);
            
            // Reading one entry ahead shows whether the next entry is the thread entry. Example:
            // chain 100 -> 200 -> 300 with 300 last: the frame at 200 is stored with next 0,
            // threadOffset becomes 300, and the loop ends because both offsets become 0.
            mTraces.toTrace(nextOffset);

            // the last element of the chain is the thread entry, not a frame
            if ( mTraces.getNextOffset() == 0 ){
                threadOffset = nextOffset;
                nextOffset = 0;
            }
            // nextOffset may point at a record that is not built yet or that another trace already
            // built; next() resolves it only when it is used.
            TraceRecord tr = new TraceRecord(methodID, lineNumber, 
                    traceOffset, nextOffset);
            mTraceRecordMap.put(traceOffset, tr);

            traceOffset = nextOffset;
            nextOffset = mTraces.getNextOffset();
        }
        
        // Runs after the loop so that every frame of the chain is in the map before adjustTrace
        // walks it with next().
        TraceRecord allocatingMethod = adjustTrace(classID, traceID);
        
        // Every frame was skipped, so the trace gets the shared empty record, using the thread
        // entry's offset as its ID if none is set yet.
        if ( allocatingMethod == null ){
            allocatingMethod = EMPTY_TRACE;
            if ( EMPTY_TRACE.mOffset == 0 ){
                EMPTY_TRACE.mOffset = threadOffset;
            }
        }
        
        traceID = allocatingMethod.getOffset();
        
        mTraceRecordMap.put(traceID, allocatingMethod);
        mTraceMatcher.addTrace(traceID);
        return traceID;
    }

    /**
     * Walks from the top frame toward the caller to find the frame that allocated an object of
     * classID. It first skips frames the inspector marks with isDrataFenMethodID. Without
     * constructor data it skips at most one frame, the one matching getObjectInitID. With
     * constructor data it climbs through chained constructor calls. Returns null if the chain runs
     * out.
     */
    private TraceRecord adjustTrace(long classID, long traceID){
        TraceRecord curr = mTraceRecordMap.get(traceID);
        
        while ( curr != null &&
                mClassInspector.isDrataFenMethodID(curr.getMethodID())){
            curr = curr.next();
        }
        
        if ( ! mClassInspector.hasConstructorInfo()){
            if ( curr != null &&
                    curr.getMethodID() ==
                        mClassInspector.getObjectInitID()){
                curr = curr.next();
            }
            return curr;
        }
        
        while ( curr != null ){
            long currID = curr.getMethodID();
            
            ClassInspector.ConstructorInfo[] info = 
                    mClassInspector.getMethodConstructorInfo(currID);
            
            // A method with no constructor data is treated as the allocating frame.
            if ( info == null ){
                return curr;
            }
            
            TraceRecord caller = curr.next();
            
            if ( caller == null ){
                return curr;
            }
             
            long callerID = caller.getMethodID();
            
            info = mClassInspector.getMethodConstructorInfo(callerID);
             
            // The caller has no constructor data, so the caller is taken as the allocating frame.
            if ( info == null ){
                curr = caller;
                return curr;
            }
            
            boolean found = false;
            // The caller creates classID directly, so it is the allocating frame.
            for ( int i=0; ! found && i < info.length; i++ ){
                if ( info[i].isPossibleNew() && 
                        info[i].getClassID() == classID ){
                    curr = caller;
                    found = true;
                }
            }
            
            if ( found ){
                return curr;
            }
            
            // The caller calls the current method as a constructor, so it is part of the same
            // construction; the loop moves up and checks again. Example: frames C1 <- C2 <- M,
            // where C2's data lists C1 and M has no data: curr becomes C2, then M is returned.
            for ( int i=0; ! found && i < info.length; i++ ){
                if ( info[i].getMethodID() == currID ){
                    curr = caller;
                    found = true;
                }
            }
            if ( ! found ){
                curr = caller;
                return curr;
            }
        }
        return curr;
    }
    
    long[] matchTraces(String[] classRegexp, String[] methodRegexp, 
            boolean deepTraces){
        return mTraceMatcher.matchingTraces(classRegexp, methodRegexp, 
                deepTraces);
    }
    
    /**
     * Counts distinct frame methods, not traces.
     */
    public int getMethodCount(){
        return mMethods.size();
    }
    
    long[] matchMethods(String[] methodRegexp, boolean deepTraces){
        return mTraceMatcher.matchMethods(methodRegexp, deepTraces);
    }
    
    long[] matchClasses(String[] matchClasses, boolean deepTraces){
        return mTraceMatcher.matchClasses(matchClasses, deepTraces);
    }
    
    /**
     * Matches method IDs from mMethods, not traces. The two arrays are index-aligned pairs: with
     * both given, a method matches when class pattern i and method pattern i both match for the
     * same i. If both are null, every known method is returned. Patterns must match the whole
     * name.
     */
    long[] matchMethods(String[] classRegexp, String[] methodRegexp) {
        assert classRegexp == null || methodRegexp == null || 
                classRegexp.length == methodRegexp.length;
        if ( classRegexp == null && methodRegexp == null ){
            return mMethods.toArray();
        }
        Matcher[] classMatchers = null;
        Matcher[] methodMatchers = null;
        
        if ( classRegexp != null ){
            classMatchers = new Matcher[classRegexp.length];
            for ( int i=0; i < classMatchers.length; i++ ) {
                // Each Matcher is compiled once and reused through reset for every candidate name.
                classMatchers[i] = Pattern.compile(classRegexp[i]).matcher("");
            }
        }
        if ( methodRegexp != null ){
            methodMatchers = new Matcher[methodRegexp.length];
            for ( int i=0; i < methodMatchers.length; i++ ) {
                methodMatchers[i] = Pattern.compile(
                        methodRegexp[i]).matcher("");
            }
        }
        
        TLongArrayList matched = new TLongArrayList();
        for ( TLongIterator iter = mMethods.iterator(); iter.hasNext(); ){
            
            long methodID = iter.next();
            
            if ( classMatchers != null && methodMatchers != null ){
                
                long classID = mClassInspector.getMethodClassID(methodID);
                String className = mClassInspector.getName(classID);
                String methodName = mClassInspector.getMethodName(methodID);
                for ( int i=0; i < classMatchers.length; i++ ){
                    if ( classMatchers[i].reset(className).matches() &&
                            methodMatchers[i].reset(methodName).matches() ){
                        matched.add(methodID);
                        // The break keeps each method in the result at most once, even if several
                        // patterns match.
                        break;
                    }
                }
                
            } else if ( classMatchers != null ){
                
                long classID = mClassInspector.getMethodClassID(methodID);
                String className = mClassInspector.getName(classID);
                for ( int i=0; i < classMatchers.length; i++ ){
                    if ( classMatchers[i].reset(className).matches() ){
                        matched.add(methodID);
                        break;
                    }
                }
                
            } else if ( methodMatchers != null ){
                
                String methodName = mClassInspector.getMethodName(methodID);
                for ( int i=0; i < methodMatchers.length; i++ ){
                    if ( methodMatchers[i].reset(methodName).matches() ){
                        matched.add(methodID);
                        break;
                    }
                }
            }
        }
        
        return matched.toNativeArray();
    }
    
    /**
     * Keeps, in insertion order and without duplicates, the trace IDs returned by addTrace, and
     * filters them by pattern. Each trace is added to a result at most once, and results keep the
     * order in which traces were added.
     */
    private class TraceMatcher {
        
        /**
         * Used only to reject duplicates in constant time; mTraceEntries gives the order.
         */
        private TLongHashSet mKnownTraces = new TLongHashSet(
                Hashing.longHashingStrategy());
        private TLongArrayList mTraceEntries = new TLongArrayList();
        
        private void addTrace(long traceID){
            if ( mKnownTraces.contains(traceID) ){
                return;
            }
            
            mKnownTraces.add(traceID);
            mTraceEntries.add(traceID);
        }
        
        /**
         * A trace matches when any pattern fully matches the name of its allocating frame or, with
         * deepTraces, of any caller frame. Each pattern is checked on the top frame first and then
         * down the chain before the next pattern is tried.
         */
        private long[] matchMethods(String[] regexp, boolean deepTraces){
            
            Matcher[] matchers = new Matcher[regexp.length];
            
            for ( int i=0; i < matchers.length; i++ ){
                matchers[i] = Pattern.compile(regexp[i]).matcher("");
            }
            
            TLongArrayList matches = new TLongArrayList();
            
            for ( int i=0; i < mTraceEntries.size(); i++ ){
                long traceID = mTraceEntries.get(i);
                
                for ( int j = 0; j < matchers.length; j++ ){
                    TraceRecord tr = getTraceRecord(traceID);
                    
                    if ( matchers[j].reset(tr.getMethodName()).matches() ){
                        matches.add(mTraceEntries.get(i));
                        break;
                    }
                    if ( deepTraces ){
                        boolean matchedTrace = false;
                        tr = getTraceRecord(traceID);
                        for ( tr = tr.next(); tr != null; tr = tr.next() ){
                            if ( matchers[j].reset(tr.getMethodName()).
                                    matches() ){
                                matches.add(traceID);
                                matchedTrace = true;
                                break;
                            }
                        }
                        if ( matchedTrace ){
                            break;
                        }
                    }
                }
            }
            return matches.toNativeArray();
        }
        
        /**
         * Same search as matchMethods, but applied to each frame's class filter name from the
         * class inspector.
         */
        private long[] matchClasses(String[] regexp, boolean deepTraces){
            Matcher[] matchers = new Matcher[regexp.length];
            
            for ( int i=0; i < matchers.length; i++ ){
                matchers[i] = Pattern.compile(regexp[i]).matcher("");
            }
            
            TLongArrayList matches = new TLongArrayList();
            
            for ( int i=0; i < mTraceEntries.size(); i++ ){
                long traceID = mTraceEntries.get(i);
                
                for ( int j = 0; j < matchers.length; j++ ){
                    TraceRecord tr = getTraceRecord(traceID);
                    
                    if ( matchers[j].reset(tr.getClassFilterName()).matches()){
                        matches.add(mTraceEntries.get(i));
                        break;
                    }
                    
                    if ( deepTraces ){
                        boolean matchedTrace = false;
                        for ( tr = tr.next(); tr != null; tr = tr.next() ){
                            if ( matchers[j].reset(tr.getClassFilterName()).
                                    matches() ){
                                matches.add(traceID);
                                matchedTrace = true;
                                break;
                            }
                        }
                        if ( matchedTrace ){
                            break;
                        }
                    }
                }
            }
            return matches.toNativeArray();
        }
        
        /**
         * Pattern i on classes and pattern i on methods must match the same frame; a class match
         * in one frame and a method match in another do not count.
         */
        private long[] matchingTraces(String[] classRegexp, 
                String[] methodRegexp, boolean deepTraces){
            // Unequal lengths would leave patterns without a partner, so they are rejected.
            if ( classRegexp.length != methodRegexp.length ){
                throw new IllegalArgumentException(
                        "Invalid class/method pairings");
            }
            Matcher[] classMatchers = new Matcher[classRegexp.length];
            Matcher[] methodMatchers = new Matcher[methodRegexp.length];
            
            for ( int i=0; i < classMatchers.length; i++ ){
                classMatchers[i] = Pattern.compile(classRegexp[i]).matcher("");
                methodMatchers[i] = Pattern.compile(
                        methodRegexp[i]).matcher("");
            }
            
            TLongArrayList matches = new TLongArrayList();
            
            for ( int i=0; i < mTraceEntries.size(); i++ ){
                long traceID = mTraceEntries.get(i);
                
                for ( int j = 0; j < classMatchers.length; j++ ){
                    TraceRecord tr = getTraceRecord(traceID);
                    if ( classMatchers[j].reset(tr.getClassFilterName()).
                                matches() && methodMatchers[j].reset(
                                        tr.getMethodName()).matches() ){
                        matches.add(mTraceEntries.get(i));
                        break;
                    }
                    if ( deepTraces ){
                        boolean matchedTrace = false;
                        for ( tr = tr.next(); tr != null; tr = tr.next() ){
                            if ( classMatchers[j].reset(tr.
                                getClassFilterName()).matches() && 
                                methodMatchers[j].reset(tr.
                                        getMethodName()).matches() ){
                                matches.add(traceID);
                                matchedTrace = true;
                                break;
                            }
                        }
                        if ( matchedTrace ){
                            break;
                        }
                    }
                }
            }
            return matches.toNativeArray();
        }
    }
    
    private TraceMatcher mTraceMatcher = new TraceMatcher();
    
    /**
     * One frame of a trace: it holds its method, its line and its own offset, and it links to its
     * caller through mNextOffset, which is resolved lazily.
     */
    private class TraceRecord {
        private long mMethodID;
        private long mOffset;
        /**
         * 0 marks the last frame; the thread entry after it gets no record.
         */
        private long mNextOffset;
        private TraceRecord mNext;
        private TraceElement[] mTraceElements;
        private final TraceElement mTraceElement;
        
        /**
         * The display element is built here once, so name and signature lookups happen per frame
         * offset and not on every query.
         */
        private TraceRecord(long methodID, int line, 
                long offset, long nextOffset){
            mMethodID = methodID;
            mOffset = offset;
            mNextOffset = nextOffset;
            mNext = null;
            
            String methodName = mClassInspector.getMethodName(mMethodID);
            String rawSig = mClassInspector.getMethodSignature(mMethodID);
            // The raw signature is wrapped in parentheses after GeneralUtils converts it; toString
            // below uses the raw form instead.
            String signature = new StringBuilder(rawSig.length()).append("(").
                    append(GeneralUtils.signatureToString(rawSig)).
                    append(")").toString();
            
            long classID = mClassInspector.getMethodClassID(mMethodID);
            String className = mClassInspector.getName(classID);
            String fileName = mClassInspector.getClassSourceFile(classID);
            mTraceElement = new TraceElement(mMethodID, 
                    className, methodName, signature, fileName, line);
        }
        private String getMethodName(){
            return mTraceElement.getMethodName();
        }
        /**
         * Looked up on each call, unlike the method name, which is cached in mTraceElement.
         */
        private String getClassFilterName(){
            long classID = mClassInspector.getMethodClassID(mMethodID);
            return mClassInspector.getFilterName(classID);
        }
        private long getMethodID(){
            return mMethodID;
        }
        private long getLine(){
            return mTraceElement.getLineNumber();
        }
        private long getOffset(){ return mOffset; }
        /**
         * Caches the caller on first use; with mNextOffset 0 it stays null and ends every walk.
         */
        private TraceRecord next(){
            if ( mNext == null && mNextOffset != 0 ){
                mNext = getTraceRecord(mNextOffset);
            }
            return mNext;
        }
        /**
         * Identity is the offset alone, matching how records are keyed in mTraceRecordMap.
         */
        public boolean equals(Object obj){
            if ( ! (obj instanceof TraceRecord) ){
                return false;
            }
            return ((TraceRecord)obj).mOffset == mOffset;
        }
        public int hashCode(){
            return (int)mOffset;
        }
        /**
         * Collects this frame and all its callers, top first, into mTraceElements.
         */
        private void fill(){
            ArrayList<TraceElement> trace = new ArrayList<TraceElement>();
            
            trace.add(mTraceElement);
            for ( TraceRecord t = next(); t != null; t = t.next() ){
                trace.add(t.mTraceElement);
            }
            mTraceElements = trace.toArray(new TraceElement[trace.size()]);
        }
        private TraceElement[] getTraceElements(){
            if ( mTraceElements == null ){
                fill();
            }
            // A copy is returned, so callers cannot change the cached array.
            return mTraceElements.clone();
        }
        public String toString(){
            StringBuilder buf = new StringBuilder();
            buf.append(mTraceElement.getClassName());
            buf.append('.');
            buf.append(mTraceElement.getMethodName());
            buf.append(mClassInspector.getMethodSignature(mMethodID));
            return buf.toString();
        }
    }
}
