package com.minetra.kernel;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.minetra.core.index.EmptyIndexes;
import com.minetra.core.index.FullTextResults;
import com.minetra.core.index.IndexResults;
import com.minetra.core.index.fts.TokenSource2;
import com.minetra.error.MinetraException;
import com.minetra.trace.RPCMethod;
import com.minetra.trace.aspects.RPCTracing;
import com.minetra.util.AbstractIterableIterator;
import com.minetra.util.Pair;

import java.io.DataInput;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

/**
 * Session that sends its requests to a server over a connection and reads the answers from it.
 */
public final class RemoteSession extends Session implements LineProtocol {

	/** Connection over which requests are sent and answers are read */
	NodeConnection connection;

	/**
	 * Static join-point descriptions passed to the RPCTracing hooks, one per traced request
	 * method; each is paired with the annotation field below it.
	 */
	private static final JoinPoint.StaticPart requestNextKeyJoinPoint;
	/**
	 * Filled lazily on the first traced call and reused afterwards; stays null while tracing is
	 * off.
	 */
	private static Annotation requestNextKeyAnnotation;
	private static final JoinPoint.StaticPart requestLookupJoinPoint;
	private static Annotation requestLookupAnnotation;
	private static final JoinPoint.StaticPart requestFullTextJoinPoint;
	private static Annotation requestFullTextAnnotation;
	private static final JoinPoint.StaticPart requestNextValueJoinPoint;
	private static Annotation requestNextValueAnnotation;
	
	/**
	 * Yields one DatabaseSegmentRef per name, in array order, for the first num entries of names.
	 */
	private class NodeNameIterator extends AbstractIterableIterator<RemoteSegmentBase> {
		
		private final DatabaseImpl database;
		
		private final int num;
		
		private final String[] names;
		
		private int index;
		
		/**
		 * num must not exceed names.length, or next() fails with an index error before hasNext()
		 * turns false.
		 */
		public NodeNameIterator(DatabaseImpl database, int num,
				String[] names) {
			this.database = database;
			this.num = num;
			this.names = names;
		}

		public boolean hasNext() {
			if (this.index<this.num) {
				return true;
			}
			return false;
		}

		public RemoteSegmentBase next() {
			// Checks against num, not names.length, so entries past num are never returned.
			if (this.index==this.num) {
				throw new NoSuchElementException();
			}
			String name = names[this.index++];
			return new DatabaseSegmentRef(RemoteSession.this, this.database, name, false);
		}

	}
	
	/**
	 * Base class for requests; IO failures are wrapped in an MinetraException.
	 */
	abstract class RemoteRequest<T> {

		T call() {
			try {
				return execute();
			} catch (IOException e) {
				// Only IOException is wrapped; runtime exceptions from execute() pass through
				// unchanged.
				throw new MinetraException(2006, e);
			}
		}
		
		abstract T execute() throws IOException;
	}

