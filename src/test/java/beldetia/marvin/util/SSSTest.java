package beldetia.marvin.util;

import beldetia.marvin.plugin.PluginHost;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SSSTest {

    private static Molecule mol(String smiles) throws Exception {
        return PluginHost.read(smiles).get(0);
    }

    /**
     * SSS mode is switched on here. The mces helper leaves it off, and the tests treat that as
     * MCES search.
     */
    private static SSS sss(String query, String target) throws Exception {
        SSS s = new SSS();
        s.setSSSMode(true);
        s.setMolecules(mol(query), mol(target));
        return s;
    }

    private static SSS mces(String query, String target) throws Exception {
        SSS s = new SSS();
        s.setMolecules(mol(query), mol(target));
        return s;
    }

    private static Molecule atom(int atno) {
        Molecule m = new Molecule();
        m.add(new MolAtom(atno));
        return m;
    }

    private static boolean hit(SSS s, Molecule query) {
        s.setQuery(query);
        return s.findFirst();
    }

    @Test
    public void substructureHitAndNoHit() throws Exception {
        SSS s = sss("CO", "CCO");
        assertTrue(s.search());
        // The result gives the target atom index for each query atom: C to 1, O to 2.
        assertArrayEquals(new int[] { 1, 2 }, s.getResult());
        assertFalse(sss("CO", "CCC").findFirst());
        assertFalse(sss("CCCC", "CCO").findFirst());
    }

    @Test
    public void findNextCountsAllHits() throws Exception {
        SSS s = sss("CC", "CCC");
        int hits = 0;
        // Each mapping counts: CC fits both bonds of CCC in both directions, 2 × 2 = 4 hits.
        for (boolean found = s.findFirst(); found; found = s.findNext()) {
            hits++;
        }
        assertEquals(4, hits);
    }

    @Test
    public void queryAtomTypes() throws Exception {
        SSS s = sss("C", "CCO");
        // 112 any atom, 113 any atom but H and C, 110 list (none set), 238 negated list
        assertTrue(hit(s, atom(112)));
        assertTrue(hit(s, atom(113)));
        // Only the oxygen, target atom 2, is neither H nor C.
        assertEquals(2, s.getResult()[0]);
        // A list with no elements matches nothing, and its negation matches anything.
        assertFalse(hit(s, atom(110)));
        assertTrue(hit(s, atom(238)));
        // setTarget keeps the query that was set last.
        s.setTarget(mol("CC"));
        assertFalse(hit(s, atom(113)));
    }

    @Test
    public void matchingFlags() throws Exception {
        // SSS mode ignores charge and hybridization, and isotopes by default
        assertTrue(sss("C[N+]", "CN").findFirst());
        assertTrue(sss("CC", "C=CC").findFirst());
        assertTrue(sss("[13CH4]", "CC").findFirst());
        SSS s = sss("C[N+]", "CN");
        s.setIgnoreCharge(false);
        assertFalse(s.findFirst());
        s = sss("CC", "C=CC");
        s.setIgnoreHybridization(false);
        assertFalse(s.findFirst());
        s = sss("[13CH4]", "CC");
        s.setIgnoreIsotopes(false);
        assertFalse(s.findFirst());
        s = sss("C=C", "CCC");
        // Bond types are compared unless ignored, so a double bond does not match a single one.
        assertFalse(s.findFirst());
        s.setIgnoreBondType(true);
        assertTrue(s.findFirst());
        s = sss("CO", "CCC");
        s.setIgnoreAtomType(true);
        assertTrue(s.findFirst());
    }

    @Test
    public void mcesIsAnInducedCommonSubstructure() throws Exception {
        // Induced means the matched target atoms may have no bond the query lacks. Hexane can't
        // close the ring, so only 5 of the 6 ring atoms match. Any three cyclopropane atoms form a
        // triangle.
        assertFalse(mces("CCCC", "C1CC1").findFirst());
        SSS s = mces("CCCCCC", "C1CCCCC1");
        assertTrue(s.findFirst());
        assertEquals(5, s.getResultSize());
        s = mces("C1CC2CC1C2", "CCCCCC");
        assertTrue(s.findFirst());
        assertEquals(4, s.getResultSize());
        s = mces("CC", "CCC");
        // Two atoms fall below the default minimum common size.
        assertFalse(s.findFirst());
        s.setMinimumCommonSize(2);
        assertTrue(s.findFirst());
        // the full query size asked for in SSS mode is not kept for MCES
        s = sss("CCCC", "CCCCC");
        assertTrue(s.findFirst());
        s.setMCESMode(true);
        s.setTarget(mol("CCC"));
        assertTrue(s.findFirst());
        assertEquals(3, s.getResultSize());
    }

    @Test
    public void mcsLeavesQueryBondsUnmatched() throws Exception {
        SSS s = mces("C1CCCCC1", "CCCCCC");
        s.setMCSMode(true);
        // MCS mode lets the ring bond go unmatched, so all 6 atoms match with 5 bonds, where MCES
        // gives 5 atoms.
        assertTrue(s.findFirst());
        assertEquals(6, s.getResultSize());
        Molecule common = s.getResultAsMolecule();
        assertEquals(6, common.getAtomCount());
        assertEquals(5, common.getBondCount());
        assertEquals(5, s.getResultQueryBonds().length);
        assertEquals(5, s.getResultTargetBonds().length);
    }

    @Test
    public void resultAtomsAreIndexedByQueryAtom() throws Exception {
        SSS s = mces("Cc1ccccc1", "Oc1ccccc1");
        s.setMCSMode(true);
        // Result arrays are indexed by query atom. The methyl carbon, query atom 0, has no partner
        // and gives null.
        assertTrue(s.findFirst());
        assertEquals(6, s.getResultSize());
        assertNull(s.getResultQueryAtoms()[0]);
        assertNull(s.getResultTargetAtoms()[0]);
        assertEquals("C1=CC=CC=C1", s.getResultAsSmiles(false));
        s = sss("CO", "CCO");
        s.findFirst();
        // Query atom 1 is the oxygen, matched to target atom 2; the arrays are as long as the
        // query.
        assertEquals(8, s.getResultTargetAtoms()[1].getAtno());
        assertEquals(2, s.getResultQueryAtoms().length);
    }

    @Test
    public void restrictionsAndExclusions() throws Exception {
        SSS s = mces("C1CCCCC1", "C1CCCCC1");
        assertTrue(s.findFirst());
        // Without query atom 4, the common part is the other 5 atoms.
        s.excludeQueryAtom(4);
        assertTrue(s.findFirst());
        assertEquals(5, s.getResultSize());
        s = sss("CC", "CCO");
        s.restrictMatching(new int[] { 1, 2 });
        assertFalse(s.findFirst());
        s = sss("CC", "CCCO");
        s.excludeTargetAtom(0);
        assertTrue(s.findFirst());
        // The earlier exclusion of target atom 0 is expected to stay. With atom 2 also out, CCCO
        // has no two bonded carbons left.
        s.excludeAtoms(new int[0], new int[] { 2 });
        assertFalse(s.findFirst());
        s = mces("OC1CCC(CC1)C1CCNCC1", "C1CCC(CC1)CC1CCCCC1");
        s.setFastSearch(true);
        assertTrue(s.findFirst());
        assertEquals(10, s.getResultSize());
        s = sss("CC", "CCO");
        s.setFastSearch(true);
        assertTrue(s.findFirst());
        // Fast search still finds a hit after the target is replaced.
        s.setTarget(mol("CCC"));
        assertTrue(s.findFirst());
    }

    @Test
    public void dumpPrintsTheSearchState() throws Exception {
        SSS s = sss("CO", "CCO");
        s.findFirst();
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream flushes on every write. stderr is restored in finally, so a failing dump
        // leaves later tests printing normally.
        System.setErr(new PrintStream(out, true));
        try {
            s.dump();
        } finally {
            System.setErr(err);
        }
        // This is the same pairing as above: query atom 1 to target atom 2.
        assertTrue(out.toString().contains("mcs[1]=2"));
    }
}
