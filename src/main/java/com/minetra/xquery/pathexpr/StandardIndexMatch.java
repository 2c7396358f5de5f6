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
	IndexLookupStep plcit=null;boolean lastConditionCouldBeFullText=true;PathSpec currentPS=getRoot().getFirstChild();
	do{Pnode popo=null;
	boolean currentIsFullTextIndex =(currentPS==null? getRoot().hasFullText()   :currentPS.hasFullText());int  currentIndexType=currentPS==null? getRoot().getType(): currentPS.getType();
	for(int i=0;i<c.size();i++){Pnode popoCn=c.get(i);
	popo=popoCn.applyIndex(ctx,currentPS,getIndex()   ,currentIndexType,currentIsFullTextIndex,preds   ,false,qpd,mvicDebug,childPsc);
	if(popo==null){   continue;}
	// After a filter-type step has been taken, a later full-text condition ends planning with no
	// plan.
	if(!lastConditionCouldBeFullText&&(popo.isFtContains()||popo.isMinetraFts()))
		{popo=null;break;}
	// Created on the first match only. The array has one slot per condition in c.
	if(plcit==null){plcit=new IndexLookupStep(this,preds   ,new ValueComparisonStep[c.size()]);}
	plcit.markCondition(i);
	plcit.getOrderSpecs().add(Integer.valueOf(currentIndexType));
	popo=popo.addToKeyList(plcit);
	int savePoloStepPos=plcit.getLookupSteps().size()-1;   // position of the lookup step just added
	if(popo.isFtContains()||popo.isMinetraFts()){plcit.markCurrent();}
	else if(popo.isExistsStep()||popo.isNodeTestStep()||popo.isTextStep()||popo.isCommentStep()||popo.isProcessingInstructionStep()){plcit.setFilterIndex();lastConditionCouldBeFullText=false;}
	boolean convertToExistsifOrFunction=popoCn.isUpperBound();
	if(popoCn.isLowerBound()||convertToExistsifOrFunction){attachSecondaryCondition(ctx,preds   ,currentIndexType,currentIsFullTextIndex,c,currentPS   ,i,savePoloStepPos,convertToExistsifOrFunction,plcit,childPsc,qpd,mvicDebug);}
	// A childless step node that is not a secondary candidate also rules out full-text conditions
	// for later value specs.
	if(!popo.isSecondaryCandidate())if(popo.isPathStep()&&popo.getChildren().isEmpty())
	{lastConditionCouldBeFullText=false;}
	// Only the first matching condition is used for each value spec.
	break;    }
	if(popo==null){
	mvicDebug.onIndexMatch(this,plcit,null,currentPS,c);
	return null;   // no usable condition for this value, so finish
	}
	// plcit cannot be null here, because popo only stays non-null after a match has created it.
	plcit.incrementLookupCount();   // a condition matched, so increase number of lookups
	mvicDebug.onIndexKeyListPlan(plcit,currentPS,c);
	currentPS=currentPS==null? null:currentPS.getNextSibling();}
	while(currentPS!=null);

	plcit.applyOrderBy(mvicDebug,p);

	return plcit;
	}
@Override
public boolean isImplicit(){return false;}
// tries to combine the condition at popoIndex with a later condition on the same index value
private void attachSecondaryCondition(QueryContext2 ctx,PredicateHolder[]preds,int indexType,boolean indexIsFullText,List<Pnode>c,PathSpec ps,int popoIndex,int polo,boolean addLxxNode,IndexLookupStep indexKeyList,PathStepWithCondition qeToUse,IndexPlanDebug2 qpd,IndexOptimizerDebug mvicDebug){
	ValueComparisonStep currentPopo=c.get(popoIndex).asComparisonStep();
	// Comparison type 10 without a metadata key is never combined with another condition.
	if(currentPopo.getSubtype()==10&& currentPopo.getMetadataKey()==null)
	{return;}
	// Only conditions after popoIndex are tried. At most one is attached, as a range limit on the
	// lookup step at polo.
	for(int i=popoIndex+1;i<c.size();i++){
	Pnode mivcPnode=c.get(i);
	if(!mivcPnode.isSecondaryCandidate()){continue;
	}
	ValueComparisonStep mivcPopo=mivcPnode.asComparisonStep();
	Pnode newPnode=mivcPopo.applyIndex(ctx,ps,getIndex()   ,indexType,indexIsFullText,preds   ,false,qpd,mvicDebug,qeToUse);
	// matchIndex must return the very same node object. An equal but different node does not
	// count.
	if(newPnode==mivcPnode
		&&   currentPopo.isMergeableWith(mivcPopo,addLxxNode,preds   ))
		{indexKeyList.markCondition(i);indexKeyList.addRangeLimit(mivcPopo,polo);break;}}
	}
}
