/*
 * Keeps a tree of declared statistics, keyed by dotted name, and each node holds a container to
 * which live value objects are attached and detached. initialize inserts every declared name,
 * split on dots into path segments. addValue and removeValue find the node for a name and delegate
 * to its container. The query methods resolve each query to a subtree and wrap every value-bearing
 * node beneath it in a StatisticCollectionValue keyed by name. Value and query operations throw
 * until initialize has run, and clear empties the tree so initialize may run again.
 */
package com.minetra.statistics.core;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.error.MinetraException;
import com.minetra.statistics.core.StatisticsConstants.Info;
import com.minetra.statistics.interfaces.MinetraStatisticValueIf;
import com.minetra.util.Trie;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

class StatisticsRegistry implements StatisticsLookup {
    /**
     * Its monitor is the lock taken by addValue, removeValue, getLeaves and clear, so attaching
     * values, traversals and clearing do not interleave.
     */
    private final Trie<String, ValueContextContainer<MinetraStatisticValueIf>> tree = new Trie<String, ValueContextContainer<MinetraStatisticValueIf>>();
    /**
     * Set by initialize and reset by clear; adds, removes and queries throw a MinetraException
     * while it is false.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Builds the value tree from the declared values. May only be called once until cleared.
     */
    public void initialize(Collection<Info> values) {
        if(!initialized.get()) {
            for(Info value : values) {
                // A name such as "cache.hits" becomes the path [cache, hits], and the node
                // returned for that path gets a fresh container built from the Info.
                Trie<String, ValueContextContainer<MinetraStatisticValueIf>> newNode = tree.insert(splitPath(value.getName()));

                newNode.setUserObject(new ValueContextContainer<MinetraStatisticValueIf>(value));
            }

            // Set only after every name is inserted, so an insert that throws midway leaves the
            // flag false.
            initialized.set(true);
        } else
            throw new MinetraException(MinetraException.MINETRA_STATISTICS_OPERATION_ERROR, "Statistics can't be initialized twice");
    }

    /**
     * The name must match a declared path, or a MinetraException is thrown; the tree is never
     * extended here because its shape is fixed by initialize.
     */
    public void addValue(String valueName, MinetraStatisticValueIf data) {
        synchronized(tree) {
            if(initialized.get()) {
                Trie<String, ValueContextContainer<MinetraStatisticValueIf>> destNode = tree.find(splitPath(valueName));

                if(destNode != null)
                    destNode.getUserObject().addValue(data);
                else
                    throw new MinetraException(MinetraException.MINETRA_STATISTICS_OPERATION_ERROR, "Tried to register non existent statistic value");
            } else
                throw new MinetraException(MinetraException.MINETRA_STATISTICS_OPERATION_ERROR, "Statistics weren't initialized");
        }
    }

    /**
     * Mirrors addValue: it detaches the given object from the named container under the same lock,
     * with the same failure cases.
     */
    public void removeValue(String valueName, MinetraStatisticValueIf value) {
        synchronized(tree) {
            if(initialized.get()) {
                Trie<String, ValueContextContainer<MinetraStatisticValueIf>> destNode = tree.find(splitPath(valueName));

                if(destNode != null)
                    destNode.getUserObject().removeValue(value);
                else
                    throw new MinetraException(MinetraException.MINETRA_STATISTICS_OPERATION_ERROR, "Tried to unregister non existent statistic value");
            } else
                throw new MinetraException(MinetraException.MINETRA_STATISTICS_OPERATION_ERROR, "Statistics weren't initialized");
        }
    }

    /**
     * A query naming a single declared value yields a one-entry map; a query naming an inner node
     * yields every value-bearing node below it.
     */
    @Override
    public StatisticsSubscription getStatistic(String query) {
        if(initialized.get()) {
            Collection<ValueContextContainer<MinetraStatisticValueIf>> subTreeLeaves = getLeaves(query);

            Map<String, MinetraStatisticValueIf> subTreeValues = Maps.newHashMap();

            for(ValueContextContainer<MinetraStatisticValueIf> subTreeLeaf : subTreeLeaves)
                subTreeValues.put(subTreeLeaf.getName(), new StatisticCollectionValue(subTreeLeaf));

            return new StatisticsSubscription(subTreeValues);
        } else
            throw new MinetraException(MinetraException.MINETRA_STATISTICS_OPERATION_ERROR, "Statistics weren't initialized");
    }

