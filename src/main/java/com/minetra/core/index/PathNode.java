package com.minetra.core.index;

import com.google.common.collect.Lists;
import com.minetra.util.QNames;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Base class that represents an Xpath specification: an alternating sequence of
 * names and separators, like /library/book/author.
 * The path spec is stored as a tree.
 * The firstchild reference represents the value part of the tree (the result)
 * and the nextsibling reference forms the step part of future tree-nodes.
 * In the above example, the tree will be: library( book( author)).
 * NOTE: the uri can only be nonnull for nodes representing element/attribute values or
 * for nodes representing attributes in the step axis (i.e. parentStep == null || descendant)
 */
public abstract class PathNode<T extends PathNode<T>> {
    /**
     * Represents either single, mandatory value (at most one match per document)
     */
    public static final int CARDINALITY_ONE = 0;

    /**
     * Represents optional, at most 1 value (i.e. at most one match per document)
     */
    public static final int CARDINALITY_OPTIONAL = 1;

    /**
     * Represents a list of values
     */
    public static final int CARDINALITY_ANY = 2;

    /**
     * The nodes target type can never exist.
     * This can be used to encode negative-value tests in the IndexSpec without problems.
     */
    public static final int CARDINALITY_NONE = 3;

    /**
     * Not final because setDescendant may change it after construction.
     */
    private boolean descendant;              //=true => axis is descendantaxis
    private final boolean selfAxis;
    private final boolean attribute;
    private final boolean metadata;

    private T firstChild;             //first child of value part
    private T nextSibling;            //next sibling in value part

    private T firstChildStep;         //first child of next step
    private T nextSiblingStep;        //next sibling in next step

    private int type;
    private final String uri;         //not-null for tokenized elements/attributes
    private final String localName;
    /**
     * Holds one of the CARDINALITY_ constants. toString prints ONE as nothing, OPTIONAL as '?',
     * ANY as '#' and NONE as '!'.
     */
    private int cardinality;

    private FTSpecBase fullTextInfo;   //only on nodes that (indirectly) represent "."

    /**
     * Only setFirstChildStep increments this, and nothing decrements it. toString treats a step
     * whose count is not 1 as the point where alternative branches rejoin.
     */
    private int referenceCount;  //how often does this node occur in a Next-reference in the parent step

    /**
     * References are stored as given. referenceCount stays 0 here even when firstChildStep is set,
     * because only setFirstChildStep counts.
     */
    PathNode(boolean descendant, boolean selfaxis, boolean attribute, boolean metadata,
             T firstChildValue,
             T nextSiblingValue,
             T firstChildStep,
             T nextSiblingStep,
             int type,
             String uri,
             String localname,
             int cardinality,
             FTSpecBase fullTextInfo) {
        this.descendant = descendant;
        this.selfAxis = selfaxis;
        this.attribute = attribute;
        this.metadata = metadata;
        this.firstChild = firstChildValue;
        this.nextSibling = nextSiblingValue;
        this.firstChildStep = firstChildStep;
        this.nextSiblingStep = nextSiblingStep;
        this.type = type;
        this.uri = uri;
        this.localName = localname;
        this.cardinality = cardinality;
        this.fullTextInfo = fullTextInfo;
    }

    abstract T asSelf();

    /**
     * Is this in the descendant axis
     */
    public boolean isDescendant() {
        return this.descendant;
    }

    void setDescendant(boolean newDescendant) {
        this.descendant = newDescendant;
    }

    /**
     * Represents /. step. Impled that value does not have any local name / uri and no child
     */
    public boolean isSelfAxis() {
        return this.selfAxis;
    }

    /**
     * Is this an attribute
     */
    public boolean isAttribute() {
        return this.attribute;
    }

    /**
     * Is this a metadata attribute: %{rank} or %{version}
     */
    public boolean isMetadata() {
        return this.metadata;
    }

    /**
     * First Child of value part.
     */
    public T getFirstChild() {
        return this.firstChild;
    }

