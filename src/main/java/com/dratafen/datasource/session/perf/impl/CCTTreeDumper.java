/*
 * Writes a snapshot's call context tree as plain text, one line per node in depth-first order. The
 * constructor first builds the call structure if the session is not yet prepared, then takes the
 * tree inspector and the method-information inspector from the session's CCT access. print emits a
 * header with one cumulative-time column per timer. Each node line then gives its indented depth,
 * offset, type, instrumentation detail letter, counters, cumulative times, link offsets, ID and
 * method name, and an "End cct" line closes the output.
 */
package com.dratafen.datasource.session.perf.impl;

import com.dratafen.datasource.session.perf.PerfMethodInfo;
import com.dratafen.datasource.session.perf.PerfSnapshotSession;
import com.dratafen.datasource.session.perf.PerfViewConfig;
import com.dratafen.datasource.session.perf.enums.InstrumentationDetail;

import java.io.PrintWriter;
import java.util.Iterator;

/**
 * Convenience class to iterate over CCT section for dumping purposes.
 */
public class CCTTreeDumper
{

    private CCTInspector cct;
    private ProfilerDataInspector methods;
    private PrintWriter writer;
    /**
     * Source for indentation: indent takes a prefix of it, one dash per depth level, and lengthens
     * it when deeper nodes appear.
     */
    private String dashes = "-----------------------------------------------------------------------------";


    public CCTTreeDumper(PrintWriter writer, PerfSnapshotSession session) {

        this.writer = writer;

        // The structure is built only when the session is unprepared; a failure in process is
        // printed, and construction goes on to read whatever the session's CCT access then
        // provides.
        if (!((PerfSnapshotSessionImpl)session).isPrepared()) {
            PerfViewConfig config = session.getCallStructConfig(null);
            CCTBuilderImpl builder = (CCTBuilderImpl) session.initialCallStruct(config);
            try {
                builder.process();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Both casts assume the session is a PerfSnapshotSessionImpl; any other implementation
        // fails with a ClassCastException.
        this.cct = ((PerfSnapshotSessionImpl)session).getCCTAccess().getCCTInspector();
        this.methods = ((PerfSnapshotSessionImpl)session).getCCTAccess().getProfilerDataInspector();



    }

    public void print()
    {
        StringBuffer fmt = new StringBuffer();
        fmt.append("Start cct");
        fmt.append(" depth");
        fmt.append(" node");
        fmt.append(" type");
        fmt.append(" detail");
        fmt.append(" calls");
        fmt.append(" catches");
        fmt.append(" ex_exits");
        // Each timer is selected in turn only to read its name, so after print returns the
        // inspector keeps the last timer selected.
        int[] timers = cct.getTimerTypes();
        for (int i = 0 ; i < timers.length; i++)
        {
            cct.setTimerType(timers[i]);
            String name = cct.getTimerName();
            fmt.append(" cml_" + name);
        }
        fmt.append(" parent sibling child id name");
        writer.println(fmt.toString());
        writer.flush();
        Iterator<CCTInspector.CCTRecord> iter = cct.depthFirstIterator();

        while (iter.hasNext())
        {
            CCTInspector.CCTRecord rec = iter.next();
            // The root at depth 0 gets no dashes, so its line starts with the separating space.
            writer.print(indent(rec.getDepth()) + " ");
            writer.print(rec.getOffset() + " ");
            byte type = rec.getNodeType();
            String typeName, detailName, idName;
            StringBuffer nodeName = new StringBuffer();
            // Node type codes are 2 thread, 0 method, 4 grouped, 1 recursive and 3 root; thread
            // nodes carry a thread ID and have no method detail or name.
            if (type == 2)
            {
                typeName = "thread";
                long thread = rec.getDrataFenId();
                idName = String.valueOf(thread);
                detailName = "-";
            }
            else if (type == 0 || type == 4 || type == 1)
            {
                switch (type)
                {
                case 0:
                    typeName = "method";
                    break;
                case 4:
                    typeName = "grouped";
                    break;
                case 1:
                    typeName = "recursive";
                    break;
                default:
                    assert false;
                    typeName = null;
                    break;
                }
                // For method-like nodes the ID is a method ID, looked up in the profiler data to
                // get its instrumentation detail and class-qualified name.
                long methodID = rec.getDrataFenId();
                idName = String.valueOf(methodID);

                // Get instrumentation detail
                PerfMethodInfo methodInfo = methods.getMethodInfo(methodID);
                InstrumentationDetail detail = methodInfo.getInstrumentationDetail();

                switch (detail)
                {
                case GROUPED:
                    detailName = "g";
                    break;
                case SIMPLE:
                    detailName = "s";
                    break;
                case NATIVE:
                    detailName = "n";
                    break;
                case ENCAPSULATED:
                    detailName = "e";
                    break;
                case METHOD:
                    detailName = "m";
                    break;
                case LINE:
                    detailName = "l";
                    break;
                // Any detail not listed here prints its enum name instead of a single letter.
                default:
                    detailName = String.valueOf(detail);
                    break;

                }
                nodeName.append(methodInfo.getNameWithClass(true));
            }
            else if (type == 3)
            {
                typeName = "root";
                idName = "0";
                detailName = "-";
                nodeName.append("-");
            }
            else
            {
                // Unknown type codes print the raw number with "?" placeholders, so the line keeps
                // its column count when assertions are off.
                assert false;
                typeName = String.valueOf(type);
                idName = "0";
                detailName = "?";
                nodeName.append("?");
            }
            writer.print(typeName + " " + detailName + " ");
            writer.print(rec.getNumCalls() + " " + rec.getNumCatches() + " " + rec.getNumExceptionExits() + " ");
            // Prints every timer's value, not only the selected one, in the order the record's
            // array holds them.
            for (long time : rec.getCumulTimes())
            {
                writer.print(time + " ");
            }
            writer.print(rec.getParentOffset() + " " + rec.getSiblingOffset() + " " + rec.getFirstChildOffset() + " ");
            writer.println(idName + " " + nodeName.toString());
            writer.flush();
        }
        writer.println("End cct");
        writer.flush();
        writer.println("");
        writer.flush();
    }

    /**
     * Returns the first depth characters of dashes; for example, depth 3 gives "---". When depth +
     * 1 exceeds the length, the string first grows by ten dashes.
     */
    private String indent(int depth) {
        if (depth + 1 > dashes.length()) {
            dashes = dashes + "----------";
        }
        return dashes.substring(0,depth);
    }


}
