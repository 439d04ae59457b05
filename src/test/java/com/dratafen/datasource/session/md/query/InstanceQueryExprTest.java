/*
 * Checks the instance query expression parser: && binding tighter than ||, the fully parenthesized
 * form toString prints, evaluation against stub instances, and the position reported for an
 * unbalanced parenthesis.
 */
package com.dratafen.datasource.session.md.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.junit.Test;

public class InstanceQueryExprTest {

    private static QueryableInstance instance(final long refs, final long rfrs, final boolean useCase) {
        // A stub with fixed counts and no neighbours, so only the counts and the use-case flag
        // decide a result.
        return new QueryableInstance() {
            public String getClassName() { return "java.lang.Object"; }
            public long getRefCount() { return refs; }
            public long getRfrCount() { return rfrs; }
            public Iterable<QueryableInstance> getRefs() { return Collections.emptyList(); }
            public Iterable<QueryableInstance> getRfrs() { return Collections.emptyList(); }
            public boolean isUseCase() { return useCase; }
        };
    }

    @Test
    public void andBindsTighterThanOrUnlessParenthesized() {
        InstanceQueryExpr plain = InstanceQueryExpr.parse("refCount > 2 && rfrCount == 0 || isUseCase");
        InstanceQueryExpr grouped = InstanceQueryExpr.parse("refCount > 2 && (rfrCount == 0 || isUseCase)");
        assertEquals("(((refCount > 2) && (rfrCount == 0)) || (isUseCase == true))", plain.toString());
        assertEquals("((refCount > 2) && ((rfrCount == 0) || (isUseCase == true)))", grouped.toString());

        QueryableInstance fewRefsUseCase = instance(1, 1, true);
        // With refs 1, rfrs 1 and use case true, plain is (false && false) || true = true, and
        // grouped is false && (...) = false.
        assertTrue(plain.evaluate(fewRefsUseCase));
        assertFalse(grouped.evaluate(fewRefsUseCase));
        QueryableInstance manyRefsRooted = instance(3, 0, false);
        assertTrue(plain.evaluate(manyRefsRooted));
        assertTrue(grouped.evaluate(manyRefsRooted));
        // (3 > 2 && 1 == 0) || false is false.
        assertFalse(plain.evaluate(instance(3, 1, false)));
    }

    @Test
    public void missingRightParenthesisIsRejected() {
        try {
            InstanceQueryExpr.parse("(refCount > 2 || isUseCase");
            fail("parsed an unbalanced expression");
        } catch (InstanceQueryExpr.ParseException e) {
            // 26 is the length of the input, so the error is reported at the end of the text,
            // where the ) was expected.
            assertEquals(26, e.getPos());
        }
    }
}
