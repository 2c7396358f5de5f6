/*
 * Evaluates a path expression over each library child of a parent library, or over each given
 * root, running one sub-task per child on the static context's parallel executor, each in a worker
 * session cloned from the parent or reused from an idle one. Sub-tasks push results into bounded
 * per-task ResultQueues; a nearly full queue pauses its task, and the consumer's take resubmits it
 * once enough has drained. Subclasses choose the reading order through startFirstResult and
 * nextResult, and nextItem imports nodes back into the parent session. Finished runs are posted to
 * completedQueue; close cancels outstanding tasks, waits for them and rolls back and terminates
 * the worker sessions.
 */
package com.minetra.xquery.pathexpr;

import com.google.common.collect.Lists;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomLibrary;
import com.minetra.error.MinetraException;
import com.minetra.error.MinetraInterruptedException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.kernel.Session;
import com.minetra.xDB_10_3_0.Item;
import com.minetra.xDB_10_3_0.StringValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.context.XQueryContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class ParallelPathExpr extends ResultSequence{
	
	private final PathExpr pathExpr;
	private final PredicateValue[] predicates;
	private final ExprInfo exprInfo;
	private final boolean ordered;
	private final PrintWriter debugWriter;
	private final Session session;
	private final Lock lock = new ReentrantLock();
	/**
	 * All sub-tasks in creation order; subclasses consume from it, and getCount sums over it.
	 */
	protected final Queue<ParallelSubTask> subResults = Lists.newLinkedList();
	/**
	 * Tasks not yet taken off completedQueue; joinAndRelease and drainCompleted wait until it is
	 * empty, synchronizing on it.
	 */
	private final Collection<ParallelSubTask> activeSubResults = Sets.newHashSet();
	/**
	 * Every run of a task appends the task here when it ends; a resumed run first removes its
	 * earlier entry.
	 */
	private final BlockingQueue<ParallelSubTask> completedQueue = Queues.newLinkedBlockingQueue();
	/**
	 * Tasks whose last run paused on a full queue and so still hold a worker session.
	 */
	private final Queue<ParallelSubTask> existsMoreQueue = Queues.<ParallelSubTask>newConcurrentLinkedQueue();
	/**
	 * Worker sessions free for reuse by another task's first run, terminated by joinAndRelease.
	 */
	private final java.util.Queue<SessionInfo> idleSessions = Queues.<SessionInfo>newConcurrentLinkedQueue();
	protected SortKeyComparator orderInfo;
	/**
	 * Set at the end of initialize; a count context defers initialize until the first nextItem or
	 * getCount call.
	 */
	private boolean initialized;
	private final Iterator<? extends Item> libraryIterator;
	private final Executor executor;
	/**
	 * Guarded by this object's monitor so fail cancels the tasks at most once.
	 */
	private boolean closing;

	public ParallelPathExpr(
			final PathExpr pathExpr, final XQueryContext context, final DomLibrary parent, final List<? extends Item> libraryRoots,
			final PredicateValue[] preds, final boolean ordered,
			final SortKeyComparator orderInfo, final PrintWriter queryPlanDebug) {
		super(pathExpr.getExprInfo(), context);
		this.pathExpr = pathExpr;
		this.predicates = preds;
		this.exprInfo = pathExpr.getExprInfo();
		this.ordered = ordered;
		this.orderInfo = orderInfo;
		this.debugWriter = queryPlanDebug;
		if(parent != null){
			// Without a parent, the session comes from the first root, which must be a DomBasicLibraryChild.
			this.libraryIterator = ordered ? parent.getChildren() : parent.getUnorderedChildren();
			this.session = parent.getSession();
		}else{
			this.libraryIterator = libraryRoots.iterator();
			this.session = ((DomBasicLibraryChild) libraryRoots.get(0)).getSession();
		}
		// In a count context initialization is skipped here so that getCount can build
		// CountSubTasks instead of producing tasks.
		executor = context.getStaticContext().getParallelExecutor();
		if(!context.isCount()){
			initialize(false);
		}
	}
	
	protected SortKeyComparator getOrderInfo() {
		return orderInfo;
	}

	private void initialize(final boolean count) {
		// Done on the parent session before any worker session is cloned from it.
		session.flushWritablePages();
		DomBasicLibraryChild current = null;
		final int maxQueueSize = queryContext.getStaticContext().getParallelQueueSize();
		while(libraryIterator.hasNext()){
			final Item value = libraryIterator.next();
			if(value instanceof DomBasicLibraryChild){
				current = (DomBasicLibraryChild) value;
				// libraries marked as non-searchable are skipped
				if(current.getNodeType() == 201){
					final DomLibrary domLibrary = (DomLibrary) current;
					if(domLibrary.getNonSearchable()){
						continue;
					}
				}
				ParallelSubTask subResult;
				// Count tasks never offer results, so they get no executor and a zero queue
				// capacity.
				if(count){
					subResult = new CountSubTask(current);
				}else{
					subResult = new ParallelSubTask(current, executor, maxQueueSize);
				}
				subResults.add(subResult);
				activeSubResults.add(subResult);
			}else{
				throwNotDocumentOrLibrary(value);
			}
		}
		// One permit per task; attach takes each of them, and every task gives its permit back in
		// acquireSession once it holds a session. With 3 tasks, all 3 permits are taken, and the
		// wait below returns only after 3 releases.
		final Semaphore sem = new Semaphore(subResults.size());
		for(ParallelSubTask subRes: subResults){
			subRes.attach(sem);
		}
		// The parent session is left while tasks start, because acquireSession joins it to clone
		// it; the finally rejoins it.
		session.leave();
		int subResNum = 0;
		// An array lets cancelFrom address the tasks from the one whose submit failed onward.
		final ParallelSubTask[] subResultsArray = subResults.toArray(new ParallelSubTask[subResults.size()]);
		try{
			for(subResNum = 0; subResNum < subResultsArray.length; subResNum++){
				executor.execute(subResultsArray[subResNum]);
			}
			sem.acquireUninterruptibly(subResults.size());
		}catch(final RuntimeException re){
			cancelFrom(subResNum, subResultsArray);
			throw new MinetraException(1016, re, "parallel job is rejected on initial submit");
		}finally{
			session.join();
		}
		// joinAndRelease removes this registration from the session again.
		session.addParallelResultToClose(this);
		queryContext.getStaticContext().registerParallelResult(this);
		if(!count){
			startFirstResult();
		}
		initialized = true;
	}
	
	private void throwNotDocumentOrLibrary(final Item value){
		throw new MinetraXQueryTypeException(
		          null, 
		          "XPTY0019", 
		          "Atomic value \"" + this.toString() + "\" (" + value.getXQueryTypeName() + ")" + " is not document or library");
	}

	abstract void startFirstResult();

	/**
	 * Waits until every active task has posted to completedQueue, keeping on after an interrupt
	 * and throwing the first one only once all are done.
	 */
	private void drainCompleted(){
		synchronized(activeSubResults){
			InterruptedException ie = null;
			while(!activeSubResults.isEmpty()){
				ParallelSubTask subResult;
				try{
					subResult = completedQueue.take();
				}catch(final InterruptedException interrupted){
					if(ie == null){
						ie = interrupted;
					}
					continue;
				}
				activeSubResults.remove(subResult);
			}
			if(ie != null){
				throw new MinetraInterruptedException(ie);
			}
		}
		
	}
	
	/**
	 * Removes the unsubmitted tasks from the active set so that the close below waits only for
	 * tasks that will post completion.
	 */
	private void cancelFrom(final int problemTaskIndex, final ParallelSubTask[] subResultsArray) {
		synchronized(activeSubResults){
			for(int i= problemTaskIndex; i < subResultsArray.length; i++){
				activeSubResults.remove(subResultsArray[i]);
			}
			close();
		}
	}
	
	/**
	 * Called by close with null and by a task whose run failed with its exception; each active
	 * task gets its session interrupted and an end marker carrying re in its queue, so the
	 * consumer's take rethrows re.
	 */
	private void fail(final RuntimeException re){
		synchronized(this){
			if(closing){
				return;
			}
			closing = true;
		}
		synchronized(activeSubResults){
			for(final ParallelSubTask subRes : activeSubResults){
				try {
					subRes.cancel(re);
				}catch(final InterruptedException interrupted){
					
				}
			}
		}
	}
	
	public void close(){
		// A null failure makes each queue's take throw MinetraInterruptedException rather than a
		// task's exception.
		fail(null);
		joinAndRelease();
	}
	
	/**
	 * Takes completed tasks until none are active; after a failed task it drains the rest. The
	 * finally step also treats the sessions of paused tasks as idle, then joins, rolls back and
	 * terminates every idle session, so paused tasks are never resumed after this.
	 */
	public void joinAndRelease() {
		synchronized(activeSubResults){
			try{
				ParallelSubTask subResult;
				while(!activeSubResults.isEmpty()){
					try{
						subResult = completedQueue.take();
					}catch(final InterruptedException interrupted){
						drainCompleted();
						throw new MinetraInterruptedException(interrupted);
					}
					activeSubResults.remove(subResult);
					if(subResult.failure != null){
						drainCompleted();
					}
				}
			}finally{
				for(final ParallelSubTask subRes : existsMoreQueue){
					if(subRes.sessionInfo != null){
						idleSessions.add(subRes.sessionInfo);
					}
				}
				existsMoreQueue.clear();
				SessionInfo sessionInfo;
				while((sessionInfo = idleSessions.poll()) != null){
					final Session session = sessionInfo.session;
					session.join();
					session.interrupted();
					session.rollback();
					session.terminate();
				}
				session.removeParallelResult(this);
			}
		}
	}
	
	abstract Item nextResult();


	/**
	 * Initializes lazily; a null from nextResult closes the whole expression, releasing the worker
	 * sessions once the sequence ends.
	 */
	@Override
	public Item nextItem() {
		if(!initialized){
			initialize(false);
		}
		final Item res = nextResult();
		if(res != null){
			return bindToSession(res);
		}
		close();
		return null;
	}
	
	/**
	 * Only an uninitialized expression can count: it runs CountSubTasks and waits for all of them,
	 * then rethrows any task failure or sums the counts, so counts 4, 0 and 7 give 11.
	 */
	@Override
	public long getCount() {
		if(!initialized){
			initialize(true);
			joinAndRelease();
		}
		long count = 0L;
		for(final ParallelSubTask subRes : subResults){
			if(subRes.failure != null){
				throw subRes.failure;
			}
			if(!(subRes instanceof CountSubTask)){
				throw new MinetraException(2, "subresult should be initialized for count calculation");
			}
			count += ((CountSubTask) subRes).getCount();
		}
		return count;
	}

	/**
	 * Nodes built in a worker session are imported into the parent session; atomic values and
	 * nodes already there are returned as they are.
	 */
	private Item bindToSession(final Item v) {
		Item result = v;
		if(result.isNode()){
			final DomNode node = result.asNode();
			if(node.getSession() != session){
				result = v.importToSession(session);
			}
		}
		return result;
	}

	@Override
	public int getOrdering() {
		return PathStepIterator.computeOrdering(pathExpr, ordered);
	}

	/**
	 * Result item paired with the sort key its task held when the item was produced.
	 */
	static final class KeyedItem{
		private final Item item;
		private final Object key;
		KeyedItem(final Item value, final Object key){
			this.item = value;
			this.key = key;
		}
		Item getItem() {
			return item;
		}
		Object getKey() {
			return key;
		}
	}

	/**
	 * Bounded hand-off from one task to the consumer; the array has capacity plus one slots so an
	 * end marker always fits.
	 */
	final class ResultQueue{
		private final ArrayBlockingQueue<KeyedItem> queue;
		private final int capacity;
		private ParallelSubTask pendingJob;
		private final Executor executor;
		private boolean stopped;
		private RuntimeException failure;
		private Error error;

		ResultQueue(final Executor executor, final int capacity) {
			this.queue = new ArrayBlockingQueue<KeyedItem>(capacity + 1);
			this.capacity = capacity;
			this.executor = executor;
		}
		
		private void setError(final Error error){
			this.error = error;
		}

		/**
		 * Returns false, pausing the producer and saving job for resubmission, when a non-marker
		 * item takes the second-to-last free slot. With capacity 4 the array holds 5: items one to
		 * three return true, item four sees 2 free and returns false, leaving one slot for an end
		 * marker.
		 */
		boolean offer(final Item item, final Object key, final ParallelSubTask job) throws InterruptedException{
			checkFailure();
			boolean result = true;
			synchronized(this){
				final int remainingCapacity = queue.remainingCapacity();
				assert remainingCapacity >= 1 : "there always should be at least one free element in the queue";
				
				final KeyedItem val = new KeyedItem(item, key);
				final boolean eoqOrException = handleEndMarker(val, false);
				if(remainingCapacity == 2 && !eoqOrException){
					pendingJob = job;
					result = false;
				}
				queue.put(new KeyedItem(item, key));
			}
			return result;
		}

		void signalEnd() throws InterruptedException{
			offer(new EndMarker(null), null, null);
		}

		/**
		 * Marks the queue stopped after enqueuing the marker, so later offers and takes throw the
		 * failure, or MinetraInterruptedException when it is null.
		 */
		void fail(final RuntimeException rexc) throws InterruptedException{
			failure = rexc;
			offer(new EndMarker(failure), null, null);
			synchronized(this){
				stopped = true;
			}
		}
		
		void checkFailure(){
			if(stopped){
				if(failure != null){
					throw failure;
				}
				throw new MinetraInterruptedException();
			}
		}

		/**
		 * After reading an entry, resubmits a paused producer once at least half the capacity is
		 * free; with capacity 4 that means 2 of 5 slots free. Returns null at an end marker, or
		 * throws the exception it carries.
		 */
		KeyedItem take() throws InterruptedException{
			checkFailure();
			final KeyedItem keyed = pollItem();
			synchronized(this){
				checkFailure();
				if(pendingJob != null && queue.remainingCapacity() >= capacity / 2){
					try{
						executor.execute(pendingJob);
					}catch(final Throwable t){
						throw new MinetraException(1016, t, "parallel job is rejected on resubmit");
					}
					pendingJob = null;
				}
			}
			return handleEndMarker(keyed, true) ? null : keyed;
		}

		/**
		 * Polls in 3-second slices, checking the parent session for interrupts each time; once a
		 * task has hit an Error, an empty poll rethrows it.
		 */
		private KeyedItem pollItem()
				throws InterruptedException {
			KeyedItem keyed;
			do {
				session.checkInterrupt();
				keyed = queue.poll(3, TimeUnit.SECONDS);
				if (keyed != null) {
					return keyed;
				}
			} while (error == null);
			throw error;
		}
		
		/**
		 * The producer side only detects markers; only the consumer side throws a carried
		 * exception.
		 */
		private boolean handleEndMarker(final KeyedItem keyed, final boolean throwIfException){
			final Item value = keyed != null ? keyed.getItem() : null;
			if(value instanceof EndMarker){
				final RuntimeException rexc = ((EndMarker) value).getException();
				if(rexc != null && throwIfException){
					throw rexc;
				}
				return true;
			}
			return false;
		}

		/**
		 * Recognized by its type alone, so it can travel through the Item queue.
		 */
		private class EndMarker extends StringValue{
			private final RuntimeException exception;
			EndMarker(final RuntimeException re){
				super("");
				this.exception = re;
			}
			
			RuntimeException getException(){
				return exception;
			}
		}
	}

	/**
	 * Evaluates the path on one library child and may run several times: the first run gets a
	 * session, imports the child and builds the iterator, and later runs, resubmitted by take,
	 * continue producing. Synchronized so two runs of one task never overlap.
	 */
	class ParallelSubTask implements Runnable{
		private final DomBasicLibraryChild libraryChild;
		private DomBasicLibraryChild importedNode;
		private final String fullPath;
		private final Object sessionLock = new Object();
		private SessionInfo sessionInfo;
		private final ResultQueue resultQueue;
		private RuntimeException failure;
		private SortKeyComparator orderInfoCopy;
		private int resultSizeEstimate;
		private Semaphore semaphore;
		private boolean cancelled;
		private boolean firstRun = true;
		protected ResultSequence resultIterator;
		ParallelSubTask(final DomBasicLibraryChild libraryChild, final Executor executor, final int maxQueueSize) {
			this.libraryChild = libraryChild;
			this.fullPath = libraryChild.getFullPath();
			resultQueue = new ResultQueue(executor, maxQueueSize);
		}

		private String renderQuery() {
			final StringWriter sw = new StringWriter();
			final PrintWriter tmp= new PrintWriter(sw);
			pathExpr.getRootNode().print(tmp, false);
			tmp.flush();
			return sw.toString();
		}

		@Override
		public synchronized void run() {
			// Drops entries from a previous run so a running task does not appear completed or
			// paused.
			completedQueue.remove(this);
			existsMoreQueue.remove(this);
			boolean existsMore = false;
			final String exprStr = renderQuery();
			if(debugWriter != null){
				debugWriter.println(exprInfo + "Executing parallel sub-query " + exprStr + " on " + fullPath);
			}
			final long startTime = System.currentTimeMillis();
			try{
				existsMore = evaluate();
			}catch(final RuntimeException rte){
				// The early return still runs the finally block, which posts completion and then
				// cancels all tasks with this failure.
				failure = rte;
				return;
			}catch(final Error err) {
				// Stored so the consumer's pollItem rethrows the Error rather than waiting
				// forever.
				this.resultQueue.setError(err);
				throw err;
			}finally{
				if(debugWriter != null){
					debugWriter.println(exprInfo + "Parallel sub-query " + exprStr + " on " + fullPath + " finished in " + (System.currentTimeMillis() - startTime) + " ms");
				}
				if(existsMore){
					existsMoreQueue.add(this);
				}
				completedQueue.add(this);
				if(failure != null){
					fail(failure);
				}
			}
		}

		public DomBasicLibraryChild getImportedNode() {
			return importedNode;
		}

		/**
		 * InterruptedException is wrapped so run records it as a failure. A finished or failed
		 * task hands its session to idleSessions; a paused task keeps it for its next run.
		 */
		private boolean evaluate() {
			boolean existsMore = false;
			try{
			    acquireSession();
			    importLibraryChild();
			    prepareIterator();
			    firstRun = false;
			    existsMore = produceResults();
			}catch(final InterruptedException interrupted){
				throw new RuntimeException(interrupted);
			}finally{
				if(sessionInfo != null){
					sessionInfo.session.leave();
					if(!existsMore){
						idleSessions.add(sessionInfo);
					}
				}
			}
			return existsMore;
		}

		/**
		 * A cancelled first run still releases its permit so initialize's wait can finish. Cloning
		 * happens under the shared lock with the parent joined, and the permit is released even if
		 * cloning fails; every run then joins its worker session.
		 */
		private void acquireSession(){
			if(cancelled){
				if(firstRun){
					semaphore.release();
				}
				throw new MinetraInterruptedException();
			}
			if(firstRun){
				try{
					synchronized(sessionLock){
						sessionInfo = idleSessions.poll();
						if(sessionInfo == null){
							lock.lock();
							Session session;
							XQueryContext localContext;
							try{
								ParallelPathExpr.this.session.join();
								session = ParallelPathExpr.this.session.cloneSession();
								localContext = queryContext.importInto(session);
							}finally{
								ParallelPathExpr.this.session.leave();
								lock.unlock();
							}
							sessionInfo = new SessionInfo(session, localContext);
						}
					}
				}finally{
					semaphore.release();
				}
			}
			sessionInfo.session.join();
		}

		private void prepareIterator(){
			if(firstRun){
				// Each task works on its own copy, so its iterator updates a separate sort key.
				orderInfoCopy = ParallelPathExpr.this.orderInfo != null ? new SortKeyComparator(ParallelPathExpr.this.orderInfo) : null;
				resultIterator = pathExpr.createIterator(sessionInfo.queryContext, importedNode, predicates, ordered, orderInfoCopy, false, debugWriter);
				resultSizeEstimate = resultIterator.getQueryResultSizeEstimation();
			}
		}

		private void importLibraryChild() {
			if(firstRun){
				importedNode = sessionInfo.session.importObject(libraryChild);
			}
		}
		
		/**
		 * Interrupts under sessionLock so the session cannot be swapped mid-acquisition, then
		 * fails the queue; acquireSession checks cancelled on later runs.
		 */
		private void cancel(final RuntimeException re)throws InterruptedException {
			if(!cancelled){
				synchronized(sessionLock){
					if(sessionInfo != null){
						final Session session = sessionInfo.session;
						if(!session.isInterrupted()){
							session.interrupt();
						}
					}
				}
				resultQueue.fail(re);
				cancelled = true;
			}
		}
		
		/**
		 * Stops when the iterator ends or offer asks to pause. A non-null value means the producer
		 * paused with more to come, so true is returned and no end marker is sent.
		 */
		boolean produceResults() throws InterruptedException {
			Item value = null;
			boolean mayPutMore = true;
			Object key;
			while(mayPutMore && (value = resultIterator.nextItem()) != null){
				final SortKeyComparator orderInstr = getOrderInfo();
				key = orderInstr != null ? orderInstr.getKey() : null; 
				mayPutMore = resultQueue.offer(value, key, this);
			}
			if(value == null){
				resultQueue.signalEnd();
				return false;
			}
			return true;
		}

		SortKeyComparator getOrderInfo() {
			return orderInfoCopy;
		}

		ResultQueue getResultQueue() {
			return resultQueue;
		}

		int getResultSizeEstimate() {
			return resultSizeEstimate;
		}
		
		private void attach(final Semaphore semaphore){
			this.semaphore = semaphore;
			this.semaphore.acquireUninterruptibly();
		}
	}
	
	/**
	 * Counts in one step and returns false, so its session is handed back as idle.
	 */
	final class CountSubTask extends ParallelSubTask{
		private long count;
		private CountSubTask(final DomBasicLibraryChild libraryChild) {
			super(libraryChild, null, 0);
		}
		
		@Override
		boolean produceResults() throws InterruptedException {
			count = resultIterator.getCount();
			return false;
		}
		
		long getCount(){
			return count;
		}
	}
	
	/**
	 * Worker session paired with the query context imported into it.
	 */
	private final static class SessionInfo{
		private final Session session;
		private final XQueryContext queryContext;

		private SessionInfo(final Session session, final XQueryContext context){
			this.session = session;
			this.queryContext = context;
		}
	}
}
