/*
 * Models a range between two comparable bounds and tests ranges for overlap. intersect builds the
 * range from the larger begin to the smaller end, and isEmpty reports whether that begin lies past
 * its end. equals and hashCode compare both bounds with equals and allow null bounds there.
 */
package com.minetra.util;

/**
 * Generic Range class for comparing Range objects.
 * 
 * @param <T> the type of the range bounds
 */
public class ComparableRange<T extends Comparable<T>> {
    
    private final T begin;
    private final T end;

    public ComparableRange(T begin, T end) {
        this.begin = begin;
        this.end = end;
    }
    
    public ComparableRange<T> intersect(ComparableRange<T> other) {
    	// Example: [1,5] with [3,8] gives [3,5], and [1,2] with [3,4] gives [3,2], which isEmpty
    	// reports as empty.
    	return new ComparableRange<T>(this.max(begin, other.begin), this.min(end, other.end));
    }
    
    public boolean isEmpty() {
    	// Only a begin greater than end counts as empty, so begin equal to end is a one-point
    	// range. Touching ranges such as [1,3] and [3,5] therefore overlap.
    	return begin.compareTo(end) > 0;
    }
    
    private T max(T v1, T v2) {
    	// On a tie the first argument is returned.
    	return v1.compareTo(v2) < 0 ? v2 : v1;
    }
    
    private T min(T v1, T v2) {
    	return v1.compareTo(v2) < 0 ? v1 : v2;
    }
    
    public T getBegin() {
        return begin;
    }
    
    public T getEnd() {
        return end;
    }
    
    public boolean overlaps(ComparableRange<T> other) {
        return !intersect(other).isEmpty();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((begin == null) ? 0 : begin.hashCode());
        result = prime * result + ((end == null) ? 0 : end.hashCode());
        return result;
    }

    @Override
	@SuppressWarnings("unchecked")
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ComparableRange<T> other = (ComparableRange<T>)obj;
        if (begin == null) {
            if (other.begin != null) {
                return false;
            }
        } else if (!begin.equals(other.begin)) {
            return false;
        }
        if (end == null) {
            if (other.end != null) {
                return false;
            }
        } else if (!end.equals(other.end)) {
            return false;
        }
        return true;
    }
    
    @Override
    public String toString() {
        return "Range [begin=" + begin + ", end=" + end + "]";
    }
}