    void setFirstChild(T newFirstChild) {
        this.firstChild = newFirstChild;
    }


    /**
     * NextSibling in value part.
     */
    public T getNextSibling() {
        return this.nextSibling;
    }

    void setNextSibling(T newNextSibling) {
        this.nextSibling = newNextSibling;
    }


    /**
     * First child of next step
     */
    public T getFirstChildStep() {
        return this.firstChildStep;
    }

    void setFirstChildStep(T newFirstChildStep) {
        this.firstChildStep = newFirstChildStep;
        // Going through PathNode<T> is needed because the private field can't be reached through
        // the type variable T. A null argument throws NullPointerException on the next line.
        PathNode<T> pathNode = newFirstChildStep;
        pathNode.referenceCount++;
    }

    /**
     * Next sibling in next step
     */
    public T getNextSiblingStep() {
        return this.nextSiblingStep;
    }

    void setNextSiblingStep(T newNextSiblingStep) {
        this.nextSiblingStep = newNextSiblingStep;
    }


    /**
     * Type
     */
    public int getType() {
        return this.type;
    }

    void setType(int newType) {
        this.type = newType;
    }


    /**
     * Uri
     */
    public String getUri() {
        return this.uri;
    }

    public String getLocalName() {
        return this.localName;
    }

    /**
     * A null local name matches only names that QNames.isWildcard accepts. Otherwise both the uri
     * and the local name must be equal; QName treats a null uri as no namespace.
     */
    public boolean matchesName(QName name) {
        return localName == null ? QNames.isWildcard(name) : name.equals(new QName(uri, localName));
    }

    /**
     * Represents cardinality of childs of this node
     */
    int getCardinality() {
        return this.cardinality;
    }

    void setCardinality(int cardinality) {
        this.cardinality = cardinality;
    }

    /**
     * Collects all leaves of this spec (i.e. leaf means: firstChild==null)
     */
    List<T> collectSpecs() {
        // Follows only the value links (firstChild and nextSibling), never the step links. Leaves
        // come out depth-first.
        List<T> specs = new ArrayList<>();
        collectInto(specs, asSelf());
        return specs;
    }

    private static <U extends PathNode<U>> void collectInto(List<U> specs, U spec) {
        if (spec == null) {
            return;
        }

        if (spec.getFirstChild() == null) {
            specs.add(spec);
        }
        collectInto(specs, spec.getFirstChild());
        collectInto(specs, spec.getNextSibling());
    }

    /**
     * Like collectSpecs, this looks only at value links, not step links.
     */
    public boolean hasFullTextInSubtree() {
        return hasFullText() ||
                getFirstChild() != null && getFirstChild().hasFullTextInSubtree() ||
                getNextSibling() != null && getNextSibling().hasFullTextInSubtree();
    }

    public boolean hasFullText() {
        return fullTextInfo != null;
    }

    public FTSpecBase getFullTextInfo() {
        return fullTextInfo;
    }

    public void setFullTextInfo(FTSpecBase fullTextInfo) {
        this.fullTextInfo = fullTextInfo;
    }

    boolean hasDescendantStep() {
        // Walks the firstChildStep chain to its last step, then reports whether any of that step's
        // value children is indexable.
        T indexedNode = getIndexedNode();
        if (indexedNode.getFirstChild() == null) {
            return false;
        }

        for (PathNode<T> step = indexedNode.getFirstChild(); step != null; step = step.getNextSibling()) {
            if (step.isIndexable()) {
                return true;
            }
        }
        return false;
    }

    String getRelativePath() {
        // If the last step has no value children, the result is ".". With a value child name that
        // carries full text, the result is "./name".
        T indexedNode = getIndexedNode();

        PathNode<T> firstChild = indexedNode.getFirstChild();
        if (firstChild != null) {
            return "./" + firstChild.buildPath();
        }
        return ".";
    }

