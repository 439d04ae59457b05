/*
 * Builds a scratch copy of the call context tree in a ScratchCCT_1 section, with one record per
 * CCT node and its links moved from CCT offsets to scratch offsets by record index. After copying
 * every node, it sets the root's cumulative values and hides or groups encapsulated methods when
 * more detail was requested than the minimum. It then applies prune and start-point changes,
 * computes self values, and collapses recursion if the CCT has not done so already. Changes given
 * as node offsets are first widened to method IDs, then expanded back to every scratch node
 * carrying those IDs. The profiler data section supplies which methods count as normal.
 */
package com.dratafen.datasource.sections.prof;

import com.dratafen.datasource.container.WritableSection;
import com.dratafen.datasource.sections.SectionException;
import com.dratafen.datasource.util.Hashing;

import gnu.trove.TLongArrayList;
import gnu.trove.TLongHashSet;
import gnu.trove.TLongLongHashMap;
import gnu.trove.TLongObjectHashMap;

import java.util.ArrayList;

public class ScratchCCTBuilder {

   /**
    * A requested edit to the tree: a set of IDs, whether those IDs are node offsets or method IDs,
    * and an operation. Only the prune and start-nodes operations have an effect in applyChange.
    */
   public interface CCTChange {

      int NODE_ID_TYPE = 0;
      int METHOD_ID_TYPE = 1;

      int NOP_OPERATION = 0;

      int HIDE_NODES_OPERATION = 1;

      int PRUNE_NODES_OPERATION = 2;

      int START_NODES_OPERATION = 3;

      int HIDE_TYPE_OPERATION = 4;

      int SHOW_TYPE_OPERATION = 5;


      long[] getIDs();

      int getIDType();

      int getOperationType();

   }

   private final SectionFactory mSF;


   private final CallContextTree_1 mCCT;
   private final ProfilerData_1 mProfData;
   private final ThreadData_1 mThreadData;
   /**
    * Record sizes come from the factory, so they are read once here and used for all offset
    * conversions.
    */
   private final int CCT_RECORD_SIZE;
   private final int SCCT_RECORD_SIZE;


   public ScratchCCTBuilder(SectionFactory sf) throws SectionException {

      mSF = sf;
      mCCT = (CallContextTree_1) mSF.getSection(CallContextTree_1.class);
      mProfData = (ProfilerData_1) mSF.getSection(ProfilerData_1.class);
      mThreadData = (ThreadData_1) mSF.getSection(ThreadData_1.class);
      CCT_RECORD_SIZE = CallContextTree_1.getRecordSize(mSF);
      SCCT_RECORD_SIZE = ScratchCCT_1.getRecordSize(mSF);

      // Checked only when assertions are enabled; the copy keeps the CCT's links as they are, so
      // broken links would carry into the scratch tree.
      assert mCCT.validChildRelationships();
      assert mCCT.validSiblings();

   }

   /**
    * With a scratch record size of 60 and 100 nodes, this is 24 + 6000 = 6024 bytes.
    */
   public long getScratchCCTSize() throws SectionException {
      // 24-byte header followed by one record per CCT node
      return 24 + ScratchCCT_1.getRecordSize(mSF) * mCCT.getRecordCount();
   }

   /**
    * CCT records start after a 12-byte header, so an offset maps to a zero-based record index;
    * with a record size of 40, offset 92 is index 2.
    */
   private long cctOffsetToCount(long offset) {

      assert ((offset - 12L) % CCT_RECORD_SIZE) == 0;

      return (offset - 12L) / CCT_RECORD_SIZE;
   }

   private long scratchOffsetToCount(long offset) {

      assert ((offset - 24L) % SCCT_RECORD_SIZE) == 0;

      return (offset - 24L) / SCCT_RECORD_SIZE;
   }

   /**
    * With a record size of 60, index 2 maps to offset 144. Going through the index turns a CCT
    * link into the matching scratch link.
    */
   private long countToScratchOffset(long count) {
      return 24L + count * SCCT_RECORD_SIZE;
   }

   private long countToCCTOffset(long count) {
      return 12L + count * CCT_RECORD_SIZE;
   }

   /**
    * Rewrites the existing scratch tree from the CCT with no changes applied.
    */
   public void resetScratchCCT(ScratchCCT_1 scct) throws SectionException {
      writeScratchCCT(scct, null);
   }

   public void rebuildScratchCCT(ScratchCCT_1 scct, CCTChange[] changes) throws SectionException {
      writeScratchCCT(scct, changes);
   }

   /**
    * Creates a new scratch section in the writer, writes its record count, then fills it.
    */
   public void writeScratchCCT(WritableSection wr) throws SectionException {
      writeScratchCCT(createScratchCCT(wr), null);
   }