    /**
     * Overlapping queries such as "cache" and "cache.hits" put the same name twice, and the later
     * wrapper replaces the earlier, so each statistic appears once; no queries gives an empty
     * subscription.
     */
    @Override
    public StatisticsSubscription getStatistics(String ... queries) {
        if(initialized.get()) {
            Map<String, MinetraStatisticValueIf> subTreeValues = Maps.newHashMap();
            Collection<ValueContextContainer<MinetraStatisticValueIf>> subTreeLeaves;

            for(String query : queries) {
                subTreeLeaves = getLeaves(query);

                for(ValueContextContainer<MinetraStatisticValueIf> subTreeLeaf : subTreeLeaves)
                    subTreeValues.put(subTreeLeaf.getName(), new StatisticCollectionValue(subTreeLeaf));
            }

            return new StatisticsSubscription(subTreeValues);
        } else
            throw new MinetraException(MinetraException.MINETRA_STATISTICS_OPERATION_ERROR, "Statistics weren't initialized");
    }

    /**
     * Both steps run under the tree lock, so no add, remove or traversal sees a half-cleared tree.
     */
    void clear() {
        synchronized(tree) {
            tree.clear();
            initialized.set(false);
        }
    }

    /**
     * Get a list of all values that are below a certain sub tree.
     * A path ending with '.' or a path that isn't in the tree raises an exception.
     * @param rootPath The path to the root of the sub tree from which leaves needs to be collected
     * @return The value containers of the leaves below the root
     */
    Collection<ValueContextContainer<MinetraStatisticValueIf>> getLeaves(String rootPath) {
        if(initialized.get()) {
            // String.split drops trailing empty strings, so without this check "cache." would
            // resolve to the same node as "cache".
            if(!rootPath.endsWith(".")) {
                List<ValueContextContainer<MinetraStatisticValueIf>> statisticsTreeLeavs = Lists.newArrayList();

                // The list is created per call and owned by the caller, but its elements are the
                // live containers.
                synchronized(tree) {
                    Trie<String,ValueContextContainer<MinetraStatisticValueIf>> subTreeRoot = tree.find(splitPath(rootPath));

                    if(subTreeRoot != null)
                        collectLeaves(rootPath, subTreeRoot, statisticsTreeLeavs);
                    else
                        throw new MinetraException(MinetraException.MINETRA_STATISTICS_OPERATION_ERROR, "Tried to get a non existent value: " + rootPath);
                }

                return statisticsTreeLeavs;
            } else
                throw new MinetraException(MinetraException.MINETRA_STATISTICS_OPERATION_ERROR, "Tried to get a non existent value: " + rootPath);
        } else
            throw new MinetraException(MinetraException.MINETRA_STATISTICS_OPERATION_ERROR, "Statistics weren't initialized");
    }

    /**
     * Walks depth-first over first-child and next-sibling links; a node flagged as end of word is
     * added and its children are not visited.
     */
    private void collectLeaves(String nodePath, Trie<String,ValueContextContainer<MinetraStatisticValueIf>> subRoot, List<ValueContextContainer<MinetraStatisticValueIf>> statisticsTreeLeavs) {
        if(subRoot.isEndOfWord())
            statisticsTreeLeavs.add(subRoot.getUserObject());
        else {
            Trie<String,ValueContextContainer<MinetraStatisticValueIf>> subTreeRootChild = subRoot.getFirstChild();

            while(subTreeRootChild != null) {
                String rootChildPath = nodePath + "." + subTreeRootChild.getValue();

                collectLeaves(rootChildPath, subTreeRootChild, statisticsTreeLeavs);

                subTreeRootChild = subTreeRootChild.getNextSibling();
            }
        }
    }

    /**
     * The regex escapes the dot, which would otherwise match any character; "log.write.count"
     * gives [log, write, count], and a double dot yields an empty segment.
     */
    private static List<String> splitPath(String componentsPath) {
        String[] treePath = componentsPath.split("\\.");
        List<String> treePathList = new ArrayList<String>();

        for(String treePathPortion : treePath)
            treePathList.add(treePathPortion);

        return treePathList;
    }
}