	/**
	 * The tracing hooks see the before, returning and throwing events of this exchange; the actual
	 * protocol steps are the four calls in the middle.
	 */
	@RPCMethod("REQUEST_CONCURRENT_INDEX_NEXTKEY")
	final void requestConcurrentIndexNextKey(final ConcurrentKeyIterator iterator) throws IOException {
		try {
			ConcurrentKeyIterator localConcurrentKeyIterator1 = iterator;
			try {
				// The hooks run only when RPCTracing's condition holds for this session, so with
				// tracing off only the protocol steps run.
				if (RPCTracing.ajc$if$3b4(this)) {
					RPCTracing localRPCTracing = RPCTracing.aspectOf();
					Annotation localAnnotation = requestNextKeyAnnotation;
					if (localAnnotation == null) {
						// The parameter list must match the method signature exactly; changing the
						// method's parameters requires updating every such lookup here.
						requestNextKeyAnnotation = localAnnotation = RemoteSession.class.getDeclaredMethod("requestConcurrentIndexNextKey", new Class[] { ConcurrentKeyIterator.class }).getAnnotation(RPCMethod.class);
					}
					localRPCTracing.ajc$before$com_minetra_trace_aspects_RPCTracing$1$dc9a30bd(this, (RPCMethod)localAnnotation, requestNextKeyJoinPoint, Factory.makeJP(requestNextKeyJoinPoint, this, this, localConcurrentKeyIterator1));
				}
				// Order is fixed: the iterator's current state goes out after the request code and
				// before status(), and the next state is read only after it.
				this.sendRequest(68);
				iterator.saveCurrentState(this.connection);
				this.status();
				iterator.readNextState((DataInput) this.connection);
				if (RPCTracing.ajc$if$3b4(this)) {
					RPCTracing localRPCTracing1 = RPCTracing.aspectOf();
					Annotation localAnnotation1 = requestNextKeyAnnotation;
					if (localAnnotation1 == null) {
						requestNextKeyAnnotation = localAnnotation1 = RemoteSession.class.getDeclaredMethod("requestConcurrentIndexNextKey", new Class[] { ConcurrentKeyIterator.class }).getAnnotation(RPCMethod.class);
					}
					localRPCTracing1.ajc$afterReturning$com_minetra_trace_aspects_RPCTracing$2$dc9a30bd(this, (RPCMethod)localAnnotation1, (Object)null, requestNextKeyJoinPoint);
				}
				return;
			} catch (Throwable t) {
				if (RPCTracing.ajc$if$3b4(this)) {
					RPCTracing localRPCTracing2 = RPCTracing.aspectOf();
					Annotation localAnnotation2 = requestNextKeyAnnotation;
					if (localAnnotation2 == null) {
						requestNextKeyAnnotation = localAnnotation2 = RemoteSession.class.getDeclaredMethod("requestConcurrentIndexNextKey", new Class[] { ConcurrentKeyIterator.class }).getAnnotation(RPCMethod.class);
					}
					localRPCTracing2.ajc$afterThrowing$com_minetra_trace_aspects_RPCTracing$3$dc9a30bd(this, (RPCMethod)localAnnotation2, t, requestNextKeyJoinPoint);
				}
				// The throwing hook only observes; the original throwable is rethrown unchanged.
				throw t;
			}
		} catch (Throwable undeclared) {
			// Every throwable, checked or not, leaves through rethrowUnchecked once the tracing
			// hook has seen it.
			throw rethrowUnchecked(undeclared);
		}
	}

	/**
	 * The RemoteRequest defers the exchange so doRequest decides when it runs; IO failures surface
	 * as MinetraException.
	 */
	IndexResults lookupInConcurrentIndex(final long rootpage, final byte[] key, final boolean textlenght, final int lockType, final boolean lockData) {
		return doRequest(rootpage, new RemoteRequest<IndexResults>() {

			@Override
			IndexResults execute() throws IOException {
				return requestConcurrentIndexLookup(rootpage, key, textlenght, lockType, lockData);
			}
		}, true);
	}

