package com.minetra.util;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

/**
 * Provides recursive listing functionality for a tree hierarchy.
 * Location steps may contain the wildcards '*' and '?'.
 *
 * @param <T> the type of the tree node (e.g. File, Node)
 */
public abstract class RecursiveDirectoryLister<T> extends AbstractIterableIterator<T> {

    /**
     * Iterators of the parent directories; while inside a directory, its size is depth + 1.
     */
    private final List<Iterator<? extends T>> dirStack = new ArrayList<Iterator<? extends T>>();

    // Iterator over the entries of the current directory.
    private Iterator<? extends T> currentDirIterator;

    /**
     * Depth of the current directory; {@code -1} before the root was entered.
     */
    private int depth = -1;
    
    // One glob per location step.
    private final Glob[] globs;
    
    private final boolean returnDirs;
    
    /**
     * lookahead holds an element fetched by hasNext(); null also marks the end, so null elements
     * are never returned.
     */
    private boolean finished;
    private T lookahead;
    
    /**
     * Tells the current processed directory. Is {@code null} when no root
     * directory was yet encountered, or when the current root was returned
     * and the stack is empty.
     */
    private T currentRoot;
    
    public T getCurrentRoot() {
        return currentRoot;
    }
    
    /**
     * Constructor.
     * @param root the root from which the listing must start
     * @param steps the array of location steps
     * @param returnDirs on {@code true}, directories matching the final step are returned
     * as well, instead of being descended into
     */
    protected RecursiveDirectoryLister(T root, String[] steps, boolean returnDirs) {
        this.returnDirs = returnDirs;
        globs = (Glob[]) new RecursiveDirectoryLister.Glob[steps.length];
        for (int i = 0; i < steps.length; i++) {
            globs[i] = new Glob(steps[i]);
        }
        currentDirIterator = new SingletonIterator<T>(root);
    }
    
    protected abstract String getName(T item);
    
    protected abstract T getChild(T dir, String name);

    protected abstract Iterable<? extends T> getChildren(T dir);

    protected abstract boolean isDirectory(T item);
    
    private Iterator<? extends T> listFiles(T item) {
        // Below the final step every child is listed unfiltered. For steps {"a", "*.xml"}, depth 0
        // looks up "a", depth 1 filters by *.xml, and deeper levels list everything.
        if (depth >= globs.length) {
            return getChildren(item).iterator();
        }
        // A step without wildcards is resolved by direct lookup instead of listing all children; a
        // missing child gives an empty iterator.
        if (globs[depth].isGlob) {
            return Iterators.filter(getChildren(item).iterator(), globs[depth]);
        } else {
            T child = getChild(item, globs[depth].nameStep);
            if (child == null) {
                return Collections.<T>emptyList().iterator();
            }
            return Collections.singleton(child).iterator();
        }
    }
    
    @Override
    public boolean hasNext() {
        if (finished) {
            return false;
        }
        if (lookahead != null) {
            return true;
        }
        // next() returns null at the end instead of throwing; that is how the end is detected
        // here.
        lookahead = next();
        finished = lookahead == null;
        return !finished;
    }
        
    @Override
    public T next() {
        // next() throws only after hasNext() has seen the end; calling next() alone past the end
        // returns null.
        if (finished) {
            throw new NoSuchElementException();
        }
        if (lookahead != null) {
            T tmp = lookahead;
            lookahead = null;
            return tmp;
        }
        do {
            T nextFile = null;
            // Null entries from a child iterator are skipped.
            do {
                if (currentDirIterator.hasNext()) {
                    nextFile = currentDirIterator.next();
                } else if (dirStack.isEmpty()) {
                    return null; // well, we're done here
                } else {
                    popDir();
                }
            } while (nextFile == null);
            
            if (isDirectory(nextFile)) {
                // Directories are descended into, except at or beyond the final step with
                // returnDirs set, where they are returned and never descended.
                if (returnDirs && mayReturnFile()) {
                    return nextFile;
                } else {
                    pushDir(nextFile);
                }
            } else if (mayReturnFile()) {
                return nextFile;
            }
        } while (true);
    }
        
    /**
     * Only return files when the final location step was reached.
     */
    private boolean mayReturnFile() {
        // With two steps, elements are returned only from depth 1 on; with no steps, the root
        // itself qualifies.
        return depth >= globs.length - 1;
    }
    
    private void popDir() {
        depth--;
        // currentRoot is the directory matched by the final step. It is set on entering that
        // directory and cleared on leaving it; deeper directories do not change it.
        if (depth == globs.length -1) {
            currentRoot = null;
        }
        currentDirIterator = dirStack.remove(dirStack.size() - 1);
    }
    
    private void pushDir(T item) {
        dirStack.add(currentDirIterator);
        depth++;
        if (depth == globs.length) {
            currentRoot = item;
        }
        currentDirIterator = listFiles(item);    
    }
    
    /**
     * Implements the {@link Predicate} interface on a location step 
     * and also tells whether the predicate should actually be applied at that step.
     */
    class Glob implements Predicate<T> {

        private final Pattern pattern;
        private final String nameStep;
        private final boolean isGlob;
        
        Glob(String nameStep) {
            this.nameStep = nameStep;
            isGlob = nameStep.indexOf('?') != -1 || nameStep.indexOf('*') != -1;
            if (isGlob) {
                int k = 0;
                StringBuilder patternStr = new StringBuilder();
                for (int i = 0; i < nameStep.length(); i++) {
                    char c = nameStep.charAt(i);
                    if ('*' == c || '?' == c) {    
                        // Literal runs are quoted so that characters like '.' match only
                        // themselves; '?' becomes "." and '*' becomes ".*".
                        patternStr.append(Pattern.quote(nameStep.substring(k, i)));
                        patternStr.append(".");
                        if ('*' == c) {
                            patternStr.append("*");
                        }
                        k = i + 1;
                    }
                }
                patternStr.append(Pattern.quote(nameStep.substring(k, nameStep.length())));
                pattern = Pattern.compile(patternStr.toString());
            } else {
                pattern = null;
            }
        }

        @Override
        public boolean apply(T item) {
            String name = getName(item);
            // The whole name must match. Only called for glob steps, since pattern is null
            // otherwise.
            return pattern.matcher(name).matches();
        }
        
        @Override
        public String toString() {
            return nameStep;
        }
    }

}
