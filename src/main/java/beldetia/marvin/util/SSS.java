package beldetia.marvin.util;

import beldetia.calculations.ElementalAnalyser;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Vector;

/**
 * Substructure and maximum common substructure search between a query
 * and a target molecule.
 */
public class SSS {

	/**
	 * The default minimum common atom count.
	 */
	public final static int DEFAULT_MIN_COMMON_SIZE = 3;


	/**
	 * The target molecule structure.
	 */
	private Molecule targetMolecule = null;

	/**
	 * The query (or subject) molecule structure.
	 */
	private Molecule queryMolecule = null;

	/**
	 * Modification flag for the query molecule and its start atoms.
	 */
	private boolean queryChanged = true;

	// ============ parameters ============

	/**
	 * The minimum common subgraph size.
	 */
	private int minimumCommonSize = DEFAULT_MIN_COMMON_SIZE;

	/**
	 * The minimum common subgraph size set by the user.
	 */
	private int userMinimumCommonSize = DEFAULT_MIN_COMMON_SIZE;

	/**
	 * The maximum common subgraph (MCS) size to search for.
	 * Valid only in maximum common substructure search mode
	 * (MCS mode).
	 */
	private int maxCommonSize = 0;


	// ---- matching parameters ----

	/**
	 * If true,
	 * a query atom matches any other atom
	 * in the target molecule.
	 */
	private boolean ignoreAtomType = false;

	/**
	 * If true,
	 * a query bond matches any other bond
	 * in the target molecule.
	 */
	private boolean ignoreBondType = false;

	/**
	 * If true,
	 * query atom and target atom matches regardless of their charges.
	 */
	private boolean ignoreCharge = false;

	/**
	 * If true,
	 * query atom ann target atom matches regardless of their
	 * hybridization state.
	 */
	private boolean ignoreHybridization = false;

	/**
	 * If true,
	 * a query atom matches an isotope while the target atom is not
	 * isotope and vice versa.
	 */
	private boolean ignoreIsotopes = true;

	/**
	 * If true,
	 * extra information about query atoms is not used to restrict
	 * matching.
	 */
	private boolean ignoreQueryProperties = true;

	/**
	 * Use != null to restrict usage of query atoms.
	 */
	private boolean[] queryAllowed = null;

	/**
	 * Use != null to restrict usage of target atoms.
	 */
	private boolean[] targetAllowed = null;

	// ---- misc parameters ----

	/**
	 * If true,
	 * runs in MCS (maximum common subgraph) mode.
	 */
	private boolean mcsMode = false;

	/**
	 * If true,
	 * runs in MCES (maximum common edge substructure) mode.
	 */
	private boolean mcesMode = true;

	/**
	 * If true,
	 * runs in SSS (substructure search) mode.
	 */
	private boolean sssMode = false;

	/**
	 * If true,
	 * searches only matches which are different with respect to the query
	 * atoms choosen to construct spanning trees of the query graph.
	 * The results may be unsatisfactory.
	 * Use with care.
	 */
	private boolean fastSearch = false;

	// ============ run time data ============


	/**
	 * If true,
	 * match extensions allows ring closure i.e. a resulting
	 * mached fragment must not be a tree of atoms.
	 */
	private boolean allowRingClosure = false;

	/**
	 * Bond table of the query structure:
	 * queryBondTable[ i ][ j ] is -1 if there is no bond between the
	 * i. and j. atoms, otherwise the index of the bond.
	 */
	private int queryBondTable[][] = null;

	/**
	 * Atoms of the result molecule, indexed by query atom.
	 */
	private MolAtom[] targetAtoms = null;

	/**
	 * Result of the last substructure or maximum common substructure search.
	 */
	private int[] result = null;

	/**
	 * The starting atom position of the search.
	 */
	private int[] startAtoms = null;

	/**
	 * The molecule built from the last result.
	 */
	private Molecule resultMolecule = null;

	/**
	 * All results found so far;
	 * the last element is the current result.
	 */
	private Vector results = new Vector();

	/**
	 * Size of the current spanning tree.
	 */
	private int treeSize = 0;

	/**
	 * Contains the query atom indexes in traversal sequence.
	 */
	private int[] route = null;

	/**
	 * True if the corresponding query atom is visited.
	 */
	private boolean[] visited = null;

	/**
	 * Queue of (parent atom, atom) pairs used while building
	 * the spanning tree of the query graph.
	 */
	private Queue queue = new Queue();

	/**
	 * Compatibility table, which stores atom links between query and target
	 * structures. Reallocated as necessary.
	 */
	private boolean[] compatibility = null;

	/**
	 * For (i)th tree atom stores the
	 * total number of possible matches with any of the
	 * target structure atoms.
	 */
	private int[] baseNumber = null;

	/**
	 * For (i)th tree atom:
	 * the index of the currently chosen candidate.
	 */
	private int[] state = null;

	/**
	 * The search is over, when the finished flag is true.
	 */
	private boolean finished = false;

	/**
	 * Current position in the spanning tree.
	 */
	private int depth = 0;

	/**
	 * candidates[ d ][ c ] is the c. candidate target atom for the d. node
	 * of the spanning tree; each list ends with -1.
	 */
	private int[][] candidates = null;

	/**
	 * Holds the parent node assignment:
	 * -1 if the i-th node is bonded to the (i-1)-th node,
	 * otherwise the nearest earlier node bonded to it.
	 */
	private int[] parentNode = null;

	/**
	 * Search start position in the query molecule.
	 */
	private int searchPos = -1;

	/**
	 * The tree index of the branch start,
	 * where ring closure begins.
	 * Otherwise -1.
	 */
	private int branchStart = -1;

	/**
	 * The tree index of the branch end,
	 * where ring closure ends.
	 * Otherwise -1.
	 */
	private int branchEnd = -1;

	/**
	 * True if the target atom is already used by a tree node.
	 */
	private boolean[] targetUsed = null;

	/**
	 * Query atom matched or not?
	 */
	private boolean[] nodeMatched = null;

	/**
	 * Contains query atom table to tree position.
	 * queryAtomIndexToPos [ queryAtomIndex ] = treePos
	 */
	private int queryPos[] = null;


	/**
	 * The number of matched atoms in the query molecule
	 * during the search.
	 */
	private int matchedCount = 0;

	/**
	 * The size of the result.
	 */
	private int resultSize = 0;


	/**
	 * If true,
	 * the search can stop with the current result.
	 */
	private boolean hitFound = false;


	private ElementalAnalyser elementalAnalyser = new ElementalAnalyser();

	private int[] ringCount = null;

	private boolean ringCountsReady = false;


	// ============ API ============

	/**
	 * Sets the query and target molecules.
	 * 
	 * @param query
	 *            the query molecule
	 * @param target
	 *            the target molecule
	 */
	public void setMolecules(Molecule query, Molecule target) {
		// Restrictions are sized by the previous molecules, so they are dropped here.
		queryMolecule = query;
		queryChanged = true;
		targetMolecule = target;
		queryAllowed = null;
		targetAllowed = null;
	}

