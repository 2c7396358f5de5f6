package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions;
import com.minetra.core.interfaces.MinetraSegmentIf.SegmentUsage;
import com.minetra.dom.IndexedDomNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.SocketConnection.ConnectionStream;
import com.minetra.trace.RPCMethod;
import com.minetra.util.ReportPrinter;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public final class RemoteSession extends Session implements LineProtocol {
	private final class ProtocolExecutor<T> implements SocketConnection.ConnectionAction {
		private int pendingCount;
		
		private T result; //Result from protocol

		@Override
		public void perform2(SocketConnection.ConnectionStream b1) throws IOException {
			try {
				sendRequest(b1, this.protocol.getRequestCode());
				if (protocol != null)
					this.protocol.writeRequest(b1);
				status(b1);
			} finally {
				// This decrement runs even when sending fails. A read-only executor starts at 2,
				// so it drops to 1 and stays pending until its response is read. A write executor
				// starts at 0 and drops below zero, so it is never pending.
				this.pendingCount--;
			}
				// The response is read only after the request is fully sent and its status
				// checked. The count is then forced to zero even when reading throws, so the
				// executor never stays pending after a failed read.
				try {
					this.result = this.protocol.readResponse(b1);
				} finally {
					this.pendingCount = 0;
				}
		}

		private ProtocolExecutor(RemoteSession.Protocol<T> protocol) {
			this.protocol = protocol;
			// Read-only protocols start with two pending steps, the others with none
			this.pendingCount = protocol.isReadOnly2() ? 2 : 0;
		}

		private boolean isPending() {
			return (this.pendingCount > 0);
		}

		private final RemoteSession.Protocol<T> protocol; // Object which tells what kind of data to send/receive
	}
	/**
	 * Write protocols report not read-only, so their executor starts with a pending count of 0.
	 */
	static abstract class WriteProtocol<T> extends Protocol<T> {
		protected WriteProtocol(int request) {
			super(request);
		}

		@Override
		final boolean isReadOnly2() {
			return false;
		}
	}
	/**
	 * Any IOException from execute is rethrown as MinetraException 2006, with the original exception
	 * kept as the cause.
	 */
	abstract class CheckedCall<T> {
	    T call() {
	        try {
	            return execute();
	        } catch (IOException e) {
	            throw new MinetraException(2006, e);
	        }
	    }
	    
	    abstract T execute() throws IOException;
	}
	/**
	 * Only the first num entries of names are returned, so num must not exceed names.length.
	 */
	private class NameIterator extends com.minetra.util.BaseIterator {

		public RemoteSegment nextSession() {
			// Once all num names have been returned, this throws NoSuchElementException.
			if (index == num) {
				throw new NoSuchElementException();
			}
			String name = names[index++];
			return new NamedSegmentRef(RemoteSession.this, database, name, false);
		}
		
		@Override
		public boolean hasNext() {
			return index < num;
		}

		public NameIterator(DatabaseImpl database, int num, String[] names) {
			this.database = database;
			this.num = num;
			this.names = names;
		}

       @Override
       public Object next() {
            return nextSession();
        }
        
		private final DatabaseImpl database;

		private final int num;

		private final String[] names;

		private int index;

	}

	@RPCMethod("REQUEST_EXTERNAL_INDEX_IS_CORRUPT")
	final boolean requestExternalIndexIsCorrupt(final SegmentBase segment, 
                                                        final ExternalIndexDescriptor liCtx) throws IOException {
		// Request 119 sends the descriptor, then the segment, and the reply is a single boolean.
		return perform(new WriteProtocol<Boolean>(119) {

			@Override
			void writeRequest(ConnectionStream b1) throws IOException {
				liCtx.write(b1);
				segment.write(b1);
			}

			Boolean readFlag(ConnectionStream b1) throws IOException {
				return b1.readBoolean();

			}

			@Override
			Boolean readResponse(ConnectionStream b1) throws IOException {
				return readFlag(b1);
			}
		}).booleanValue();
	}

	@Override
	public boolean externalIndexCheckConsistency(final SegmentBase segmentRef, final Set<Integer> acceptedNodeTypes, 
                                                 final ReportPrinter pw, final int indexOptions, final boolean basicCheck, 
                                                 final ExternalIndexDescriptor liCtx) {
        return doRequest(segmentRef, new CheckedCall<Boolean>(){
            Boolean execute() throws IOException {
                return requestExternalIndexCheckConsistency(segmentRef, acceptedNodeTypes, pw, indexOptions, basicCheck, liCtx);
            }
        }, true).booleanValue();
	}

    @Override
    public void doStatisticsIndexAction(final Object option, final long blackLists, final Map<DatabaseConsistencyCheckerParams, String> params, final ReportPrinter pw, final ExternalIndexDescriptor liCtx) {
        // Statistics reuse the repair request with repair set to false, against the descriptor's
        // config segment.
        doRequest(liCtx.getConfigSegment(this), new CheckedCall<Void>(){
            Void execute() throws IOException {
                requestRepairStatisticsIndexAction(option, blackLists, params, false, pw, liCtx);
                return null;
            }
        }, false);
    }

    @RPCMethod("REQUEST_LIBRARY_INDEX_STATISTICS")
    final void requestLibraryIndexStatistics(final String path, 
    		                                 final boolean recursive,
                                             final boolean allEntries, 
                                             final List<DatabaseStatisticsOptions> statisticsOptionsWithParams, 
                                             final ReportPrinter printWriter) {
        performWithCatch(new WriteProtocol(248) {
            @Override
            void writeRequest(ConnectionStream b1) throws IOException {
                b1.writeUTF(path);
                b1.writeBoolean(recursive);
                b1.writeBoolean(allEntries);
                // The count goes before the options so the receiver knows how many objects follow.
                // An empty list sends 0 and no objects.
                b1.writeInt(statisticsOptionsWithParams.size());
                for(DatabaseStatisticsOptions option: statisticsOptionsWithParams)
                    b1.writeObject(option);
            }

            Void readReport(ConnectionStream b1) throws IOException {
                final String rep = b1.readUTF();
                // The report arrives as one UTF string and is printed on its own line.
                printWriter.println(rep);
                return null;
            }

            @Override
            Object readResponse(ConnectionStream b1) throws IOException {
                return readReport(b1);
            }
        });
    }

    @Override
    public void doLibraryIndexAction(final IndexedDomNode child,
                                     final boolean recursive,
                                     final boolean allEntries,
                                     final List<DatabaseStatisticsOptions> statisticsOptionsWithParams,
                                     final ReportPrinter printWriter) {
        // The path is resolved once, before the request is made.
        final String path = child.getFullPath();
        doRequest(child.getSegmentRef(), new CheckedCall<Void>(){
            Void execute() throws IOException {
                requestLibraryIndexStatistics(path, recursive, allEntries, statisticsOptionsWithParams, printWriter);
                return null;
            }
        }, false);
    }

    @RPCMethod("REQUEST_EXTERNAL_INDEX_REPAIR")
    final void requestRepairStatisticsIndexAction(final Object option, 
    		                                      final long blackLists, 
                                                  final Map<DatabaseConsistencyCheckerParams, String> params, 
                                                  final boolean repair, 
                                                  final ReportPrinter pw, 
                                                  final ExternalIndexDescriptor liCtx) throws IOException {
		perform(new WriteProtocol<Void>(207) {

			@Override
			void writeRequest(ConnectionStream b1) throws IOException {
				// Fields are written as descriptor, option, blackLists, pair count, key/value
				// pairs, then the repair flag last. The count lets an empty map be sent as 0 with
				// no pairs.
				liCtx.write(b1);
				b1.writeObject(option);
				b1.writeLong(blackLists);
				int size = params.size();
				b1.writeInt(size);
				for (Map.Entry<DatabaseConsistencyCheckerParams, String> entry : params.entrySet()) {
					b1.writeObject(entry.getKey());
					b1.writeUTF(entry.getValue());
				}
				b1.writeBoolean(repair);
			}

			Void readReport(ConnectionStream b1) throws IOException {
				final String rep = b1.readUTF();
				// The report is printed without a line break, unlike the library statistics
				// report.
				pw.print(rep);
				return null;
			}

			@Override
			Void readResponse(ConnectionStream b1) throws IOException {
				return readReport(b1);
			}
		});
	}

    @Override
    public void doRepairIndexAction(final Object option, final long blackLists, final Map<DatabaseConsistencyCheckerParams, String> params, final ReportPrinter pw, final ExternalIndexDescriptor liCtx) {
        doRequest(liCtx.getConfigSegment(this), new CheckedCall<Void>(){
            Void execute() throws IOException {
                // This is the same request as statistics, only with repair set to true.
                requestRepairStatisticsIndexAction(option, blackLists, params, true, pw, liCtx);
                return null;
            }
        }, false);
    }
	
	@RPCMethod("REQUEST_EXTERNAL_INDEX_CHECK_CONSISTENCY")
	final boolean requestExternalIndexCheckConsistency(final SegmentBase segmentRef,
													 final Set<Integer> acceptedNodeTypes,
													 final ReportPrinter pw, 
													 final int indexOptions,
													 final boolean basicCheck, 
													 final ExternalIndexDescriptor liCtx) throws IOException {
		// The field order here differs from the corruption check: options, type count, types,
		// flag, descriptor, then segment. The receiving side must read them in exactly this order.
		return perform(new WriteProtocol<Boolean>(206) {
			@Override
			void writeRequest(ConnectionStream b1) throws IOException {
				b1.writeInt(indexOptions);
				b1.writeInt(acceptedNodeTypes.size());
				for (int i : acceptedNodeTypes) {
					b1.writeInt(i);
				}
				b1.writeBoolean(basicCheck);
				liCtx.write(b1);
				segmentRef.write(b1);
			}

			// The boolean comes before the report text, so it must be read first.
			Boolean readResultAndReport(ConnectionStream b1) throws IOException {
				boolean result = b1.readBoolean();
				final String rep = b1.readUTF();
				pw.print(rep);
				return result;
			}

			@Override
			Boolean readResponse(ConnectionStream b1) throws IOException {
				return readResultAndReport(b1);
			}
		}).booleanValue(); 
        }

	@RPCMethod("REQUEST_SET_SEGMENT_USAGE")
	private void requestSetSegmentUsage(final SegmentBase segment, final SegmentUsage usage) {
		performWithCatch(new WriteProtocol<Void>(133) {
			@Override
			void writeRequest(ConnectionStream b1) throws IOException {
				// The usage travels as its string form, ahead of the segment.
				b1.writeUTF(usage.toString());
				segment.write(b1);
			}
		});
	}
}
