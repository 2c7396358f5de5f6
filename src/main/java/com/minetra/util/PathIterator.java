/*
 * Lazily walks a tree of items and yields those whose path below the root matches a sequence of
 * name steps, where a step may use * and ? wildcards. Subclasses supply the tree through the four
 * abstract accessors. next keeps a stack of per-level iterators: it pushes a level when it
 * descends into a directory and pops one when a level runs out. A directory matching the last step
 * that is not itself returned is listed in full, with getCurrent exposing it. hasNext works by
 * running next ahead and keeping the result as a one-item lookahead.
 */
package com.minetra.util;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

public abstract class PathIterator<T> extends BaseIterator<T>
{
    /**
     * Iterators of the levels above the current one, innermost last; popLevel restores from the
     * end.
     */
    private final List<Iterator<? extends T>> pendingIterators = new ArrayList<Iterator<? extends T>>();

    private Iterator<? extends T> currentIterator;

    /**
     * Level of currentIterator's items: -1 for the root alone, d for children filtered by
     * steps[d], and steps.length or more for unfiltered levels below a matched directory.
     */
    private int depth = -1;

    private final Step[] steps;

    private final boolean returnDirs;

    private boolean finished;

    private T lookahead;

    /**
     * Directory that matched the last step and whose whole subtree is being listed; null
     * otherwise.
     */
    private T current;

    protected PathIterator(T root, String[] steps, boolean returnDirs)
    {
        this.returnDirs = returnDirs;

        this.steps = new PathIterator.Step[steps.length];
        for (int i = 0; i < steps.length; i++)
            this.steps[i] = new Step(steps[i]);

        // The walk begins at depth -1 with only the root, so the root directory is pushed to depth
        // 0 and its children are filtered by the first step.
        currentIterator = new SingletonIterator<T>(root);
    }

    public T getCurrent()
    {
        return current;
    }

    protected abstract Iterable<? extends T> getChildren(T dir);

    protected abstract T getChild(T parent, String name);

    protected abstract boolean isDirectory(T item);

    protected abstract String getName(T item);

    /**
     * Children are unfiltered past the last step and filtered by the step's pattern when it has
     * wildcards. Otherwise they come from a single lookup by the literal name, which yields
     * nothing if getChild returns null.
     */
    private Iterator<? extends T> childrenIterator(T root)
    {
        if (depth >= steps.length)
        {
            return getChildren(root).iterator();
        }
        else if (steps[depth].hasWildcards)
        {
            return Iterators.filter(getChildren(root).iterator(), steps[depth]);
        }
        else
        {
            T child = getChild(root, steps[depth].text);

            if (child == null)
                return Collections.<T> emptyList().iterator();
            else
                return Collections.singleton(child).iterator();
        }
    }

    @Override
    public boolean hasNext()
    {
        if (finished)
            return false;

        if (lookahead != null)
            return true;

        // This works because next returns null, rather than throwing, once the walk is exhausted;
        // that null sets finished for good.
        lookahead = next();
        finished = (lookahead == null);
        return !finished;
    }

    @Override
    public T next()
    {
        if (finished)
            throw new NoSuchElementException();

        if (lookahead != null)
        {
            T tmp = lookahead;
            lookahead = null;
            return tmp;
        }

        // Loops past items that are neither returned nor descended: null items, and plain files
        // before the last step.
        while (true)
        {
            T nextFile = null;

            while (true)
            {
                if (currentIterator.hasNext())
                {
                    nextFile = currentIterator.next();
                    break;
                }

                // Only the root level has no saved parent, so an empty stack means the whole tree
                // is exhausted.
                if (pendingIterators.isEmpty())
                    return null;

                popLevel();
            }

            if (nextFile == null)
                continue;

            // Example with steps {"src","*.java"}: "src" is looked up at depth 0 and pushed to
            // depth 1, where children are filtered by *.java. A matching file is returned there. A
            // matching directory is returned only with returnDirs; otherwise it is pushed to depth
            // 2, where everything below is listed.
            if (isDirectory(nextFile))
            {
                if (returnDirs && isLastStep())
                    return nextFile;
                else
                    pushLevel(nextFile);
            }
            else
            {
                if (isLastStep())
                    return nextFile;
            }
        }
    }

    private boolean isLastStep()
    {
        // True at depth steps.length-1 and every deeper level; with no steps it is already true
        // for the root at depth -1, so the root itself can be returned.
        return (depth >= steps.length - 1);
    }

    private void popLevel()
    {
        depth--;

        // Leaving the unfiltered subtree of the matched directory, so it is no longer current.
        if (depth == steps.length - 1)
            current = null;

        currentIterator = pendingIterators.remove(pendingIterators.size() - 1);
    }

    private void pushLevel(T item)
    {
        // The current iterator is saved before being replaced, so the walk resumes with the
        // directory's next sibling after its children.
        pendingIterators.add(currentIterator);

        depth++;

        // Entering the children of a directory that matched the last step.
        if (depth == steps.length)
            current = item;

        currentIterator = childrenIterator(item);
    }

    /**
     * Inner class so apply can call the enclosing getName, which lets a step serve as the filter
     * predicate for Iterators.filter.
     */
    class Step implements Predicate<T>
    {
        private final Pattern pattern;

        private final String text;

        private final boolean hasWildcards;

        Step(String nameStep)
        {
            text = nameStep;
            // Steps without * or ? keep a null pattern; they are resolved by getChild, so apply is
            // never called on them.
            hasWildcards = (nameStep.indexOf('?') != -1 || nameStep.indexOf('*') != -1);

            if (hasWildcards)
            {
                int start = 0;
                StringBuilder patternStr = new StringBuilder();
                // Literal runs are quoted so regex characters in names match themselves; * becomes
                // .* and ? becomes a single dot. For example, "a*.txt" becomes a quoted "a", then
                // .*, then a quoted ".txt".
                for (int i = 0; i < nameStep.length(); i++)
                {
                    char c = nameStep.charAt(i);
                    if ('*' == c || '?' == c)
                    {
                        patternStr.append(Pattern.quote(nameStep.substring(start, i)));
                        patternStr.append(".");
                        if ('*' == c)
                            patternStr.append("*");
                        start = i + 1;
                    }
                }
                patternStr.append(Pattern.quote(nameStep.substring(start, nameStep.length())));
                pattern = Pattern.compile(patternStr.toString());
            }
            else
            {
                pattern = null;
            }
        }

        @Override
        public boolean apply(T item)
        {
            String name = getName(item);
            // matches requires the whole name to fit the pattern, not just part of it.
            return pattern.matcher(name).matches();
        }

        @Override
        public String toString()
        {
            return text;
        }
    }
}