   private ScratchCCT_1 createScratchCCT(WritableSection wr) throws SectionException {

      ScratchCCT_1 scct = new ScratchCCT_1(wr, mSF);

      // the scratch CCT has one record per CCT node
      scct.writeRecordCount(mCCT.getRecordCount());

      return scct;

   }


   /**
    * Order matters: links and cumulative values must be in place before hiding or grouping, and
    * changes are converted against the fully built tree. Self values are computed only after all
    * hiding, grouping, pruning and start points.
    */
   private void writeScratchCCT(ScratchCCT_1 scct, CCTChange[] changes) throws SectionException {

      assert scct != null;

      // set up the data structures needed by writeNode
      
      // holds the cumul time of each timer for the node being written
      TimerData_1 timerData = (TimerData_1) mSF.getSection(TimerData_1.class);
      int numTimers = (int) timerData.getRecordCount();
      // Sized to the timer count and shared by every writeNode call rather than allocated per
      // node.
      long[] cumulTimes = new long[numTimers];

      // write the encapsulation detail info
      scct.writeEncapsulationDetail(mCCT.getEncapsulationDetailRequested(), mCCT.getEncapsulationDetailMinimum());


      // write each node in the CCT

      mCCT.toFirstRecord();
      // Each writeNode call advances the CCT by one record, so this loop visits every node in file
      // order.
      while (mCCT.hasNextRecord()) {
         writeNode(mCCT, scct, cumulTimes);
      }

      scct.setRootCumulValues();

      if ((mCCT.getEncapsulationDetailRequested() > mCCT.getEncapsulationDetailMinimum())) {
         // Methods whose recording level is not encapsulated, native or grouped are handed to the
         // scratch tree before grouping or hiding.
         scct.setNormalMethodIDs(getNormalMethodIDs());

         // A minimum detail of 4 groups encapsulated nodes; any other minimum hides them.
         if (mCCT.getEncapsulationDetailMinimum() == 4L) {
            scct.groupEncapsulated(scct.getRootOffset());
         } else {
            scct.hideEncapsulated(scct.getRootOffset());
         }
      }

      if (changes != null) {
         // convertToSCCTOffsets casts each method-ID change to MethodIDChange, so
         // convertToMethodIDs must run first.
         changes = convertToMethodIDs(changes, scct);
         changes = convertToSCCTOffsets(changes, scct);
         applyChanges(changes, scct);
      }

      scct.calculateSelfValues();

      if (!mCCT.hasCollapsedRecursion()) {
         scct.collapseRecursion();
      }

   }

   /**
    * Other operation types, including hide, show and NOP, are ignored here.
    */
   private void applyChange(CCTChange change, ScratchCCT_1 scct) throws SectionException {

      long[] ids = change.getIDs();

      if (change.getOperationType() == CCTChange.PRUNE_NODES_OPERATION) {
         scct.prune(ids);
      } else if (change.getOperationType() == CCTChange.START_NODES_OPERATION) {
         scct.setStartPoints(ids);
      }

   }

   private void applyChanges(CCTChange[] changes, ScratchCCT_1 scct) throws SectionException {

      for (int i = 0; i < changes.length; i++) {
         applyChange(changes[i], scct);
      }

   }

   /**
    * Turns each change's node offsets into the set of those nodes' DrataFen IDs, so duplicate IDs
    * collapse to one. Every result reports METHOD_ID_TYPE, whatever the input type was.
    */
   private CCTChange[] convertToMethodIDs(CCTChange[] orig, ScratchCCT_1 scct) {

      ArrayList changes = new ArrayList();

      for (int i = 0; i < orig.length; i++) {

         // collect together the IDs in a set
         TLongHashSet methodIDs = new TLongHashSet(Hashing.longHashingStrategy());
         final TLongArrayList threadOffsets = new TLongArrayList();
         final int fOpType = orig[i].getOperationType();
         int idType = CCTChange.METHOD_ID_TYPE;
         long[] nodes = orig[i].getIDs();
         for (int j = 0; j < nodes.length; j++) {
            if (scct.getNodeType(nodes[j]) == 2) {
               // nodes of type 2 are kept as node offsets
               threadOffsets.add(nodes[j]);
            } else {
               // other nodes are replaced by their DrataFen ID
               methodIDs.add(scct.getDrataFenID(nodes[j]));
            }
         }

         final int fIDType = idType;
         CCTChange change = new MethodIDChange() {

            // The set has no defined order, so the IDs come out in no particular order.
            long[] ids = methodIDs.toArray();
            int opType = fOpType;
            int idType = fIDType;

            public long[] getThreadOffsets() {
               return threadOffsets.toNativeArray();
            }

            public long[] getIDs() {
               return ids;
            }

            public int getOperationType() {
               return opType;
            }

            public int getIDType() {
               return idType;
            }

         };

         changes.add(change);

      }

      return (CCTChange[]) changes.toArray(new CCTChange[changes.size()]);
   }

