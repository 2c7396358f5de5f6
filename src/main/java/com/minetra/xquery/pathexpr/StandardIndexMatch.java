package com.minetra.xquery.pathexpr;

import com.minetra.core.index.PathSpec;
import com.minetra.core.index.MinetraIndex;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.pathexpr.debug.IndexOptimizerDebug;
import com.minetra.xquery.pathexpr.debug.IndexPlanDebug2;

import java.util.List;

final class StandardIndexMatch extends IndexMatch{

StandardIndexMatch(MinetraIndex i,PathSpec r,PathSpec p,IndexMatch s,boolean nameMatchesExactly,boolean matchesCompletePath,boolean hasDescendantIndex,int numNameTests){super(i,r,p,s,nameMatchesExactly,matchesCompletePath,hasDescendantIndex,numNameTests);}
StandardIndexMatch(IndexMatch original,PathSpec r,PathSpec p,IndexMatch s,boolean nameMatchesExactly,boolean matchesCompletePath,boolean hasDescendantIndex,int numNameTests){super(original,r,p,s,nameMatchesExactly,matchesCompletePath,hasDescendantIndex,numNameTests);}
 /**
  * Walks the index's value specs in order and, for each, takes the first condition in c that
  * matches it. Returns null as soon as one value spec finds no condition, which includes an empty
  * c. A returned plan therefore has one lookup per value spec.
  */
 @Override
 IndexKeyList collectKeys(QueryContext2 ctx,PredicateHolder[] preds,List<Pnode> c,PathStepNode qeToUse,IndexPlanDebug2 qpd,boolean p,PathStepWithCondition childPsc,IndexOptimizerDebug mvicDebug){
	// With a null first value spec, the index root itself supplies the type and full-text flag,
	// and the loop runs only once.
	IndexLookupStep keyList=null;boolean lastConditionCouldBeFullText=true;PathSpec currentPS=getRoot().getFirstChild();
	do{Pnode matched=null;
	boolean currentIsFullTextIndex =(currentPS==null? getRoot().hasFullText()   :currentPS.hasFullText());int  currentIndexType=currentPS==null? getRoot().getType(): currentPS.getType();
	for(int i=0;i<c.size();i++){Pnode condition=c.get(i);
	matched=condition.applyIndex(ctx,currentPS,getIndex()   ,currentIndexType,currentIsFullTextIndex,preds   ,false,qpd,mvicDebug,childPsc);
	if(matched==null){   continue;}
	// After a filter-type step has been taken, a later full-text condition ends planning with no
	// plan.
	if(!lastConditionCouldBeFullText&&(matched.isFtContains()||matched.isMinetraFts()))
		{matched=null;break;}
	// Created on the first match only. The array has one slot per condition in c.
	if(keyList==null){keyList=new IndexLookupStep(this,preds   ,new ValueComparisonStep[c.size()]);}
	keyList.markCondition(i);
	keyList.getOrderSpecs().add(Integer.valueOf(currentIndexType));
	matched=matched.addToKeyList(keyList);
	int lookupStepPos=keyList.getLookupSteps().size()-1;   // position of the lookup step just added
	if(matched.isFtContains()||matched.isMinetraFts()){keyList.markCurrent();}
	else if(matched.isExistsStep()||matched.isNodeTestStep()||matched.isTextStep()||matched.isCommentStep()||matched.isProcessingInstructionStep()){keyList.setFilterIndex();lastConditionCouldBeFullText=false;}
	boolean convertToExistsifOrFunction=condition.isUpperBound();
	if(condition.isLowerBound()||convertToExistsifOrFunction){attachSecondaryCondition(ctx,preds   ,currentIndexType,currentIsFullTextIndex,c,currentPS   ,i,lookupStepPos,convertToExistsifOrFunction,keyList,childPsc,qpd,mvicDebug);}
	// A childless step node that is not a secondary candidate also rules out full-text conditions
	// for later value specs.
	if(!matched.isSecondaryCandidate())if(matched.isPathStep()&&matched.getChildren().isEmpty())
	{lastConditionCouldBeFullText=false;}
	// Only the first matching condition is used for each value spec.
	break;    }
	if(matched==null){
	mvicDebug.onStoppingMatch(this,keyList,null,currentPS,c);
	return null;   // no usable condition for this value, so finish
	}
	// keyList cannot be null here, because matched only stays non-null after a match has created it.
	keyList.incrementLookupCount();   // a condition matched, so increase number of lookups
	mvicDebug.onIndexKeyListPlan(keyList,currentPS,c);
	currentPS=currentPS==null? null:currentPS.getNextSibling();}
	while(currentPS!=null);

	keyList.applyOrderBy(mvicDebug,p);

	return keyList;
	}
@Override
public boolean isImplicit(){return false;}
// tries to combine the condition at conditionIndex with a later condition on the same index value
private void attachSecondaryCondition(QueryContext2 ctx,PredicateHolder[]preds,int indexType,boolean indexIsFullText,List<Pnode>c,PathSpec ps,int conditionIndex,int lookupStepPos,boolean addLxxNode,IndexLookupStep indexKeyList,PathStepWithCondition qeToUse,IndexPlanDebug2 qpd,IndexOptimizerDebug mvicDebug){
	ValueComparisonStep currentCondition=c.get(conditionIndex).asComparisonStep();
	// Comparison type 10 without a metadata key is never combined with another condition.
	if(currentCondition.getSubtype()==10&& currentCondition.getMetadataKey()==null)
	{return;}
	// Only conditions after conditionIndex are tried. At most one is attached, as a range limit on the
	// lookup step at lookupStepPos.
	for(int i=conditionIndex+1;i<c.size();i++){
	Pnode laterCondition=c.get(i);
	if(!laterCondition.isSecondaryCandidate()){continue;
	}
	ValueComparisonStep laterComparison=laterCondition.asComparisonStep();
	Pnode newPnode=laterComparison.applyIndex(ctx,ps,getIndex()   ,indexType,indexIsFullText,preds   ,false,qpd,mvicDebug,qeToUse);
	// applyIndex must return the very same node object. An equal but different node does not
	// count.
	if(newPnode==laterCondition
		&&   currentCondition.isMergeableWith(laterComparison,addLxxNode,preds   ))
		{indexKeyList.markCondition(i);indexKeyList.addRangeLimit(laterComparison,lookupStepPos);break;}}
	}
}