	/**
	 * Sets the query molecule.
	 * 
	 * @param query
	 *            the query molecule.
	 */
	public void setQuery(Molecule query) {
		queryMolecule = query;
		queryAllowed = null;
		queryChanged = true;
	}

	/**
	 * Sets the target molecule.
	 * 
	 * @param target
	 *            the target molecule.
	 */
	public void setTarget(Molecule target) {
		targetMolecule = target;
		targetAllowed = null;
	}

	/**
	 * Sets the minimum common atom count.
	 * The default is 3.
	 * 
	 * @param size
	 *            the minimum size.
	 */
	public void setMinimumCommonSize(int size) {
		// Both are stored because prepareSearch overwrites minimumCommonSize in SSS mode and
		// restores it from userMinimumCommonSize.
		minimumCommonSize = size;
		userMinimumCommonSize = size;
	}

	/**
	 * If true, ingore atom types
	 * (that is, every query atom matches any atom in the target molecule).
	 * 
	 * @param ignore
	 *            ignores atom types
	 */
	public void setIgnoreAtomType(boolean ignore) {
		ignoreAtomType = ignore;
	}

	/**
	 * If true, ignore atom hybridizations.
	 * 
	 * @param ignore
	 *            ignores hybridizations
	 */
	public void setIgnoreHybridization(boolean ignore) {
		ignoreHybridization = ignore;
	}

	/**
	 * If true, ingore atom charges.
	 * 
	 * @param ignore
	 *            ignores charges
	 */
	public void setIgnoreCharge(boolean ignore) {
		ignoreCharge = ignore;
	}

	/**
	 * If true, ignore the isotope information on atoms.
	 * If false,
	 * a query atom with isotope number will match only
	 * a target atom with the same isotope number,
	 * whereas a query atom without isotope matches only
	 * a target atom without an isotope.
	 * 
	 * @param ignore
	 *            ignores the isotope information
	 */
	public void setIgnoreIsotopes(boolean ignore) {
		ignoreIsotopes = ignore;
	}

	/**
	 * If true,
	 * ignores bond types
	 * (that is, a query bond matches any bond in the target molecule).
	 * 
	 * @param ignore
	 *            ignores bond types
	 */
	public void setIgnoreBondType(boolean ignore) {
		ignoreBondType = ignore;
	}

	/**
	 * Ignore the extra query atom properties on query atoms.
	 * The default is true.
	 * 
	 * @param ignore
	 *            ignores the query properties
	 */
	public void setIgnoreQueryProperties(boolean ignore) {
		ignoreQueryProperties = ignore;
	}
	
	/**
	 * Restricts matching to the specified set of target molecule atoms.
     * If atoms are restricted,
     * a query atom may participate in a match only
     * if the correspondent target atom is present in the atom index list.
	 * 
	 * @param atoms the index list of the target molecule atoms.
	 */
	public void restrictMatching(int[] atoms) {
		// Replaces any earlier target restriction; unlisted atoms become unusable.
		targetAllowed = new boolean[targetMolecule.getAtomCount()];
		for (int i = 0; i < atoms.length; i++) {
			targetAllowed[atoms[i]] = true;
		}
	}

	/**
	 * Excludes the query atoms and target atoms corresponding
	 * to the specified atom index lists
     * from being matched.
	 * 
	 * @param queryAtoms the exclusion index list for query atoms.
	 * @param targetAtomIdx the exclusion index list for target atom.
	 * 
	 * @see #restrictMatching(int[])
	 */
	public void excludeAtoms(int[] queryAtoms, int[] targetAtomIdx) {
		// null means unrestricted, so the first exclusion creates an all-true array before
		// clearing entries.
		if (queryAllowed == null) {
			queryAllowed = new boolean[queryMolecule.getAtomCount()];
			setAll(queryAllowed, true);
		}
		if (targetAllowed == null) {
			targetAllowed = new boolean[targetMolecule.getAtomCount()];
			setAll(targetAllowed, true);
		}
		for (int i = 0; i < queryAtoms.length; i++) {
			queryAllowed[queryAtoms[i]] = false;
		}
		// Query exclusions change the start atoms, so they must be re-sorted. Target exclusions
		// take effect through resetCandidates on every search.
		queryChanged = true;
		for (int i = 0; i < targetAtomIdx.length; i++) {
			targetAllowed[targetAtomIdx[i]] = false;
		}
	}
	
	/**
	 * Excludes the query atom with the specified index from being matched.
	 * 
	 * @param atom the atom index
	 * 
	 * @see #setQuery(Molecule)
	 */
	public void excludeQueryAtom(int atom) {
		if (queryAllowed == null) {
			queryAllowed = new boolean[queryMolecule.getAtomCount()];
			setAll(queryAllowed, true);
		}
		queryAllowed[atom] = false;
		queryChanged = true;
	}

	/**
	 * Excludes the target atom with the specified index from being matched.
	 * 
	 * @param atom the atom index
	 * 
	 * @see #setTarget(Molecule)
	 */
	public void excludeTargetAtom(int atom) {
		if (targetAllowed == null) {
			targetAllowed = new boolean[targetMolecule.getAtomCount()];
			setAll(targetAllowed, true);
		}
		targetAllowed[atom] = false;
	}

	/**
	 * If true, then runs in fast search mode
	 * - which is OK if only the matched atoms positions are required.
	 * 
	 * @param fast fast search flag
	 */
	public void setFastSearch(boolean fast) {
		fastSearch = fast;
	}

	/**
	 * If true, runs in MCS mode.
	 * Turns off the other modes.
	 * 
	 * @param mode MCS mode flag
	 */
	public void setMCSMode(boolean mode) {
		clearModes();
		mcsMode = mode;
	}

	/**
	 * If true, runs in MCES mode.
	 * Turns off the other modes.
	 * 
	 * @param mode MCES mode flag
	 */
	public void setMCESMode(boolean mode) {
		clearModes();
		mcesMode = mode;
	}

	/**
	 * If true, runs in SSS mode.
	 * Turns off the other modes and adjusts the atom and bond matching flags.
	 * 
	 * @param mode SSS mode flag
	 */
	public void setSSSMode(boolean mode) {
		clearModes();
		sssMode = mode;
		// Overrides earlier ignore settings; setters called after this take effect.
		ignoreBondType = false;
		ignoreAtomType = false;
		ignoreCharge = true;
		ignoreHybridization = true;
	}

	/**
	 * Searches a substructure match for the loaded structures.
	 * 
	 * @return true if a match is found
	 */
	public boolean search() {
		// A larger query cannot map injectively onto a smaller target in SSS mode.
		if (sssMode && queryMolecule.getAtomCount() > targetMolecule.getAtomCount()) {
			return false;
		}
		prepareSearch();

		// build spanning tree starting from different atoms of the query
		for (int i = 0; i < queryMolecule.getAtomCount(); ++i) {
			if (startAtoms[i] == -1) {
				continue;
			}
			// Each start atom gives a different spanning tree and candidate order, so matches
			// missed from one root may be found from another.
			buildSpanningTree(startAtoms[i]);
			resetCandidates();

			finished = false;
			depth = 0;
			while (!finished) {
				if (advanceTree()) {
					if (hitFound) {
						return true;
					}
				}
				backtrack();
			}
		}
		return result != null;
	}