   /**
    * First collects every distinct method ID as a map key with an empty list, which
    * findNodesForMethodIDs fills with the scratch offsets of matching nodes. Each change then
    * becomes its kept thread offsets plus all offsets for its IDs. For example, one method ID
    * found at three nodes plus one thread offset yields four offsets.
    */
   private CCTChange[] convertToSCCTOffsets(CCTChange[] orig, ScratchCCT_1 scct) {

      TLongObjectHashMap methodIDToOffsetsMap = new TLongObjectHashMap(Hashing.longHashingStrategy());

      for (int i = 0; i < orig.length; i++) {

         long[] methodIDs = orig[i].getIDs();
         for (int j = 0; j < methodIDs.length; j++) {
            if ((!methodIDToOffsetsMap.containsKey(methodIDs[j])) && (orig[i].getIDType() == CCTChange.METHOD_ID_TYPE)) {
               methodIDToOffsetsMap.put(methodIDs[j], new TLongArrayList());
            }
         }
      }

      scct.findNodesForMethodIDs(methodIDToOffsetsMap);

      ArrayList changes = new ArrayList();

      for (int i = 0; i < orig.length; i++) {

         if (orig[i].getIDType() == CCTChange.NODE_ID_TYPE) {
            // don't need to do anything for node IDs, they're already in the right format
            changes.add(orig[i]);
         } else {

            long[] methodIDs = orig[i].getIDs();
            final int opType = orig[i].getOperationType();

            final TLongArrayList nodes = new TLongArrayList(((MethodIDChange) orig[i]).getThreadOffsets());
            for (int j = 0; j < methodIDs.length; j++) {

               // A list exists for every ID of a method-ID change, since the first loop added a
               // key for each one.
               nodes.add(((TLongArrayList) methodIDToOffsetsMap.get(methodIDs[j])).toNativeArray());

            }

            CCTChange change = new CCTChange() {

               long[] ids = nodes.toNativeArray();

               int type = opType;

               public long[] getIDs() {
                  return ids;
               }

               public int getOperationType() {
                  return type;
               }

               public int getIDType() {
                  return CCTChange.METHOD_ID_TYPE;
               }

            };

            changes.add(change);

         }

      }

      return (CCTChange[]) changes.toArray(new CCTChange[changes.size()]);

   }

   // a change of method IDs that keeps its thread nodes (type 2) as node offsets
   private interface MethodIDChange extends CCTChange {
      long[] getThreadOffsets();
   }

   /**
    * Scans the whole profiler data section, and class and line records pass through the switch
    * unused. Each kept method's ID is mapped to its getUnknownChildID value.
    */
   private TLongLongHashMap getNormalMethodIDs() {

      TLongLongHashMap normalMethods = new TLongLongHashMap(Hashing.longHashingStrategy());

      mProfData.toFirstRecord();
      while (mProfData.hasNextRecord()) {
         mProfData.nextRecord();
         switch (mProfData.getRecordType()) {
            case ProfilerData_1.METHOD_RECORD:
               if ((mProfData.getRecordingLevel() != ProfilerData_1.ENCAPSULATED) && (mProfData.getRecordingLevel() != ProfilerData_1.NATIVE)
                     && (mProfData.getRecordingLevel() != ProfilerData_1.GROUPED)) {
                  normalMethods.put(mProfData.getMethodID(), mProfData.getUnknownChildID());
               }
               break;
         }
      }

      return normalMethods;
   }

   /**
    * Reads the next CCT record and writes its scratch counterpart. A zero link means none and
    * stays zero; any other link is moved from a CCT offset to a scratch offset by record index.
    */
   private void writeNode(CallContextTree_1 cct, ScratchCCT_1 scct, long[] times) {

      cct.nextRecord();

      // parent
      long parentOffset = cct.getParentOffset();
      if (parentOffset != 0L) {
         parentOffset = countToScratchOffset(cctOffsetToCount(parentOffset));
      }


      // first child
      long firstChildOffset = cct.getFirstChildOffset();
      if (firstChildOffset != 0L) {
         firstChildOffset = countToScratchOffset(cctOffsetToCount(firstChildOffset));
      }


      // sibling
      long siblingOffset = cct.getSiblingOffset();
      if (siblingOffset != 0L) {
         siblingOffset = countToScratchOffset(cctOffsetToCount(siblingOffset));
      }


      // Fills the shared array in place with this node's per-timer times before it is passed to
      // writeRecord.
      cct.getCumulTimes(times);

      scct.writeRecord(cct.getNodeType(), cct.getDrataFenID(), parentOffset, firstChildOffset, siblingOffset,
            cct.getNumCalls(), cct.getNumCatches(), cct.getNumExceptionExits(), times, cct.getCumulObjs());


   }


}
