package com.dratafen.datasource.model.coverage;

import com.dratafen.datasource.session.cov.ConditionData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * General utilities for displaying coverage data.
 */
public class GeneralCovUtils {

    /**
     * Filled once in the static block with the 16 JVM conditional-branch opcodes. Any other code
     * falls back to its number in getOpCodeString.
     */
    public static final Map<Integer, String> OPCODE_MAP =
            new HashMap<Integer, String>(20);

    static {
        OPCODE_MAP.put(153, "ifeq");
        OPCODE_MAP.put(154, "ifne");
        OPCODE_MAP.put(155, "iflt");
        OPCODE_MAP.put(156, "ifge");
        OPCODE_MAP.put(157, "ifgt");
        OPCODE_MAP.put(158, "ifle");
        OPCODE_MAP.put(159, "if_icmpeq");
        OPCODE_MAP.put(160, "if_icmpne");
        OPCODE_MAP.put(161, "if_icmplt");
        OPCODE_MAP.put(162, "if_icmpge");
        OPCODE_MAP.put(163, "if_icmpgt");
        OPCODE_MAP.put(164, "if_icmple");
        OPCODE_MAP.put(165, "if_acmpeq");
        OPCODE_MAP.put(166, "if_acmpne");
        OPCODE_MAP.put(198, "ifnull");
        OPCODE_MAP.put(199, "ifnonnull");
    }


    /**
     * Gets a String represention for the given OpCode (i.e. integer value).
     * Unknown OpCode integers just get converted to a String literal.
     */
    public static String getOpCodeString(int opCode) {
        String instruction = OPCODE_MAP.get(opCode);
        return (instruction == null) ? String.valueOf(opCode) : instruction;
    }

    /**
     * Gets a String which represents the provided line condition data.
     * @param data Iterator over ConditionData and SwitchLineData objects.
     * @param ofText The text to display in between the missed and missable conditions, such
     *               as " of " or " from ".
     * @return The missed and total condition counts, or an empty String if
     *         there are no conditions.
     */
    public static String getConditionsString(Iterator data, String ofText) {
        // Each ConditionData counts as two outcomes, true and false, and each outcome not taken is
        // one miss. For example, a condition taken only true plus a switch with 3 cases and 1
        // missed gives "2 of 5".
        int missed = 0;
        int total = 0;

        while (data.hasNext()) {
            Object item = data.next();

            if (item instanceof ConditionData) {
                ConditionData current = (ConditionData) item;
                total += 2;

                if (!current.wasTrueHit()) {
                    missed++;
                }

                if (!current.wasFalseHit()) {
                    missed++;
                }
            } else {
                // Every item that is not ConditionData is cast here, so any other type throws
                // ClassCastException.
                SwitchLineData current = (SwitchLineData) item;
                total += current.getCaseNumber();
                missed += current.getMissedCaseNumber();
            }
        }

        // With no conditions at all the result is empty rather than "0 of 0".
        if (total == 0) {
            return "";
        } else {
            return missed + ofText + total;
        }
    }

}
