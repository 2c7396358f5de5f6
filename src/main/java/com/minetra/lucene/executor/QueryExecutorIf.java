/*
 * Contract for running an index query against an already opened Lucene MultiReader, with an
 * optimizer debugger passed alongside.
 */
package com.minetra.lucene.executor;

import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.lucene.interfaces.MinetraIndexQueryIf;
import com.minetra.lucene.interfaces.MinetraIndexQueryResultIf;

import org.apache.lucene.index.MultiReader;

public interface QueryExecutorIf {

	MinetraIndexQueryResultIf query(MinetraIndexQueryIf luceneQuery, MultiReader multiReader, ExternalOptimizerDebugIf optimizerDebugger);
}
