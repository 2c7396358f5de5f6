/*
 * Provides a QueryPlanDebug whose print methods write nothing and whose value-comparison debug is
 * a single shared object that records nothing.
 */
package com.minetra.xquery.pathexpr.debug;

import com.minetra.core.index.MinetraIndex;
import com.minetra.core.index.MinetraIndexList;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibraryChild;
import com.minetra.xquery.pathexpr.InodeWithPlan;
import com.minetra.xquery.pathexpr.PnodeComparison;
import com.minetra.xquery.pathexpr.PnodePath;
import com.minetra.xquery.types.XQueryValueIf;

import org.w3c.dom.Element;

public class NoOpQueryPlanDebug implements QueryPlanDebug {

	public static final NoOpQueryPlanDebug INSTANCE = new NoOpQueryPlanDebug();

	/**
	 * Each print method ignores its arguments and produces no output.
	 */
	public void printTopLevelDebug(DomLibraryChild lc, MinetraIndexList indexlist) { }

	public void printSelectedPlan(InodeWithPlan initialIndexPlan, InodeWithPlan optimizedIndexPlan, PnodePath walkRoot) { }

	public void printNoQueryPlanWithIndexesFound(XQueryValueIf top, boolean topLevel) { }

	public void printDebugForIndexAndFTIIncludeAttributes(int ftiIncludeAttributesNeeded) { }

	/**
	 * Returns the same instance whatever index or usable flag is passed, so no state is kept per
	 * index.
	 */
	public ValueComparisonMatchesDebug getValueComparisonMatchesDebug(MinetraIndex index, boolean usable) {
		return NoOpValueComparisonMatchesDebug.INSTANCE;
	}
	
	private static class NoOpValueComparisonMatchesDebug implements ValueComparisonMatchesDebug {
		 
		/**
		 * Built once when the class loads; the class has no other fields that could differ between
		 * callers.
		 */
		private static final NoOpValueComparisonMatchesDebug INSTANCE = new NoOpValueComparisonMatchesDebug();
		
		public void appendInfoForIndexAndCannotUseAllText() { }
		
		public void appendInfoForIndexAndFTIIncludeAttributes(int ftiIncludeAttributesNeeded) { }
		
		/**
		 * Leaves usability unrecorded, because there is no field to set.
		 */
		public void setIndexUsability() { }
		public void appendInfoForTimesOptionWithMaxOccursOnly(PnodeComparison comparison) { }

		public void appendInfoForStartsWithAndNonStringIndexes() { }

		public void appendInfoForIndexTypeMismatch(short valueType, int indexValueType) { }

		public void appendInfoForNonEqualityComparison(PnodeComparison comparison) { }
		/**
		 * Returns null and never uses factory, so no element is created.
		 */
		public Element emitXMLFragment(DomDocument factory) {
			return null;
		}

	}

}