    @RPCMethod("REQUEST_CONCURRENT_INDEX_LOOKUP")
    final IndexResults requestConcurrentIndexLookup(final long rootpage, final byte[] key, final boolean textlength, final int lockType, final boolean lockData) throws IOException {
    	try {
    		try {
    			if (RPCTracing.ajc$if$3b4(this)) {
    				RPCTracing localRPCTracing = RPCTracing.aspectOf();
    				Annotation localAnnotation = requestLookupAnnotation;
    				if (localAnnotation == null) {
    					requestLookupAnnotation = localAnnotation = (RemoteSession.class.getDeclaredMethod("requestConcurrentIndexLookup", new Class[] { Long.TYPE, byte[].class, Boolean.TYPE, Integer.TYPE, Boolean.TYPE }).getAnnotation(RPCMethod.class));
    				}
    				localRPCTracing.ajc$before$com_minetra_trace_aspects_RPCTracing$1$dc9a30bd(this, (RPCMethod)localAnnotation, requestLookupJoinPoint, Factory.makeJP(requestLookupJoinPoint, this, this, new Object[] { Conversions.longObject(rootpage), key, Conversions.booleanObject(textlength), Conversions.intObject(lockType), Conversions.booleanObject(lockData) }));
    			}
    			// Written in this order: root page, key length and key bytes, textlength flag,
    			// lock type, lockData flag. A reader must consume them in the same order.
    			sendRequest(66);
    			connection.writeLong(rootpage);
    			if (key==null) {
    				// A null key is sent as length -1 with no bytes, which keeps it distinct from
    				// an empty key (length 0).
    				connection.writeInt(-1);
    			} else {
    				connection.writeInt(key.length);
    				connection.write(key);
    			}
    			connection.writeBoolean(textlength);
    			connection.writeInt(lockType);
    			connection.writeBoolean(lockData);

    			// All arguments are written before status(); the answer is read only after it.
    			this.status();

    			AbstractSegment segment = getSegmentRef(rootpage);
    			// textlength must be the same flag that was sent, since it decides whether each
    			// answer entry carries an extra int.
    			IndexResults localIndexResults = readOidIterator(segment, textlength);
    			if (RPCTracing.ajc$if$3b4(this))
    			{
    				RPCTracing localRPCTracing1 = RPCTracing.aspectOf();
    				Annotation localAnnotation1 = requestLookupAnnotation;
    				if (localAnnotation1 == null) {
    					requestLookupAnnotation = (localAnnotation1 = RemoteSession.class.getDeclaredMethod("requestConcurrentIndexLookup", new Class[] { Long.TYPE, byte[].class, Boolean.TYPE, Integer.TYPE, Boolean.TYPE }).getAnnotation(RPCMethod.class));
    				}
    				localRPCTracing1.ajc$afterReturning$com_minetra_trace_aspects_RPCTracing$2$dc9a30bd(this, (RPCMethod)localAnnotation1, localIndexResults, requestLookupJoinPoint);
    			}
    			return localIndexResults;
    		}
    		catch (Throwable localThrowable)
    		{
    			if (RPCTracing.ajc$if$3b4(this))
    			{
    				RPCTracing localRPCTracing2 = RPCTracing.aspectOf();
    				Annotation localAnnotation2 = requestLookupAnnotation;
    				if (localAnnotation2 == null) 
    				{
    					requestLookupAnnotation = (localAnnotation2 = RemoteSession.class.getDeclaredMethod("requestConcurrentIndexLookup", new Class[] { Long.TYPE, byte[].class, Boolean.TYPE, Integer.TYPE, Boolean.TYPE }).getAnnotation(RPCMethod.class));
    				}
    				localRPCTracing2.ajc$afterThrowing$com_minetra_trace_aspects_RPCTracing$3$dc9a30bd(this, 
    						(RPCMethod)localAnnotation2, localThrowable, requestLookupJoinPoint);
    			}
    			throw localThrowable;
    		}
    	} catch (Throwable undeclared) {
    		throw rethrowUnchecked(undeclared);
    	}
    }