    /**
     * Descends the value children to the first node with full text, joining names with '/'. From
     * that node it follows the step chain. For example, a[b[c]], where c has full text and steps d
     * then e, gives "a/b/c/d/e". Returns null if no full-text node is found in this subtree or its
     * later siblings.
     */
    private String buildPath() {
        if (hasFullText()) {
            PathNode<T> firstChildStep = getFirstChildStep();
            if (firstChildStep == null) {
                return getLocalName();
            }
            return getLocalName() + firstChildStep.getPath();
        }

        // recurse
        PathNode<T> firstChild = getFirstChild();
        if (firstChild != null) {
            String firstChildPath = firstChild.buildPath();
            if (firstChildPath != null) {
                return getLocalName() + "/" + firstChildPath;
            }
        }

        PathNode<T> nextSibling = getNextSibling();
        if (nextSibling != null) {
            return nextSibling.buildPath();
        }

        return null;
    }

    /**
     * Prints each remaining step as "/name", for example "/d/e".
     */
    private String getPath() {
        PathNode<T> firstChildStep = getFirstChildStep();
        if (firstChildStep == null) {
            return "/" + getLocalName();
        }
        return "/" + getLocalName() + firstChildStep.getPath();
    }

    /**
     * The last node of the firstChildStep chain, or this node if it has no next step.
     */
    private T getIndexedNode() {
        PathNode<T> firstChildStep = getFirstChildStep();
        if (firstChildStep != null) {
            return firstChildStep.getIndexedNode();
        }

        return asSelf();
    }

    /**
     * True for a descendant step or a plain child step (neither self-axis nor attribute), or if
     * any later step in the chain is indexable.
     */
    private boolean isIndexable() {
        PathNode<T> firstChildStep = getFirstChildStep();
        return (isDescendant() || (!isSelfAxis() && !isAttribute()))
                || (firstChildStep != null && firstChildStep.isIndexable());
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        appendTo(buf, false);
        return buf.toString();
    }

    /**
     * The step part is printed first, then the value part. A leaf gets its cardinality mark and
     * then a type or full-text bracket, except that type 4096 prints no bracket. Value children
     * print as [a + b].
     */
    private void appendTo(StringBuilder buf, boolean implicitChild) {
        appendTo(buf, implicitChild, null);

        // print last child
        if (firstChild == null) {
            // no childs; leaf node

            switch (cardinality) {
                case CARDINALITY_OPTIONAL:
                    buf.append('?');
                    break;

                case CARDINALITY_ANY:
                    buf.append('#');
                    break;

                case CARDINALITY_NONE:
                    buf.append('!');
                    break;
            }

            if (getType() == 4096) {
                return;
            }
            buf.append('<');

            if (hasFullText()) {
                buf.append("FULL_TEXT:");
                String analyzerClassName = getFullTextInfo().getAnalyzerClassName();
                buf.append(analyzerClassName == null ? "" : analyzerClassName);
                buf.append(":");
                String options = optionsToString(getFullTextInfo().getFullTextOptions(), false);
                buf.append(options);
            } else {
                buf.append(ValueIndex.typeName(type));
            }

            buf.append('>');
        } else {
            // it has childs! print like a collection
            buf.append('[');

            PathNode<T> first = firstChild;
            first.appendTo(buf, true);
            for (PathNode<T> next = first.nextSibling; next != null; next = next.nextSibling) {
                buf.append(" + ");
                next.appendTo(buf, true);
            }

            buf.append(']');
        }
    }