	/**
	 * Prepares the search and finds the first match.
	 * All matches found so far are forgotten.
	 * 
	 * @return true if a match is found
	 */
	public boolean findFirst() {
		if (sssMode && queryMolecule.getAtomCount() > targetMolecule.getAtomCount()) {
			return false;
		}
		prepareSearch();

		// build spanning tree starting from different atoms of the query
		for (searchPos = 0; searchPos < queryMolecule.getAtomCount(); ++searchPos) {
			// searchPos is kept in the field so findNext can resume from the same tree.
			if (startAtoms[searchPos] == -1) {
				continue;
			}
			buildSpanningTree(startAtoms[searchPos]);
			resetCandidates();

			finished = false;
			depth = 0;
			while (!finished) {
				if (advanceTree()) {
					if (hitFound) {
						return true;
					}
				}
				backtrack();
			}
		}
		return result != null;
	}
	
	/**
	 * Finds the next match which may be the maximum common substructure
	 * if the search is running in MCS mode.
	 * @return true if a match is found
	 */
	public boolean findNext() {
		if (searchPos == queryMolecule.getAtomCount()) {
			return false;
		}
		hitFound = false;
		result = null;
		// Steps off the match returned last time, so the same mapping is not reported again.
		if (!finished) {
			backtrack();
		}
		while (true) {
			while (!finished) {
				if (advanceTree()) {
					if (hitFound) {
						return true;
					}
				}
				backtrack();
			}
			finished = false;
			depth = 0;
			// The current tree is exhausted, so the next start atom is tried. Slots holding -1 are
			// skipped.
			++searchPos;
			if (searchPos == queryMolecule.getAtomCount()) {
				return result != null;
			}
			if (startAtoms[searchPos] == -1) {
				continue;
			}
			buildSpanningTree(startAtoms[searchPos]);
			resetCandidates();
		}
	}
	
	/**
	 * Returns the last result array of the search.
	 * <br>
	 * result[ i ] is the index of the target atom matched to the
	 * i. query atom, or -1 if the query atom is not matched.
	 * 
	 * @return query target atom associtaion array,
	 * as described above or <code>null</code> if no results are found,
	 */
	public int[] getResult() {
		return result;
	}

	/**
	 * Returns the size of the largest match found so far
	 * in MCS or MCES mode.
	 * 
	 * @return the size of the result.
	 */
	public int getResultSize() {
		return resultSize;
	}

	/**
	 * Returns the result subgraph as a SMILES string.
	 * 
	 * @param unique not used
	 * @return the smiles of the result at the time it is called
	 */
	public String getResultAsSmiles(boolean unique) {
		if (result == null) {
			return null;
		}
		return toSmiles(result, unique);
	}
	
	/**
	 * Returns the result molecule of the search.
	 * 
	 * @return the result molecule
	 */
	public Molecule getResultAsMolecule() {
		if (result == null) {
			return null;
		}
		// Called for its side effect of rebuilding resultMolecule from the current result.
		toSmiles(result, false);
		return resultMolecule;
	}
	
	/**
	 * Returns the atoms of the query involved in the result.
	 * 
	 * @return the result query atoms
	 */
	public MolAtom[] getResultQueryAtoms() {
		if (result == null) {
			return null;
		}
		MolAtom[] rr = new MolAtom[result.length];
		for (int i = 0; i < result.length; ++i) {
			if (result[i] != -1) {
				rr[i] = queryMolecule.getAtom(i);
			}
		}
		return rr;
	}

	/**
	 * Returns the atoms of the target involved in the result.
	 * 
	 * @return the result target atoms
	 */
	public MolAtom[] getResultTargetAtoms() {
		if (result == null) {
			return null;
		}
		MolAtom[] rr = new MolAtom[result.length];
		for (int i = 0; i < result.length; ++i) {
			if (result[i] != -1) {
				rr[i] = targetMolecule.getAtom(result[i]);
			}
		}
		return rr;
	}

	/**
	 * Returns the query bonds involved in the last result.
	 * 
	 * @return the result query bonds
	 */
	public MolBond[] getResultQueryBonds() {
		if (result == null) {
			return null;
		}
		int[][] bt = queryBondTable;
		int n = 0;
		// Only the lower triangle is read, so each bond is counted once. The second pass meets
		// every bond from both atoms, and containsBond drops the repeat.
		for (int i = 0; i < bt.length; ++i) {
			for (int j = 0; j < i; ++j) {
				if (bt[i][j] != -1) {
					n += bondMatches(i, j) ? 1 : 0;
				}
			}
		}
		MolBond[] bb = new MolBond[n];
		n = 0;
		for (int i = 0; i < queryMolecule.getAtomCount(); ++i) {
			MolAtom a = queryMolecule.getAtom(i);
			for (int j = 0; j < a.getBondCount(); ++j) {
				MolBond b = a.getBond(j);
				int ppos1 = queryMolecule.indexOf(b.getAtom1());
				int ppos2 = queryMolecule.indexOf(b.getAtom2());
				if (bondMatches(i, ppos1 != i ? ppos1 : ppos2) &&
					!containsBond(b, bb, n)) {
					bb[n++] = b;
				}
			}
		}
		return bb;
	}

	/**
	 * Returns the target bonds involved in the last result.
	 * 
	 * @return the result target bonds
	 */
	public MolBond[] getResultTargetBonds() {
		if (result == null) {
			return null;
		}
		int[][] bt = targetMolecule.getBtab();
		int n = 0;
		for (int i = 0; i < bt.length; ++i) {
			for (int j = 0; j < i; ++j) {
				if (bt[i][j] != -1) {
					n += targetBondMatches(i, j) ? 1 : 0;
				}
			}
		}
		MolBond[] bb = new MolBond[n];
		n = 0;
		for (int i = 0; i < targetMolecule.getAtomCount(); ++i) {
			MolAtom a = targetMolecule.getAtom(i);
			for (int j = 0; j < a.getBondCount(); ++j) {
				MolBond b = a.getBond(j);
				int ppos1 = targetMolecule.indexOf(b.getAtom1());
				int ppos2 = targetMolecule.indexOf(b.getAtom2());
				if (targetBondMatches(i, ppos1 != i ? ppos1 : ppos2) &&
					!containsBond(b, bb, n)) {
					bb[n++] = b;
				}
			}
		}
		return bb;
	}

	

	// ============ private ============


