/*
 * Presents the output of a compiled module as an iterator of query values, backed either by a
 * ResultSequence read one item at a time or by a plain Iterator. Both forms keep the module and
 * evaluation context so they can serialise the query plan and, on close, close and clear the
 * parallel path results registered in the static context. The sequence-backed form calls close by
 * itself once the sequence is exhausted; the iterator-backed form relies on the caller.
 */
package com.minetra.xquery;

import com.minetra.dom.DomDocument;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.query.interfaces.MinetraXQueryResultIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.AbstractIterableIterator;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.pathexpr.ParallelPathExpr;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

public abstract class QueryResult extends AbstractIterableIterator<MinetraXQueryValueIf> implements MinetraXQueryResultIf {
    private final XQueryModule query;
    /**
     * May be null for results built through fromSequence, in which case close does nothing.
     */
    private final XQueryContext context;

    QueryResult(XQueryModule query, XQueryContext context) {
        this.query = query;
        this.context = context;
    }

    // 以临时文档形式获取查询计划
    @Override
    public final MinetraDocumentIf getQueryPlan() {
        // The plan is serialised against the evaluation context into a temporary document from the
        // context's session.
        DomDocument queryPlan = context.getSession().createTemporaryDocument();
        query.serialize(context, queryPlan);
        return queryPlan;
    }

    // 将查询计划序列化到特定 DOMImplementation 对象
    @Override
    public final Document getQueryPlan(DOMImplementation target) {
        Document queryPlan = target.createDocument(null, null, null); // 创建特定 Document 对象
        query.serialize(context, queryPlan);
        return queryPlan;
    }

    // 适用于包装结果序列
    public static IterableIterator<MinetraXQueryValueIf> fromSequence(ResultSequence result) {
        // No module or context is attached, so close has nothing to release.
        return ofSequence(null, null, result);
    }

    // 适用于包装结果序列
    static QueryResult ofSequence(XQueryModule query, XQueryContext context, ResultSequence result) {
        return new SequenceResult(query, context, result);
    }

    // 适用于包装迭代器
    static QueryResult ofIterator(XQueryModule query, XQueryContext context, Iterator<Item> result) {
        return new IteratorResult(query, context, result);
    }

    // 关闭并行执行的结果
    @Override
    public void close() {
        if (context != null) {
            // Each parallel path result is closed before the set is cleared, so a second close
            // finds nothing left to close.
            Set<ParallelPathExpr> parallelExecutionResults = context.getStaticContext().getParallelExecutionResults();
            for (ParallelPathExpr result : parallelExecutionResults) {
                result.close();
            }

            context.getStaticContext().clearParallelExecutionResults(); // 清除并行执行结果
        }
    }

    /**
     * 将给定的查询结果封装在QueryResult中
     */
    private final static class SequenceResult extends QueryResult {
        private final ResultSequence sequence;
        /**
         * Once set, the sequence is never read again, and close is not repeated.
         */
        private boolean atEnd;
        private Item pending;

        // 构造方法
        public SequenceResult(XQueryModule query, XQueryContext context, ResultSequence result) {
            super(query, context);
            sequence = result;
        }

        // 获得结果序列的下一个迭代单元
        private Item nextValue() {
            // Without this flag, every hasNext call after the end would read the sequence again.
            if (atEnd) {
                return null;
            }

            Item v = sequence.nextItem();

            // A null item marks the end of the sequence; resources are released at that point,
            // without waiting for the caller to call close.
            if (v == null) {
                atEnd = true; // 没有更多结果了
                close();
            }

            return v;
        }

        // 是否存在可迭代的下一个值
        @Override
        public boolean hasNext() {
            // Holds one item read ahead, so hasNext can be called any number of times without
            // using up an item.
            if (pending == null) {
                pending = nextValue();
            }

            return pending != null;
        }

        // 获取可迭代的下一个值
        @Override
        public Item next() {
            // Calling hasNext fills pending when it is empty, so next also works when hasNext was
            // never called.
            if (!hasNext()) {
                throw new NoSuchElementException();
            }

            Item tmp = pending;
            // Clearing the buffer makes the following hasNext read a fresh item instead of
            // returning the same one again.
            pending = null;
            return tmp;
        }
    }

    /**
     * 将给定迭代器封装在QueryResult中
     */
    private final static class IteratorResult extends QueryResult {
        private final Iterator<Item> iterator;

        // 构造方法
        private IteratorResult(XQueryModule query, XQueryContext context, Iterator<Item> values) {
            super(query, context);
            iterator = values;
        }

        // 是否存在可迭代的下一个值
        @Override
        public boolean hasNext() {
            // Simply delegates; this form never calls close itself when the iterator runs out.
            return iterator.hasNext();
        }

        // 获取可迭代的下一个值
        @Override
        public Item next() {
            return iterator.next();
        }
    }

}
