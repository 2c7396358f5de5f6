package com.minetra.kernel;
import com.google.common.collect.Sets;
import com.minetra.core.util.BasicPagesList;
import com.minetra.error.MinetraException;
import com.minetra.trace.RPCMethod;
import com.minetra.util.PageWriter;
import com.minetra.util.Pair;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public final class RemoteSession extends Session implements LineProtocol
{
	
	Connection connection;
	
	
	@RPCMethod("REQUEST_CHECK_CONCURRENT_NAMEBASE_PAGES_OWNER")
	boolean checkNamebaseOwnerPagesOwner(long rootpage, PageWriter pw, String ownerName)
	{
		return checkConcurrentObjectConsistency(196, rootpage, pw, ownerName);
	}
	
	
	List<Integer> getCompressionMappingIds(final long rootpage)
	{
		return doRequest(rootpage, new RemoteRequest<List<Integer>>()
		{
	
			@Override
			List<Integer> request()
			{
				// Stays null unless the reply count is positive, so a count of zero returns null
				// rather than an empty list, and callers must handle null.
				List<Integer> compMappingPages = null;
				try
				{
					retryableRequest(183);
					connection.writeLong(rootpage);
					status();
					int size = connection.readInt();
					if (size > 0)
					{
						compMappingPages = new ArrayList<Integer>();
						// Reads exactly size ints. For example, size 3 reads three ids and ends
						// the loop with size at -1.
						while (--size >= 0)
						{
							compMappingPages.add(connection.readInt());
						}
					}
				}
				catch (IOException e)
				{
					// The connection is marked failed before the I/O error is rethrown as
					// MinetraException 2006. The other requests here follow the same order.
					connectionFailure();
					throw new MinetraException(2006, e);
				}
				return compMappingPages;
			}
		}, true);
	}
	
	
	@RPCMethod("REQUEST_CHECK_CONCURRENT_INDEX_PAGES_OWNER")
	boolean checkConcurrentIndexPagesOwner(long rootpage, PageWriter pw, String ownerName)
	{
		return checkConcurrentObjectConsistency(197, rootpage, pw, ownerName);
	}
	
	
	public Pair<Boolean, List<Long>> checkIndexConsistency(final Set<Integer> acceptedNodeTypes, final long rootpage, final PageWriter pw, final String indexName, final int indexOptions, final boolean checkIndexNodeidValues)
	{
		return doRequest(rootpage, new RemoteRequest<Pair<Boolean, List<Long>>>()
																	{
	
																		@Override
																		Pair<Boolean, List<Long>> request()
																		{
																			final boolean result;
																			final List<Long> corruptedPages = new ArrayList<Long>();
																			try
																			{
																				retryableRequest(indexOptions);
																				// The Index.ROOT bit is set on the page id only when
																				// checkIndexNodeidValues is false; otherwise the
																				// bare root page is sent.
																				long pageid = checkIndexNodeidValues ? rootpage : rootpage | Index.ROOT;
																				connection.writeLong(pageid);
																				connection.writeUTF(indexName);
																				// The count goes before the node types so the reply
																				// side knows how many ints follow. An empty set
																				// sends 0 and no types.
																				connection.writeInt(acceptedNodeTypes.size());
																				for (int nodeType : acceptedNodeTypes)
																				{
																					connection.writeInt(nodeType);
																				}
																				status();
																				result = connection.readBoolean();
																				// Corrupted page ids follow only on failure. On
																				// success the returned list is empty, never null.
																				if (!result)
																				{
																					int size = connection.readInt();
																					for (int i = 0; i < size; ++i)
																					{
																						corruptedPages.add(connection.readLong());
																					}
																				}
																				return Pair.<Boolean, List<Long>> of(result, corruptedPages);
																			}
																			catch (IOException e)
																			{
																				connectionFailure();
																				throw new MinetraException(2006, e);
																			}
																		}
																	}, true);
	}
	
	
	public void corruptLeafPageNextLink(final long rootpage, final boolean checkNextLink)
	{
		this.doRequest(rootpage, new RemoteRequest<Void>()
		{
			@Override
			Void request()
			{
				try
				{
					retryableRequest(161);
					connection.writeLong(rootpage);
					connection.writeBoolean(checkNextLink);
					status();
					return null;
				}
				catch (IOException e)
				{
					connectionFailure();
					throw new MinetraException(2006, e);
				}
			}
		}, false);
	}
	
	
	@RPCMethod("REQUEST_CONCURRENT_NAMEBASE_PAGESLIST")
	final void requestConcurrentNamebasePagesList(long rootpage, List<Long> pages) throws IOException
	{
		// IOException is not caught here, so the caller must deal with a broken connection.
		sendRequest(194);
		connection.writeLong(rootpage);
		status();
		int pagesNum = connection.readInt();
		// Appends to the caller's list without clearing it, so existing entries are kept.
		for (int i = 0; i < pagesNum; i++)
		{
			pages.add(connection.readLong());
		}
	}
	
	
	@RPCMethod("REQUEST_MARK_FREE_PAGESLIST")
	public void markFreePagesList(AbstractSegment segm, Database dbRef, BasicPagesList dbPagesList)
	{
		markPagesInBitSet(202, segm, dbRef.getDatabasePage(), dbPagesList);
	}
	
	
	@RPCMethod("REQUEST_MARK_ADMIN_PAGESLIST")
	public void markAdministrationPagesList(AbstractSegment segm, Database dbRef, BasicPagesList dbPagesList)
	{
		markPagesInBitSet(203, segm, dbRef.getDatabasePage(), dbPagesList);
	}
	
	
	/**
	 * Shared by the free and administration page lists. pagesType is the request code sent, and
	 * the whole page bit set goes in one request.
	 */
	private void markPagesInBitSet(int pagesType, AbstractSegment segm, long dbpage, BasicPagesList dbPagesList)
	{
		doRequest(segm, new RemoteRequest<Void>()
		{
			@Override
			Void request()
			{
				try
				{
					sendRequest(pagesType);
					connection.writeLong(dbpage);
					connection.writeHamboBitSet(dbPagesList.getPages());
					status();
					return null;
				}
				catch (IOException e)
				{
					connectionFailure();
					throw new MinetraException(2006, e);
				}
			}
		}, false);
	}
	
	
	public void checkPagesByList(AbstractSegment segm, Database dbRef, final BasicPagesList dbPagesList)
	{
		this.doRequest(segm, new RemoteRequest<Void>()
		{
			@Override
			Void request()
			{
				try
				{
					retryableRequest(Statics.REQUEST_CHECK_PAGES_PAGESLIST);
					connection.writeHamboBitSet(dbPagesList.getPages());
					status();
					return null;
				}
				catch (IOException e)
				{
					connectionFailure();
					throw new MinetraException(2006, e);
				}
			}
		}, true);
	}
	
	
	public boolean isPageInFreePagesList(AbstractSegment segm, Database dbRef, final long pageid)
	{
		return doRequest(segm, new RemoteRequest<Boolean>()
		{
			@Override
			Boolean request()
			{
				try
				{
					retryableRequest(Statics.REQUEST_CHECK_FREE_PAGE_IN_PAGESLIST);
					connection.writeLong(pageid);
					status();
					boolean result = connection.readBoolean();
					return result;
				}
				catch (IOException e)
				{
					connectionFailure();
					throw new MinetraException(2006, e);
				}
			}
		}, true);
	}
	
	
	@Override
	public void setSegmnetObjectRefPageIdInSuperblock(final long pageid)
	{
		doRequest(pageid, new RemoteRequest<Void>()
		{
			@Override
			Void request()
			{
				try
				{
					retryableRequest(188);
					connection.writeLong(pageid);
					status();
					return null;
				}
				catch (IOException e)
				{
					connectionFailure();
					throw new MinetraException(2006, e);
				}
			}
		}, false);
	}
	
	
	@RPCMethod("REQUEST_HAS_REGISTERED_REPLICATOR")
	boolean hasRegisteredReplicator()
	{
		try
		{
			retryableRequest(120);
			return connection.readBoolean();
		}
		catch (IOException e)
		{
			connectionFailure();
			throw new MinetraException(2006, e);
		}
	}
	
	
	@RPCMethod("REQUEST_GET_REPLICATION_MASTER_AND_ID")
	String[] getReplicationMasterAndId()
	{
		try
		{
			retryableRequest(84);
			// Each entry is a presence flag, followed by a string only when the flag is true; an
			// absent entry becomes null. Java evaluates array initializers left to right, so the
			// two reads keep the reply order.
			return new String[] {
								 connection.readBoolean() ? connection.readUTF() : null,
								 connection.readBoolean() ? connection.readUTF() : null
			};
		}
		catch (IOException e)
		{
			connectionFailure();
			throw new MinetraException(2006, e);
		}
	}
	
	
	/**
	 * Work applied to one sub session, with helpers for choosing nodes and handling a failure.
	 */
	private abstract static class SubSessionAction
	{
		abstract void apply(SubSession session);
		
		
		// All given nodes except the primary one and the skipped ones
		Collection<String> selectNodes(Set<String> allNodes, String... skippedNode)
		{
			final Set<String> skippedNodes = Sets.newHashSet(skippedNode);
			// "primary" is always excluded, even when no node names are passed.
			skippedNodes.add("primary");
			// Sets.difference returns a view backed by both sets, not a copy.
			return Sets.difference(allNodes, skippedNodes);
		}
		
		
		/**
		 * Does nothing by default, so a node's error is dropped unless a subclass overrides this.
		 */
		void onError(Exception e, String node)
		{
		}
		
	}
	
}