	private boolean containsBond(MolBond b, MolBond[] bb, int n) {
		// Bonds are compared by atom identity in either orientation.
		for (int i = 0; i < n; ++i) {
			if (b.getAtom1() == bb[i].getAtom1() && b.getAtom2() == bb[i].getAtom2()) {
				return true;
			}
			if (b.getAtom1() == bb[i].getAtom2() && b.getAtom2() == bb[i].getAtom1()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if a query bond is matched by a target bond. 
	 * @param a1 the first atom index respect to the query
	 * @param a2 the second atom index respect to the query
	 * 
	 * @return true if the bond is matched
	 */
	private boolean bondMatches(int a1, int a2) {
		boolean found = (result[a1] != -1 && result[a2] != -1);
		if (!found) {
			return false;
		}
		int pos1 = result[a1];
		int pos2 = result[a2];
		int bpos = targetMolecule.getBtab()[pos1][pos2];
		if (bpos == -1) {
			return false;
		}
		int bpos2 = queryBondTable[a1][a2];
		return ignoreBondType ? true : bondFlagsMatch(bpos2, bpos);
	}

	/**
	 * Checks if a target bond is matched by a query bond. 
	 * @param a1 the first atom index respect to the target
	 * @param a2 the second atom index respect to the target
	 * @return true if the bond is matched
	 */
	private boolean targetBondMatches(int a1, int a2) {
		int i = 0;
		// Looks up the query atoms mapped to a1 and a2. If either is unmapped, the bond is not
		// part of the result.
		for (; i < result.length && result[i] != a1; ++i) {}
		if (i == result.length) {
			return false;
		}
		int j = 0;
		for (; j < result.length && result[j] != a2; ++j) {}
		if (j == result.length) {
			return false;
		}
		int bpos2 = queryBondTable[i][j];
		if (bpos2 == -1) {
			return false;
		}
		int bpos = targetMolecule.getBtab()[a1][a2];
		return ignoreBondType ? true : bondFlagsMatch(bpos2, bpos);
	}


	private void clearModes() {
		// Mode setters call this first, so at most one mode is on. Passing false leaves all modes
		// off.
		sssMode = false;
		mcsMode = false;
		mcesMode = false;
	}

	/**
	 * Depth first search.
	 */
	private boolean advanceTree() {
		while (depth != treeSize) {
			if (!tryAssignCandidate()) {
				return false;
			}

			// hit
			if (matchedCount >= minimumCommonSize) {
				// Matches are recorded at every depth once the minimum is reached, so partial
				// trees count too. This is how MCS and MCES results grow.
				recordMatch();
			}
			++depth;
		}
		// Every node is assigned, and depth points past the end. Stepping back to treeSize-1 lets
		// backtrack continue from the last node.
		--depth;
		return true;
	}

	/**
	 * Checks query atom at the the current depth of the tree
	 * against the target atom associated with the depth.
	 * 
	 * @return true if the match is satisfied
	 */
	private boolean tryAssignCandidate() {
		// Each candidate list ends with a -1 slot at index baseNumber-1; choosing that slot leaves
		// the node unmatched. The root at depth 0 must always be matched, so reaching its -1 slot
		// means this tree is exhausted.
		int choosedCandidate = candidates[depth][state[depth]];
		if (depth == 0) {
			if (state[depth] == baseNumber[depth] - 1) {
				return false;
			}
			// query atom compatible ?
			if (!atomsMatch(route[depth], choosedCandidate)) {
				return false;
			}
			targetUsed[choosedCandidate] = true;
			nodeMatched[depth] = true;
			++matchedCount;
			return true;
		}

		// A non-root node on its -1 slot is accepted as unmatched and does not count toward
		// matchedCount. In SSS mode this is refused while a ring-closure branch is open.
		if (state[depth] == baseNumber[depth] - 1) {
			if (sssMode && branchStart != -1 && branchEnd != -1) {
				return false;
			}
			return true;
		}

		if (mcsMode || mcesMode) {
			// prunes the search if the number of matches cannot be reached
			// the current node is already matched so adding 1
			if (matchedCount + treeSize - depth - 1 < resultSize) {
				return false;
			}
		}

		// is this atom used by another atom?
		if (targetUsed[choosedCandidate]) {
			return false;
		}

		// take the parent atom (index also in tree)
		int ppos = parentNode[depth] == -1 ? depth - 1 : parentNode[depth];
		if (state[ppos] == baseNumber[ppos] - 1) {
			// the parent node is left unmatched
			if (!allowRingClosure) {
				return false;
			}

			// consider the query atom of the current node is a ring atom

			// mark the start of the ring if not yet done
			if (branchStart == -1) {
				branchStart = ppos;
			}

			// current candidate is the last?
			if (state[depth] == baseNumber[depth] - 1) {
				return branchEnd == -1;
			}

			// the end of the ring is not yet reached but already set
			if (branchEnd != -1) {
				return false;
			}

			// now we are at the first candidate on the current level
			// so mark the ring closure branch termination
			// it can be the actual node or a later one
			branchEnd = depth;
		}

		if (!checkAdjacency(ppos)) {
			return false;
		}

		targetUsed[choosedCandidate] = true;
		nodeMatched[depth] = true;
		++matchedCount;
		return true;
	}

	/**
	 * Checks if a currently selected query atom is compatible with the
	 * current target atom as well as its neighbors.
	 * 
	 * @param ppos
	 *            tree position of the parent query atom
	 * @return true if the current assignment is compatible
	 */
	private boolean checkAdjacency(int ppos) {

		// target atom of the parent node, -1 if unmatched
		int pr = state[ppos] == baseNumber[ppos] - 1 ? -1 : candidates[ppos][state[ppos]];

		// new query atom
		int q_i = route[depth];
		// current target atom
		int tar = state[depth] == baseNumber[depth] - 1 ? -1 : candidates[depth][state[depth]];

		int bpos1 = -1;
		if (tar != -1 && pr != -1) {
			bpos1 = targetMolecule.getBtab()[tar][pr];
			if (bpos1 == -1) {
				return false;
			}
		}
		
		if (tar != -1 && !atomsMatch(q_i, tar)) {
			return false;
		}

		int q_pr = route[ppos];
		if (bpos1 != -1 && !ignoreBondType && !bondFlagsMatch(queryBondTable[q_i][q_pr], bpos1)) {
			return false;
		}

		// checks the links of the current target atom to the neighbor query
		// atoms
		if (tar != -1 && !checkTargetNeighbors(q_pr, q_i, tar)) {
			return false;
		}

		if (tar == -1) { // not used atom
			return true;
		}
		// checks the links of the new query atom to the neighbor target atoms
		return !mcesMode || checkQueryNeighbors(pr, q_i, tar);
	}

	/**
	 * Checks the links of the current target atom to the neighbor query
	 * atoms.
	 * @param previousQ the query atom index
	 * @param currentQ the new query atom index
	 * @param currentTarget the target atom index
	 * 
	 * @return true if the links are compatible
	 */
	private boolean checkTargetNeighbors(int previousQ, int currentQ, int currentTarget) {
		int[] nb = queryMolecule.getCtab()[currentQ];
		for (int i = 0; i < nb.length; ++i) {
			if (nb[i] != previousQ) {
				// select a neighbor
				int nbp = queryPos[nb[i]];
				// queryPos is only written for atoms of the current tree, so an entry may be left
				// from an earlier tree; the route check rejects such entries. nbp <= depth limits
				// this to nodes already placed.
				if (nbp <= depth && route[nbp] == nb[i]) { // is it in the tree ?
					int target = candidates[nbp][state[nbp]];
					// it is a non used atom
					if (target == -1) {
						continue;
					}

					// Outside MCS mode, every already placed query neighbour must also be bonded
					// in the target. In MCS mode a missing target bond is skipped below rather
					// than rejected.
					if (!mcsMode) {
						int bt = targetMolecule.getBtab()[currentTarget][target];
						if (bt == -1) {
							return false;
						}
					}
					// compares the bonds
					if (!ignoreBondType) {
						int bq = queryBondTable[currentQ][nb[i]];
						int bt = targetMolecule.getBtab()[currentTarget][target];
						if (mcsMode && bt == -1) {
							continue;
						}
						if (!bondFlagsMatch(bq, bt)) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Checks the links of the new query atom to the neighbor target atoms.
	 * @param previousQ the target atom of the previous query atom
	 * @param currentQ the index of the current query atom
	 * @param currentTarget the current target atom index
	 * 
	 * @return true if the links are compatible
	 */
	private boolean checkQueryNeighbors(int previousQ, int currentQ, int currentTarget) {
		// looks for links to all of the neighbor query atoms
		int[] nb = targetMolecule.getCtab()[currentTarget];
		// In MCES mode the reverse must also hold: a target neighbour of tar matched at an earlier
		// depth must be bonded to q_i in the query. previousQ receives the parent's target atom,
		// not a query index.
		for (int i = 0; i < nb.length; ++i) {
			// not the previous
			if (nb[i] != previousQ) {
				int pos = findTreeIndex(nb[i]);
				// is it matched in the tree?
				if (pos != -1) {
					int bpos2 = queryBondTable[currentQ][route[pos]];
					if (bpos2 == -1) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Checks if a query atom matches with a target atom
	 * according the atom compatibility flags.
	 * @param queryIndex the query atom index
	 * @param targetIndex the target atom index
	 * 
	 * @return true if the atoms match
	 */
	private boolean atomsMatch(int queryIndex, int targetIndex) {
		// Runs on each assignment and, unlike the precomputed compatibility table, also checks
		// isotopes and extra query properties.
		MolAtom qa = queryMolecule.getAtom(queryIndex);
		MolAtom ta = targetMolecule.getAtom(targetIndex);

		if (!ignoreAtomType) {
			// Code 110 needs the target atno in the list, 238 needs it absent, 113 rejects atno 1
			// and 6, and 112 accepts any target. Any other code must equal the target atno.
			if (qa.getAtno() == 110) {
				if (!contains(ta.getAtno(), qa.getList())) {
					return false;
				}
			} else if (qa.getAtno() == 238) {
				if (contains(ta.getAtno(), qa.getList())) {
					return false;
				}
			} else if (qa.getAtno() == 113) {
				if (ta.getAtno() == 1 || ta.getAtno() == 6) {
					return false;
				}
			} else if (qa.getAtno() != 112) { // 112 is the wildcard
				if (qa.getAtno() != ta.getAtno()) {
					return false;
				}
			}
		}
		if (!ignoreHybridization) {
			if (qa.getHybridizationState() != ta.getHybridizationState()) {
				return false;
			}
		}
		if (!ignoreCharge) {
			if (qa.getCharge() != ta.getCharge()) {
				return false;
			}
		}
		if (!ignoreIsotopes) {
			if (qa.getMassno() != ta.getMassno()) {
				return false;
			}
		}
		if (!ignoreQueryProperties) {
			return queryPropertiesMatch(queryIndex, targetIndex);
		}
		return true;
	}

	/**
	 * Checks if a query bond matches a target bond.
	 * 
	 * @param queryBond
	 *            the query bond position
	 * @param targetBond
	 *            the target bond position
	 * @return true if the low four bits of the bond flags are equal
	 */
	private boolean bondFlagsMatch(int queryBond, int targetBond) {
		// Only the low four flag bits are compared, so flags 0x12 and 0x02 match.
		int f1 = targetMolecule.getBond(targetBond).getFlags() & 0xf;
		int f2 = queryMolecule.getBond(queryBond).getFlags() & 0xf;
		return f1 == f2;
	}



	/**
	 * Checks extra query properties.
	 * 
	 * @param queryIndex
	 *            the query atom index
	 * @param targetIndex
	 *            the target atom index
	 */
	private boolean queryPropertiesMatch(int queryIndex, int targetIndex) {
		MolAtom qa = queryMolecule.getAtom(queryIndex);
		MolAtom ta = targetMolecule.getAtom(targetIndex);

		// A value of -1 means the property is not set on the query atom, so it imposes no
		// restriction.
		int i = qa.getQPropAsInt("X");
		if (i != -1) {
			if (ta.getBondCount() + ta.getImplicitHcount() != i) {
				return false;
			}
		}
		i = qa.getQPropAsInt("H");
		if (i != -1) {
			if (ta.getExplicitHcount() + ta.getImplicitHcount() != i) {
				return false;
			}
		}
		i = qa.getQPropAsInt("R");
		if (i != -1) {
			// Ring counts are built lazily once per search from the target's SSSR; ringCount holds
			// how many rings each target atom lies in. For example, an atom shared by two fused
			// rings has 2.
			if (!ringCountsReady) {
				int[][] ssr = targetMolecule.getSSSR();
				for (int j = 0; j < ssr.length; ++j) {
					int[] r = ssr[j];
					for (int k = 0; k < r.length; ++k) {
						++ringCount[r[k]];
					}
				}
				ringCountsReady = true;
			}
			// 256 matches any nonzero ring count
			return (i == 256 && ringCount[targetIndex] != 0) ||
				(i != 256 && ringCount[targetIndex] == i);
		}
		return true;
	}

	/**
	 * Moves to the next candidate,
	 * stepping back in the tree when a level is exhausted.
	 */
	private void backtrack() {
		// Releases the current node's target atom before moving on, so targetUsed and matchedCount
		// always describe only the nodes from 0 to depth.
		while (true) {
			if (nodeMatched[depth]) {
				int t = candidates[depth][state[depth]];
				targetUsed[t] = false;
				nodeMatched[depth] = false;
				--matchedCount;
			}
			
			// The -1 slot is the last state. Once it has been tried, the level is exhausted and
			// the search steps up.
			if (state[depth] < baseNumber[depth] - 1) { // more candidates remain
				++state[depth];
				finished = false;
				break;
			}

			if (depth == 0) { // no more depths
				finished = true;
				break;
			}

			// Ring-closure markers are cleared when the search leaves their depth, so a stale
			// branch cannot block later assignments.
			if (depth == branchEnd) { // ring closure ends
				branchEnd = -1;
			}
			if (depth == branchStart) { // ring closure starts
				branchStart = -1;
			}
			// Resetting the state to 0 makes the next descent to this depth start again from its
			// first candidate.
			state[depth--] = 0;
		}
	}

	/**
	 * Builds a spanning tree by a breadth-first traversal of the query graph.
	 * 
	 * @param startAtom
	 *            Starting node of the tree.
	 */
	private void buildSpanningTree(int startAtom) {
		treeSize = 0;
		for (int i = 0; i < visited.length; ++i) {
			visited[i] = false;
		}
		// returns if the given atom is excluded from the query
		if (!queryAtomAllowed(startAtom)) {
			return;
		}

		// the root node is pushed with -1 as its parent
		queue.enqueue(-1);
		queue.enqueue(startAtom);

		// traverses the graph
		traverseTree();
	}

	/**
	 * Traverses the query molecule graph breadth-first.
	 */
	private void traverseTree() {
		// Entries come in (parent, atom) pairs. An atom can be queued several times through rings,
		// so only its first dequeue puts it into route.
		while (!queue.isEmpty()) {
			int predId = queue.dequeue();
			int q_i = queue.dequeue();

			// if not' visited
			if (visited[q_i]) {
				continue;
			}
			visited[q_i] = true;
			route[treeSize++] = q_i;

			int[] nb = queryMolecule.getCtab()[q_i];
			for (int i = 0; i < nb.length; ++i) {
				// does q_i atom has access restrictions?
				boolean allowed = (nb[i] != predId) && queryAtomAllowed(nb[i]);
				// Not walking back to the parent halves the queued pairs; the visited check
				// handles all other repeats.
				if (allowed) {
					queue.enqueue(q_i);
					queue.enqueue(nb[i]);
				}
			}
		}	
	}

	/**
	 * Returns true if the queryIndex-th query atom is allowed.
	 * 
	 * @param queryIndex
	 *            the index of the atom in the query molecule
	 * @return true if the atom is allowed
	 */
	private boolean queryAtomAllowed(int queryIndex) {
		return queryAllowed == null || queryAllowed[queryIndex];
	}

	/**
	 * Returns true if the targetIndex-th target atom is allowed.
	 * 
	 * @param targetIndex
	 *            the index of the atom in the target molecule
	 * @return true if the atom is allowed
	 */
	private boolean targetAtomAllowed(int targetIndex) {
		return targetAllowed == null || targetAllowed[targetIndex];
	}

	/**
	 * Resets candidate atoms of the spanning tree.
	 */
	private void resetCandidates() {
		int n = targetMolecule.getAtomCount();
		for (int depth = 0; depth < treeSize; ++depth) {
			// Maps each query atom to its tree position; checkTargetNeighbors reads it.
			queryPos[route[depth]] = depth;
			baseNumber[depth] = 0;
			for (int i = 0; i < n; ++i) {
				if (targetAtomAllowed(i)) {
					if (compatibility[route[depth] * n + i]) {
						candidates[depth][baseNumber[depth]++] = i;
					}
				}
			}
			// The -1 slot is why candidate rows are allocated tn+1 wide.
			candidates[depth][baseNumber[depth]++] = -1;
		}
		
		for (int i = 0; i < treeSize; ++i) {
			parentNode[i] = -1;
		}
		// In breadth-first order route[i] need not be bonded to route[i-1], so the nearest earlier
		// bonded node becomes the parent. Every non-root node was reached through a bond to an
		// earlier node; if none is found, the tree and the bond table disagree.
		for (int i = 1; i < treeSize; ++i) {
			if (queryBondTable[route[i]][route[i - 1]] != -1) {
				continue;
			}
			int pnode = i - 2;
			// search for the closest previous one
			while (pnode >= 0 &&
				   queryBondTable[route[i]][route[pnode]] == -1) {
				--pnode;
			}
			if (pnode < 0) {
				throw new RuntimeException("Unrecoverable error: corrupt query graph.");
			}
			parentNode[i] = pnode;
		}
	
		hitFound = false;
		for (int i = 0; i < state.length; ++i) {
			state[i] = 0;
			nodeMatched[i] = false;
		}
		for (int i = 0; i < targetUsed.length; ++i) {
			targetUsed[i] = false;
		}
		matchedCount = 0;
	}

	/**
	 * Returns true if the two atom are compatible.
	 * 
	 * @param queryAtom the query atom
	 * @param targetAtom the target atom
	 * @return true if the atoms are compatible
	 */
	private boolean atomsCompatible(MolAtom queryAtom, MolAtom targetAtom) {
		int n = queryAtom.getAtno();
		if (!ignoreAtomType) {
			if (n == 112) { // * wildcard
			} else if (n == 113) { // any atom except H and C
				if (targetAtom.getAtno() == 1 || targetAtom.getAtno() == 6) {
					return false;
				}
			} else if (n == 110) { // atom list
				if (!contains(targetAtom.getAtno(), queryAtom.getList()) && targetAtom.getAtno() != n) {
					return false;
				}
			} else if (n == 238) { // negated atom list
				if (contains(targetAtom.getAtno(), queryAtom.getList()) && targetAtom.getAtno() != n) {
					return false;
				}
			} else if (targetAtom.getAtno() != n) {
				return false;
			}
		}
		if (!ignoreHybridization) {
			if (queryAtom.getHybridizationState() != targetAtom.getHybridizationState()) {
				return false;
			}
		}
		if (!ignoreCharge) {
			if (queryAtom.getCharge() != targetAtom.getCharge()) {
				return false;
			}
		}
		// In SSS mode a target atom with fewer bonds than the query atom can never host it, so it
		// is filtered out early.
		if (sssMode && queryAtom.getBondCount() > targetAtom.getBondCount()) {
			return false;
		}
		return true;
	}

	/**
	 * Records a match found for the query in the target molecule.
	 */
	private void recordMatch() {
		if (matchedCount < minimumCommonSize) {
			return;
		}

		if (mcsMode || mcesMode) {
			if (matchedCount <= resultSize) {
				return;
			}
			// resultSize is raised before the uniqueness test, so a larger but duplicate mapping
			// still tightens the pruning bound.
			resultSize = matchedCount;
		}

		// result array initialization
		int[] r = new int[queryMolecule.getAtomCount()];
		for (int i = 0; i < r.length; ++i) {
			r[i] = -1;
		}
		// create forward-oriented match assignments in result array.
		// target element indexes are in the query array positions
		for (int i = 0; i <= depth; ++i) {
			// The -1 slot copies through as -1, marking that query atom as unmatched in the
			// result.
			r[route[i]] = candidates[i][state[i]];
		}

		if (fastSearch) {
			// removes starting atoms which give the same result as the previous
			removeDuplicateStarts(r);
		}

		// stores the match if it was not found before
		if ((sssMode || mcsMode || mcesMode) && isUniqueMatch(r)) {
			result = r;
			results.addElement(r);
			// SSS stops at the first unique match. MCS and MCES stop only when the match covers
			// min(query, target) atoms; for example, a 6-atom query against a 9-atom target stops
			// at 6.
			hitFound = sssMode || (mcsMode || mcesMode) && resultSize == maxCommonSize;
		}
	}

	/**
	 * Checks whether the result is unique.
	 * 
	 * @param mapping
	 *            the result mapping as a query target array (-1 for empty)
	 * @return true if no equal result was stored before
	 */
	private boolean isUniqueMatch(int[] mapping) {
		// Compares element by element over the stored array's length; all stored arrays have the
		// query atom count because prepareSearch clears the list.
		for (int i = 0; i < results.size(); ++i) {
			int[] a = (int[])results.elementAt(i);
			boolean b = true;
			for (int j = 0; b && j < a.length; ++j) {
				b = a[j] == mapping[j];
			}
			if (b) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Converts the result into a SMILES, which remains unchanged until
	 * a new substructure search.
	 * 
	 * @param stereo
	 *            not used
	 * @return the result SMILES
	 */
	private String toSmiles(int[] mapping, boolean stereo) {
		boolean unique = false;
		int n = countMatchedBonds();
		resultMolecule = new Molecule(queryMolecule, matchedCount, n);
		for (int i = 0; i < queryMolecule.getAtomCount(); ++i) {
			targetAtoms[i] = null;
			if (mapping[i] != -1) {
				// Result atoms carry only the query atom number, and bonds carry only the low four
				// flag bits.
				targetAtoms[i] = new MolAtom(queryMolecule.getAtom(i).getAtno());
				resultMolecule.add(targetAtoms[i]);
			}
		}

		for (int i = 0; i < queryMolecule.getAtomCount(); ++i) {
			if (mapping[i] != -1) {
				for (int j = 0; j < i; ++j) {
					// The j < i bound adds each bond once, and only bonds that bondMatches
					// accepts.
					if (mapping[j] == -1 || queryBondTable[i][j] == -1 || !bondMatches(i, j)) {
						continue;
					}
					MolBond b = queryMolecule.getBond(queryBondTable[i][j]);
					MolBond nb = new MolBond(targetAtoms[i], targetAtoms[j],
							b.getFlags() & 0xf);
					resultMolecule.add(nb);
				}
			}
		}

		return resultMolecule.toFormat("smiles" + (unique ? ":u" : ""));
	}

	private int countMatchedBonds() {
		int n = 0;
		for (int i = 0; i < queryMolecule.getAtomCount(); ++i) {
			if (state[i] != 0) {
				for (int j = 0; j < i; ++j) {
					if (state[j] != 0) {
						n += (queryBondTable[i][j] != -1) ? 1 : 0;
					}
				}
			}
		}
		return n;
	}

	/**
	 * Removes duplicate starting atoms.
	 * 
	 * @param mapping
	 *            the result of the current search
	 */
	private void removeDuplicateStarts(int[] mapping) {
		// In fast search, an atom whose query neighbours are all mapped is removed as a start
		// atom. queryChanged makes the next prepareSearch restore the full start list.
		for (int i = 0; i < mapping.length; i++) {
			// if i is mapped
			if (mapping[i] != -1) {
				int N = 1;
				int[] nb = queryMolecule.getCtab()[i];
				// consider neighborhood, if every neighbor-atom is mapped
				for (int j = 0; N != 0 && j < nb.length; j++) {
					if (mapping[nb[j]] == -1) {
						N = 0;
					}
				}
				// if every neighbor-atom is mapped, then i is unnecessary to
				// search as starting atom.
				if (N != 0) {
					for (int j = 0; j < queryMolecule.getAtomCount(); ++j) {
						if (startAtoms[j] == i || !queryAtomAllowed(j)) {
							startAtoms[j] = -1;
							queryChanged = true;
							break;
						}
					}
				}
			}
		}
	}

	/*
	 * Checks whether an int number belongs to a supplied int array by value.
	 */
	private boolean contains(int item, int[] array) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == item) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Finds the tree node matched to the given target atom
	 * among the nodes above the current depth.
	 * 
	 * @param targetIndex
	 *            the index of the target atom
	 * 
	 * @return -1 if there is no such node in the tree, otherwise the tree
	 *         index.
	 */
	private int findTreeIndex(int targetIndex) {
		// Only nodes above the current depth are searched, so the node being placed never matches
		// itself.
		for (int j = 0; j < depth; ++j) {
			if (candidates[j][state[j]] == targetIndex) {
				return j;
			}
		}
		return -1;
	}

	/**
	 * Prepares the arrays and tables for a new search.
	 */
	private void prepareSearch() {
		allocateArrays();

		result = null;
		results.removeAllElements();
		queryBondTable = queryMolecule.getBtab();

		// SSS mode forces the minimum to the full query size, so only complete matches are
		// recorded. The user value is restored for MCS and MCES.
		if (sssMode) {
			minimumCommonSize = queryMolecule.getAtomCount();
		} else if (mcsMode || mcesMode) {
			minimumCommonSize = userMinimumCommonSize;
			maxCommonSize = Math.min(queryMolecule.getAtomCount(),
									 targetMolecule.getAtomCount());
		}
		resultSize = 0;
		clearArray(ringCount);
		ringCountsReady = false;

		// The start order depends only on the query and queryAllowed, so it is rebuilt only after
		// those change. Compatibility depends on the target and the flags, so it is rebuilt every
		// time.
		if (queryChanged) {
			sortStartAtoms();
		}
		buildCompatibility();

		queryChanged = false;
		branchStart = -1;
		branchEnd = -1;
	}

	/**
	 * Orders the allowed query atoms as search start atoms,
	 * lowest rank first.
	 */
	private void sortStartAtoms() {

		// the element counts used by atomRank come from the query
		elementalAnalyser.setMolecule(queryMolecule);
		int N = queryMolecule.getAtomCount();

		for (int i = 0; i < N; i++) {
			startAtoms[i] = queryAtomAllowed(i) ? i : -1;
		}
		int k;

		int bestValue;
		int n;
		// moves atoms with lower rank to the list top
		for (int i = 0; i < N - 1; ++i) {
			k = startAtoms[i];
			if (k == -1) {
				continue;
			}
			MolAtom a = queryMolecule.getAtom(k);
			bestValue = atomRank(k, a.getAtno());
			for (int j = i + 1; j < N; j++) {
				n = startAtoms[j];
				if (n == -1) {
					continue;
				}
				a = queryMolecule.getAtom(n);
				int value = atomRank(n, a.getAtno());
				if (value < bestValue) { // lower -> get up
					// swaps i. and j. elements
					n = startAtoms[i];
					startAtoms[i] = startAtoms[j];
					startAtoms[j] = n;
					k = startAtoms[i];
					bestValue = value;
				}
			}
		}
	}

	private int atomRank(int atomIndex, int atno) {
		int rank = 0;
		// These codes get a fixed base of 6. Other elements get twice their count in the query, so
		// rare elements start first. Example: an element occurring once with 3 bonds ranks 2*1+3 =
		// 5, ahead of a carbon with 2 bonds at 6+2 = 8.
		if (atno == 6 ||
			atno == 112 ||
			atno == 113 ||
			atno == 110) {
			rank = 6;
		} else {
			// other atoms are weighted by the element count of the query
			rank = 2 * elementalAnalyser.atomCount(atno);
		}
		rank += queryMolecule.getAtom(atomIndex).getBondCount();
		return rank;
	}

	private void buildCompatibility() {
		for (int i = 0; i < queryMolecule.getAtomCount(); ++i) {
			MolAtom qa = queryMolecule.getAtom(i);
			for (int j = 0; j < targetMolecule.getAtomCount(); ++j) {
				MolAtom ta = targetMolecule.getAtom(j);
				// The table is indexed query*tn+target with the current tn, so a longer leftover
				// array is harmless.
				compatibility[i * targetMolecule.getAtomCount() + j] = atomsCompatible(qa, ta);
			}
		}
	}

	/**
	 * Sets all array elements.
	 * 
	 * @param array
	 *            the array to initialize
	 * @param value
	 *            the value set
	 */
	private void setAll(boolean[] array, boolean value) {
		for (int i = 0; i < array.length; i++) {
			array[i] = value;
		}
	}

	private void clearArray(int[] array) {
		for (int i = 0; i < array.length; ++i) {
			array[i] = 0;
		}
	}

	/**
	 * Reallocates arrays.
	 */
	private void allocateArrays() {
		int qn = queryMolecule.getAtomCount();
		int tn = targetMolecule.getAtomCount();
		// Arrays only grow. A larger query reallocates everything sized by either molecule.
		if (route == null || qn > route.length) {
			startAtoms = new int[qn];
			route = new int[qn];
			visited = new boolean[qn];
			baseNumber = new int[qn];
			state = new int[qn];
			parentNode = new int[qn];
			nodeMatched = new boolean[qn];
			candidates = new int[qn][tn + 1];
			targetUsed = new boolean[tn];
			queryPos = new int[qn];
			// Each queue entry takes two slots; enqueue throws when the queue is full.
			queue.allocate(4 * qn);
			targetAtoms = new MolAtom[qn];
			ringCount = new int[tn];
			if (compatibility == null || qn * tn > compatibility.length) {
				compatibility = new boolean[qn * tn];
			}
			return;
		}

		// min ends up as the target size the arrays were last built for. Example: rows of 11 and
		// targetUsed of 10 give 10, so an 11-atom target triggers reallocation.
		int min = 0;
		if (candidates != null) {
			min = candidates[0].length;
			for (int i = 1; i < candidates.length; ++i) {
				if (candidates[i].length < min) {
					min = candidates[i].length;
				}
			}
			if (targetUsed.length < min) {
				min = targetUsed.length;
			}
		}
		if (candidates == null || tn > min) {
			candidates = new int[route.length][tn + 1];
			targetUsed = new boolean[tn];
			ringCount = new int[tn];
		}
		if (qn * tn > compatibility.length) {
			compatibility = new boolean[qn * tn];
		}
	}


	// ============ debugging ============

	/**
	 * Prints the search state to the standard error stream.
	 */
	public void dump() {
		System.err.println("=== dump ===");
		System.err.println("treeSize = " + treeSize);
		for (int i = 0; i < treeSize; ++i) {
			System.err.println("route[ " + i + " ] = " + route[i]);
		}
		for (int i = 0; i < treeSize; ++i) {
			System.err.println("baseNumber[ " + i + " ] = " + baseNumber[i]);
		}
		for (int i = 0; i < treeSize; ++i) {
			System.err.println("state[ " + i + " ] = " + state[i]);
		}
		for (int i = 0; i < treeSize; ++i) {
			System.err.print("valueToTargetAtomIndex[ " + i + " ] = ");
			for (int j = 0; j < candidates[i].length && candidates[i][j] != -1; ++j) {
				System.err.print(candidates[i][j] + " ");
			}
			System.err.println();
		}
		for (int i = 0; i < treeSize; ++i) {
			System.err.println("parentQueryNode[ " + i + " ]= " + parentNode[i]);
		}
		for (int i = 0; i < treeSize; ++i) {
			System.err.println("queryAtomIndexToPos[ " + i + " ]= " + queryPos[i]);
		}
		if (result != null) {
			for (int i = 0; i < result.length; ++i) {
				System.err.println("mcs[" + i + "]=" + result[i]);
			}
		}
		System.err.println("=== ---- ===");
	}



	/**
	 * Circular integer queue used while building the spanning tree.
	 */
	private class Queue  {

		/**
		 * Ctor.
		 */
		public Queue() {}

		/**
		 * Allocates the queue.
		 * 
		 * @param size
		 *            size of the queue
		 */
		public void allocate(int size) {
			if (items == null || size > items.length) {
				items = new int[size];
			}
			reset();
		}

		/**
		 * Clears the queue (not destructs it).
		 */
		public void reset() {
			head = 0;
			tail = -1;
			empty = true;
		}

		/**
		 * Checks whether the queue is empty.
		 * 
		 * @return true is the queue is empty
		 */
		public boolean isEmpty() {
			return empty;
		}

		/**
		 * Adds an integer item to the queue.
		 * 
		 * @param item
		 *            the item to add
		 */
		public void enqueue(int item) throws RuntimeException {
			if (isFull()) {
				throw new RuntimeException("Queue overflow.");
			}
			tail = (tail + 1) % items.length;
			items[tail] = item;
			empty = false;
		}

		/**
		 * @return the item queued at the head
		 */
		private int dequeue() throws RuntimeException {
			if (empty) {
				throw new RuntimeException("Queue underflow.");
			}
			int n = items[head];
			// Empty is decided before head moves: taking the item at tail empties the queue.
			empty = head == tail;
			head = (head + 1) % items.length;
			return n;
		}

		/**
		 * @return true if queue is full
		 */
		private boolean isFull() {
			// The empty flag tells full from empty, since head == tail+1 holds in both cases.
			return !empty && (tail + 1) % items.length == head;
		}

		/**
		 * Holding the items.
		 */
		private int[] items = null;

		/**
		 * The index of the item at the head.
		 */
		private int head = -1;

		/**
		 * The index of the item at the tail.
		 */
		private int tail = -1;

		/**
		 * If true the queue is empty.
		 */
		private boolean empty = true;

	}

	private static void printResult(SSS sss) {
		int[] result = sss.getResult();
		if (result == null) {
			System.out.println("no hit found\n");
		} else {
			System.out.println("hit found");
			for (int i = 0; i < result.length; ++i) {
				if (result[i] != -1) {
					// Indexes are printed 1-based.
					System.out.println((i + 1) + " -> " + (result[i] + 1));
				}
			}
			System.out.println();
		}
	}

}