    /**
     * Lists the set bits in the fixed order below, comma separated; unknown bits are ignored and 0
     * gives "". Only the full-text names take the FTI_ prefix. For example, 4|16 gives
     * "UNIQUE_KEYS, CONCURRENT".
     */
    public static String optionsToString(int options, boolean printPrefix) {
        ArrayList<String> list = Lists.newArrayList();

        String fti = printPrefix ? "FTI_" : "";
        if (hasOption(options, 32)) {
            list.add("COMPRESSED");
        }
        if (hasOption(options, 4)) {
            list.add("UNIQUE_KEYS");
        }
        if (hasOption(options, 16)) {
            list.add("CONCURRENT");
        }
        if (hasOption(options, 128)) {
            list.add("VERSION_INFO");
        }
        if (hasOption(options, 1048576)) {
            list.add(fti + "GET_ALL_TEXT");
        }
        if (hasOption(options, 2097152)) {
            list.add(fti + "INCLUDE_ATTRIBUTES");
        }
        if (hasOption(options, 16777216)) {
            list.add(fti + "LEADING_WILDCARD_SEARCH");
        }
        if (hasOption(options, 4194304)) {
            list.add(fti + "SUPPORT_PHRASES");
        }
        if (hasOption(options, 33554432)) {
            list.add(fti + "SUPPORT_SCORING");
        }
        if (hasOption(options, 536870912)) {
            list.add(fti + "SA_ADJUST_TO_LOWERCASE");
        }
        if (hasOption(options, 1073741824)) {
            list.add(fti + "SA_FILTER_ENGLISH_STOP_WORDS");
        }
        if (hasOption(options, 268435456)) {
            list.add(fti + "INCLUDE_START_END_TOKEN_FLAGS");
        }

        if (list.isEmpty()) {
            return "";
        }

        // Strips the brackets that List.toString adds.
        String str = list.toString();
        return str.substring(1, str.lastIndexOf("]"));
    }

    private static boolean hasOption(int options, int optionMask) {
        return (options & optionMask) != 0;
    }

    /**
     * Sibling steps print as a group /(a | b). If the first branch's chain reaches a step whose
     * count is not 1 (0 included), that step is the terminal. Each branch stops before the
     * terminal, and the terminal is printed once after the group. The end parameter carries this
     * stop point into deeper calls.
     */
    private void appendTo(StringBuilder buf, boolean implicitChild, PathNode<T> end) {
        if (nextSiblingStep != null) {
            // we have more then 1 child in the parent.
            // before we look at there next siblings, first search for common terminal step
            PathNode<T> terminal = null;
            // Only the first branch's chain is searched for the rejoin point.
            for (PathNode<T> n = firstChildStep; null != n; n = n.firstChildStep) {
                if (n.referenceCount != 1) {
                    terminal = n;
                    break;
                }
            }

            buf.append("/(");
            appendStep(buf, true, terminal);
            PathNode<T> next = nextSiblingStep;

            do {
                buf.append(" | ");
                next.appendStep(buf, true, terminal);
                PathNode<T> current = next;
                next = current.nextSiblingStep;
            } while (next != null);

            buf.append(')');

            if (terminal != null) {
                // If the terminal equals end, an enclosing group already prints it.
                if (terminal != end) {
                    terminal.appendTo(buf, false, terminal);
                }
            }
        } else {
            appendStep(buf, implicitChild, end);
        }
    }

    /**
     * A non-implicit step prints '/' or '//'. An implicit step (inside a group or a value list)
     * prints nothing, or './/' if it is descendant. For example, a descendant attribute step with
     * uri u and name x prints "//@{u}x".
     */
    private void appendStep(StringBuilder buf, boolean implicitChild, PathNode<T> end) {
        if (implicitChild) {
            if (descendant) {
                buf.append(".//");
            }
        } else {
            buf.append('/');

            if (descendant) {
                buf.append('/');
            }
        }

        if (metadata) {
            buf.append("%{");
            buf.append(localName);
            buf.append('}');
        } else if (selfAxis) {
            buf.append('.');
        } else {
            if (attribute) {
                buf.append('@');
            }
            if (localName == null) {
                buf.append('*');
            } else {
                if (uri != null) {
                    buf.append('{');
                    buf.append(uri);
                    buf.append('}');
                }

                buf.append(localName);
            }
        }
        //recurse
        if (firstChildStep != null) {
            // end is printed later by the caller, so recursion stops here to avoid printing it
            // twice.
            if (firstChildStep != end) { // assume it's already printed
                PathNode<T> n = firstChildStep;
                n.appendTo(buf, false, end);
            }
        }
    }
}
