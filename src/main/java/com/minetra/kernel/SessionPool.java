/*
 * Keeps a first-in, first-out pool of closed, unjoined TransactionSessions. obtainSession takes
 * the oldest pooled session, or, when the pool is empty, has the server create one and leaves it.
 * releaseSession appends a session at the tail and drops the oldest once more than 126 are held.
 * Both synchronized methods share the head, tail and size fields.
 */
package com.minetra.kernel;

/**
 * A pool of Sessions.
 */
class SessionPool
{
  private final FederationServer server;

  private Node2<TransactionSession> head, tail;
  private int size;

  public SessionPool(FederationServer server)
  {
    this.server = server;
  }

  public synchronized TransactionSession obtainSession(String name)
  {
    TransactionSession result;
    if (size == 0) {
      result = server.createSession();
      // Left here, before the asserts below, which require the session not to be joined.
      result.leave();
    } else {
      result = pollSession();
    }

    assert(!result.isOpen());
    assert(!result.isJoined());
    result.setSessionName(name);
    // Each session handed out, new or reused, gets the caller's name and has its primary database
    // and user reset to 0 and null.
    result.setPrimaryDatabaseAndUser(0L, 0, null, false, false);
    return result;
  }

  private TransactionSession pollSession()
  {
    assert(size > 0);
    assert(head != null);
    TransactionSession newSession = head.item;
    // Taking the only node empties the list, so tail is cleared as head becomes null.
    if (head == tail) {
      tail = null;
    }
    head = head.next;
    --size;
    return newSession;
  }

  public synchronized void releaseSession(TransactionSession session)
  {
    assert(!session.isJoined());
    assert(!session.isOpen());

    Node2<TransactionSession> newEntry = new Node2<TransactionSession>(session);
    if (head == null) {
      head = newEntry;
    } else {
      tail.next = newEntry;
    }
    tail = newEntry;
    ++size;
    assert(size > 0);
    // keep at most 126 sessions, dropping the oldest
    if (size > 126) {
      pollSession();
    }
    assert(size <= 126);
  }

  private static final class Node2<T>
  {
    private final T item;
    private Node2<T> next;

    private Node2(T item) { this.item = item; }
  }
}