    FullTextResults fullTextSearchInConcurrentIndex(final long rootpage, final List<Integer> keyTypeList, final TokenSource2 query, final List<?> fixedKeys, final int ftiIndex, final Predicate<Object> filter, final long numberOfIndexedValues, final boolean lockData) {
    	return doRequest(rootpage, new RemoteRequest<FullTextResults>() {

			@Override
			FullTextResults execute() throws IOException {
				return requestConcurrentIndexFullTextSearch(rootpage, keyTypeList, query, fixedKeys, ftiIndex, filter, numberOfIndexedValues, lockData);
			}
		}, true);
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_FULLTEXTSEARCH")
    final FullTextResults requestConcurrentIndexFullTextSearch(final long rootpage, final List<Integer> keyTypeList, final TokenSource2 query, final List<?> fixedKeys, final int ftiIndex, final Predicate<Object> filter, final long numberOfIndexedValues, final boolean lockData) throws IOException {
    	try {
    		try {
    			if (RPCTracing.ajc$if$3b4(this))
    			{
    				RPCTracing localRPCTracing = RPCTracing.aspectOf();
    				Annotation localAnnotation = requestFullTextAnnotation;
    				if (localAnnotation == null)
    				{
    					requestFullTextAnnotation = (localAnnotation = RemoteSession.class.getDeclaredMethod("requestConcurrentIndexFullTextSearch", new Class[] { Long.TYPE, List.class, TokenSource2.class, List.class, Integer.TYPE, Predicate.class, Long.TYPE, Boolean.TYPE }).getAnnotation(RPCMethod.class));
    				}
    				localRPCTracing.ajc$before$com_minetra_trace_aspects_RPCTracing$1$dc9a30bd(this, (RPCMethod)localAnnotation, requestFullTextJoinPoint, Factory.makeJP(requestFullTextJoinPoint, this, this, new Object[] { Conversions.longObject(rootpage), keyTypeList, query, fixedKeys, Conversions.intObject(ftiIndex), filter, Conversions.longObject(numberOfIndexedValues), Conversions.booleanObject(lockData) }));
    			}
    			this.sendRequest(95);
    			this.connection.writeLong(rootpage);
    			// Key types go out as a count followed by that many ints; an empty list sends only
    			// the count 0.
    			connection.writeInt(keyTypeList.size());
    			for (int type : keyTypeList) {
    				connection.writeInt(type);
    			}
    			this.connection.writeObject(query);
    			this.connection.writeInt(ftiIndex);
    			// The count sent is the full list size, but the entry at ftiIndex is skipped. For
    			// example, size 3 with ftiIndex 1 sends count 3 and then the entries at 0 and 2
    			// only. A null list sends count 0 and no entries.
    			if (fixedKeys!=null) {
    				int num = fixedKeys.size();
    				this.connection.writeInt(num);
    				for (int i=0;i<num;i++) {
    					if (i!=ftiIndex) {
    						this.connection.writeObject(fixedKeys.get(i));
    					}
    				}
    			} else {
    				this.connection.writeInt(0);
    			}
    			this.connection.writeObject(filter);
    			this.connection.writeLong(numberOfIndexedValues);
    			this.connection.writeBoolean(lockData);

    			this.status();

    			AbstractSegment segment = getSegmentRef(rootpage);
    			// Scores are read only when the query is searchable; the server must send them
    			// under the same condition.
    			FullTextResults localFullTextResults = readIndexQueryResults(segment, query.isSearchable());
    			if (RPCTracing.ajc$if$3b4(this))
    			{
    				RPCTracing localRPCTracing1 = RPCTracing.aspectOf();
    				Annotation localAnnotation1 = requestFullTextAnnotation;
    				if (localAnnotation1 == null)
    				{
    					requestFullTextAnnotation = (localAnnotation1 = RemoteSession.class.getDeclaredMethod("requestConcurrentIndexFullTextSearch", new Class[] { Long.TYPE, List.class, TokenSource2.class, List.class, Integer.TYPE, Predicate.class, Long.TYPE, Boolean.TYPE }).getAnnotation(RPCMethod.class));
    				}
    				localRPCTracing1.ajc$afterReturning$com_minetra_trace_aspects_RPCTracing$2$dc9a30bd(this, (RPCMethod)localAnnotation1, localFullTextResults, requestFullTextJoinPoint);
    			}
    			return localFullTextResults;
    		} catch (Throwable localThrowable)
    		{
    			if (RPCTracing.ajc$if$3b4(this))
    			{
    				RPCTracing localRPCTracing2 = RPCTracing.aspectOf();
    				Annotation localAnnotation2 = requestFullTextAnnotation;
    				if (localAnnotation2 == null) 
    				{
    					requestFullTextAnnotation = (localAnnotation2 = RemoteSession.class.getDeclaredMethod("requestConcurrentIndexFullTextSearch", new Class[] { Long.TYPE, List.class, TokenSource2.class, List.class, Integer.TYPE, Predicate.class, Long.TYPE, Boolean.TYPE }).getAnnotation(RPCMethod.class));
    				}
    				localRPCTracing2.ajc$afterThrowing$com_minetra_trace_aspects_RPCTracing$3$dc9a30bd(this, (RPCMethod)localAnnotation2, localThrowable, requestFullTextJoinPoint);
    			}
    			throw localThrowable;
    		}
    	} catch (Throwable undeclared) {
    		throw rethrowUnchecked(undeclared);
    	}
    }

	/**
	 * When the answer has no values, the id and size estimate are not read, and the shared empty
	 * result is returned.
	 */
	private FullTextResults readIndexQueryResults(AbstractSegment segment,
			boolean needScore) throws IOException {
		QueryResults.Values values = readQueryValuesObject(needScore);
		if (values==null) {
			return EmptyIndexes.EMPTY_RESULTS;
		}
		int id = connection.readInt();
		int resultSizeEstimation = connection.readInt();
		return new QueryResults(this, segment, id, values, resultSizeEstimation);
	}
	
	/**
	 * Layout per entry: long value, a double score if needScore, the path count (-1 for none),
	 * then for each path a token count (-1 for none) and that many UTF tokens, and last the field
	 * count with tagged field values. Returns null when the count is 0, and nothing more is read.
	 */
	private QueryResults.Values readQueryValuesObject(boolean needScore) throws IOException {
		int n = connection.readInt();
		if (n==0) {
			return null;
		}
		long[] values = new long[n];
        double[] scores = null;
        if (needScore) {
            scores = new double[n];
        }
        List<List<Collection<String>>> indexPathsValues = Lists.newArrayListWithExpectedSize(n);
        List<Object> sortedFieldsValues = Lists.newArrayListWithExpectedSize(n);
		for (int i=0;i<n;i++) {
			values[i] = connection.readLong();
			if (needScore) {
                scores[i] = connection.readDouble();
            }
			
			List<Collection<String>> indexVals=null;
			// number of indexed paths, -1 for none
			int indexedPathsSize=connection.readInt();
            if(indexedPathsSize!=-1) {
                indexVals=Lists.newArrayListWithExpectedSize(indexedPathsSize);
                for (int indexedPathIndex=0;indexedPathIndex<indexedPathsSize;indexedPathIndex++) {
                    List<String> tokens=null;
                    // number of tokens in this path, -1 for none
                    int tokenCount=connection.readInt();
                    if(tokenCount!=-1) {
                        tokens=Lists.newArrayListWithExpectedSize(tokenCount);
                        for (int tokenlistIndex=0;tokenlistIndex<tokenCount;tokenlistIndex++) {
                            tokens.add(connection.readUTF());
                        }
                    }
                    // A path sent with count -1 is added as a null element, so indexVals keeps one
                    // slot per path.
                    indexVals.add(tokens);
                }
            }
			indexPathsValues.add(indexVals);
			
			//read indexed field values, if any
            int fieldsSize = connection.readInt();
            // A field count of -1 stores null, and a count of 1 stores the single value unwrapped.
            // Larger counts store a list, so readers of sortedFieldsValues must handle all three
            // shapes.
            if(fieldsSize==-1) {
                sortedFieldsValues.add(null);
            } else if(fieldsSize==1){  //single value
                Object attr = null;
                // The type tag decides how many bytes follow. An unrecognised tag reads nothing
                // further and leaves attr null.
                int type = connection.readInt();//read type
                switch (type) {
                case 0:
                    attr = connection.readUTF();
                    break;
                case 256:
                    attr = connection.readInt();
                    break;
                case 512:
                    attr = connection.readLong();
                    break;
                case 768:
                    attr = connection.readFloat();
                    break;
                case 1024:
                    attr = connection.readDouble();
                    break;
                default:
                    break;
                } 
                sortedFieldsValues.add(attr);
            } else if(fieldsSize > 1) {
                List<Object> sortedFieldValues=Lists.newArrayListWithExpectedSize(fieldsSize);
                for (int fieldsIndex=0;fieldsIndex<fieldsSize;fieldsIndex++) {
                    int type = connection.readInt();//read type
                    // Tag -1 marks a missing field; it is stored as null and no value bytes
                    // follow.
                    if(type==-1){
                        sortedFieldValues.add(null);
                        continue;
                    }
                    switch (type) {
                    case 0:
                        sortedFieldValues.add(connection.readUTF());
                        break;
                    case 256:
                        sortedFieldValues.add(connection.readInt());
                        break;
                    case 512:
                        sortedFieldValues.add(connection.readLong());
                        break;
                    case 768:
                        sortedFieldValues.add(connection.readFloat());
                        break;
                    case 1024:
                        sortedFieldValues.add(connection.readDouble());
                        break;
                    default:
                        break;
                    } 
                }
                sortedFieldsValues.add(sortedFieldValues);
            } 
            
		}
		return new QueryResults.Values(values, scores, indexPathsValues, sortedFieldsValues);
	}

	
	/**
	 * Answer layout: count n, then n entries of a long and, if readTextlenght, an int, then the
	 * iterator id. With n=2 and text lengths, that is 4 + 2*(8+4) + 4 = 32 bytes. When n is 0,
	 * nothing more is read and the shared empty counter is returned.
	 */
	private IndexResults readOidIterator(AbstractSegment segment, boolean readTextlenght) throws IOException {
		int n = connection.readInt();
		if (n==0) {
			return EmptyIndexes.EMPTY_COUNTER;
		}
		long[] arr = new long[n];
		int[] textlenghtArr = null;
		if (readTextlenght) {
			textlenghtArr = new int[n];
		}
		for (int i=0;i<n;i++) {
			arr[i] = connection.readLong();
			if (readTextlenght) {
				textlenghtArr[i] = connection.readInt();
			}
		}
		int id = connection.readInt();
		return new RemoteValueIterator(this, segment, id, arr, textlenghtArr);
	}
	
    Pair<long[], int[]> getNextValueInOidIterator(AbstractSegment segment, final int id, final boolean hasTextlength) {
    	// Id -1 means there is nothing more to fetch; null is returned without a request.
    	if (id == -1) {
            return null;
        }

    	return doRequest(segment, new RemoteRequest<Pair<long[], int[]>>() {

			@Override
			Pair<long[],int[]> execute() throws IOException {
				return requestConcurrentIndexNextValue(id, hasTextlength);
			}
		}, true);
    }
    
	@RPCMethod("REQUEST_CONCURRENT_INDEX_NEXTVALUE")
    final Pair<long[], int[]> requestConcurrentIndexNextValue(final int id, final boolean hasTextlength) throws IOException {
      try {
        try {
          if (RPCTracing.ajc$if$3b4(this))
          {
        	  RPCTracing localRPCTracing = RPCTracing.aspectOf();
        	  Annotation localAnnotation = requestNextValueAnnotation;
        	  if (localAnnotation == null) {
        		  requestNextValueAnnotation = (localAnnotation = RemoteSession.class.getDeclaredMethod("requestConcurrentIndexNextValue", new Class[] { Integer.TYPE, Boolean.TYPE }).getAnnotation(RPCMethod.class));
        	  }
        	  localRPCTracing.ajc$before$com_minetra_trace_aspects_RPCTracing$1$dc9a30bd(this, (RPCMethod)localAnnotation, requestNextValueJoinPoint, Factory.makeJP(requestNextValueJoinPoint, 
        			  this, 
        			  this, 
        			  Conversions.intObject(id), Conversions.booleanObject(hasTextlength)));
          }
          // Same entry layout as readOidIterator, but with no trailing id. A count of 0 yields
          // null rather than an empty pair.
          sendRequest(69);
          connection.writeInt(id);
          connection.writeBoolean(hasTextlength);
          this.status();
          int n = connection.readInt();
          Pair<long[],int[]> localPair = null;
          if (n!=0) {
        	  long[] values = new long[n];
        	  int[] textlenghts = null;
        	  // The text-length array exists only when hasTextlength is set, so the pair's second
        	  // element is null otherwise.
        	  if (hasTextlength) {
        		  textlenghts = new int[n];
        	  }
        	  for (int i=0;i<n;i++) {
        		  values[i] = connection.readLong();
        		  if (hasTextlength) {
        			  textlenghts[i] = connection.readInt();
        		  }
        	  }
        	  localPair = new Pair<long[], int[]>(values, textlenghts);
          }
          if (RPCTracing.ajc$if$3b4(this))
          {
        	  RPCTracing localRPCTracing1 = RPCTracing.aspectOf();
        	  Annotation localAnnotation1 = requestNextValueAnnotation;
        	  if (localAnnotation1 == null) {
        		  requestNextValueAnnotation = (localAnnotation1 = RemoteSession.class.getDeclaredMethod("requestConcurrentIndexNextValue", new Class[] { Integer.TYPE, Boolean.TYPE }).getAnnotation(RPCMethod.class));
        	  }	
        	  localRPCTracing1.ajc$afterReturning$com_minetra_trace_aspects_RPCTracing$2$dc9a30bd(this, (RPCMethod)localAnnotation1, localPair, requestNextValueJoinPoint);
          }
          return localPair;
        }  
        catch (Throwable localThrowable)
        {
          if (RPCTracing.ajc$if$3b4(this))
          {
              RPCTracing localRPCTracing2 = RPCTracing.aspectOf();
              Annotation localAnnotation2 = requestNextValueAnnotation;
              if (localAnnotation2 == null) 
            	  requestNextValueAnnotation = (localAnnotation2 = RemoteSession.class.getDeclaredMethod("requestConcurrentIndexNextValue", new Class[] { Integer.TYPE, Boolean.TYPE }).getAnnotation(RPCMethod.class));
              localRPCTracing2.ajc$afterThrowing$com_minetra_trace_aspects_RPCTracing$3$dc9a30bd(this, (RPCMethod)localAnnotation2, localThrowable, requestNextValueJoinPoint);
          }
          
          throw localThrowable;
        }
      } catch (Throwable undeclared) {
        throw rethrowUnchecked(undeclared);
      }
    }

    /**
     * Unlike the other wrappers, this one passes false to doRequest. The boxed Long result is
     * unboxed for the caller.
     */
    long waitForFirstNodeInConcurrentIndex(final long rootpage, final int lockType, final long timeout, final boolean lockData) {
    	return doRequest(rootpage, new RemoteRequest<Long>() {

			@Override
			Long execute() throws IOException {
				return requestConcurrentIndexWaitForFirstNode(rootpage, lockType, timeout, lockData);
			}
		}, false).longValue();
    }
}
