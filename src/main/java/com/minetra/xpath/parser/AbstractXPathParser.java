/*
 * Turns the constructs the XPath grammar recognizes into evaluator objects: a location step
 * becomes an axis node set chosen by the pair of axis and node test, a predicate becomes a
 * filtering node set chosen by its result type and constancy, and a function name becomes a
 * function evaluator. Axis and node-type keywords are looked up in two static maps filled once
 * when the class loads. Each QName of a name or prefix:* test is appended to collectedNames as its
 * axis is built, so the list holds the names in parse order. The xpointer flag, fixed at
 * construction, decides whether XPointer-only functions are accepted or rejected with
 * XPathException code 24.
 */
package com.minetra.xpath.parser;

import com.minetra.error.MinetraException;
import com.minetra.xpath.AncestorNameAxis;
import com.minetra.xpath.AncestorNameSpaceAxis;
import com.minetra.xpath.AncestorNodeAxis;
import com.minetra.xpath.AncestorOrSelfNameAxis;
import com.minetra.xpath.AncestorOrSelfNameSpaceAxis;
import com.minetra.xpath.AncestorOrSelfNodeAxis;
import com.minetra.xpath.AncestorOrSelfPIAxis;
import com.minetra.xpath.AncestorOrSelfTypeAxis;
import com.minetra.xpath.AncestorOrSelfWildCardAxis;
import com.minetra.xpath.AncestorPIAxis;
import com.minetra.xpath.AncestorTypeAxis;
import com.minetra.xpath.AncestorWildCardAxis;
import com.minetra.xpath.AttributeNameAxis;
import com.minetra.xpath.AttributeNameSpaceAxis;
import com.minetra.xpath.AttributeNodeAxis;
import com.minetra.xpath.AttributePIAxis;
import com.minetra.xpath.AttributeTypeAxis;
import com.minetra.xpath.AttributeWildCardAxis;
import com.minetra.xpath.BoolWrap;
import com.minetra.xpath.BooleanVal;
import com.minetra.xpath.Ceiling;
import com.minetra.xpath.ChildNameAxis;
import com.minetra.xpath.ChildNameSpaceAxis;
import com.minetra.xpath.ChildNodeAxis;
import com.minetra.xpath.ChildPIAxis;
import com.minetra.xpath.ChildTypeAxis;
import com.minetra.xpath.ChildWildCardAxis;
import com.minetra.xpath.Concat;
import com.minetra.xpath.ConstantNumberPredicateNodeSet;
import com.minetra.xpath.ConstantOtherPredicateNodeSet;
import com.minetra.xpath.Contains;
import com.minetra.xpath.Count;
import com.minetra.xpath.DependentNumberPredicateNodeSet;
import com.minetra.xpath.DependentOtherPredicateNodeSet;
import com.minetra.xpath.DescendantNameAxis;
import com.minetra.xpath.DescendantNameSpaceAxis;
import com.minetra.xpath.DescendantNodeAxis;
import com.minetra.xpath.DescendantOrSelfNameAxis;
import com.minetra.xpath.DescendantOrSelfNameSpaceAxis;
import com.minetra.xpath.DescendantOrSelfNodeAxis;
import com.minetra.xpath.DescendantOrSelfPIAxis;
import com.minetra.xpath.DescendantOrSelfTypeAxis;
import com.minetra.xpath.DescendantOrSelfWildCardAxis;
import com.minetra.xpath.DescendantPIAxis;
import com.minetra.xpath.DescendantTypeAxis;
import com.minetra.xpath.DescendantWildCardAxis;
import com.minetra.xpath.EndPoint;
import com.minetra.xpath.FalseVal;
import com.minetra.xpath.Floor;
import com.minetra.xpath.FollowingNameAxis;
import com.minetra.xpath.FollowingNameSpaceAxis;
import com.minetra.xpath.FollowingNodeAxis;
import com.minetra.xpath.FollowingPIAxis;
import com.minetra.xpath.FollowingSiblingNameAxis;
import com.minetra.xpath.FollowingSiblingNameSpaceAxis;
import com.minetra.xpath.FollowingSiblingNodeAxis;
import com.minetra.xpath.FollowingSiblingPIAxis;
import com.minetra.xpath.FollowingSiblingTypeAxis;
import com.minetra.xpath.FollowingSiblingWildCardAxis;
import com.minetra.xpath.FollowingTypeAxis;
import com.minetra.xpath.FollowingWildCardAxis;
import com.minetra.xpath.GetNodesByKey;
import com.minetra.xpath.Here;
import com.minetra.xpath.IDGetter;
import com.minetra.xpath.Lang;
import com.minetra.xpath.Last;
import com.minetra.xpath.LocalName;
import com.minetra.xpath.Name;
import com.minetra.xpath.NameSpaceNameAxis;
import com.minetra.xpath.NameSpaceNameSpaceAxis;
import com.minetra.xpath.NameSpaceNodeAxis;
import com.minetra.xpath.NameSpacePIAxis;
import com.minetra.xpath.NameSpaceTypeAxis;
import com.minetra.xpath.NameSpaceWildCardAxis;
import com.minetra.xpath.NamespaceUri;
import com.minetra.xpath.NodeSet;
import com.minetra.xpath.NodeSetAdaptor;
import com.minetra.xpath.Not;
import com.minetra.xpath.NormalizeSpace;
import com.minetra.xpath.NumberVal;
import com.minetra.xpath.Origin;
import com.minetra.xpath.ParentNameAxis;
import com.minetra.xpath.ParentNameSpaceAxis;
import com.minetra.xpath.ParentNodeAxis;
import com.minetra.xpath.ParentPIAxis;
import com.minetra.xpath.ParentTypeAxis;
import com.minetra.xpath.ParentWildCardAxis;
import com.minetra.xpath.Position;
import com.minetra.xpath.PrecedingNameAxis;
import com.minetra.xpath.PrecedingNameSpaceAxis;
import com.minetra.xpath.PrecedingNodeAxis;
import com.minetra.xpath.PrecedingPIAxis;
import com.minetra.xpath.PrecedingSiblingNameAxis;
import com.minetra.xpath.PrecedingSiblingNameSpaceAxis;
import com.minetra.xpath.PrecedingSiblingNodeAxis;
import com.minetra.xpath.PrecedingSiblingPIAxis;
import com.minetra.xpath.PrecedingSiblingTypeAxis;
import com.minetra.xpath.PrecedingSiblingWildCardAxis;
import com.minetra.xpath.PrecedingTypeAxis;
import com.minetra.xpath.PrecedingWildCardAxis;
import com.minetra.xpath.QName;
import com.minetra.xpath.Range;
import com.minetra.xpath.RangeInside;
import com.minetra.xpath.ResultType;
import com.minetra.xpath.Round;
import com.minetra.xpath.SList;
import com.minetra.xpath.SListIterator;
import com.minetra.xpath.SelfNameAxis;
import com.minetra.xpath.SelfNameSpaceAxis;
import com.minetra.xpath.SelfNodeAxis;
import com.minetra.xpath.SelfPIAxis;
import com.minetra.xpath.SelfTypeAxis;
import com.minetra.xpath.SelfWildCardAxis;
import com.minetra.xpath.StartPoint;
import com.minetra.xpath.StartsWith;
import com.minetra.xpath.StringLength;
import com.minetra.xpath.StringRange;
import com.minetra.xpath.StringVal;
import com.minetra.xpath.Substring;
import com.minetra.xpath.SubstringAfter;
import com.minetra.xpath.SubstringBefore;
import com.minetra.xpath.Sum;
import com.minetra.xpath.Translate;
import com.minetra.xpath.TrueVal;
import com.minetra.xpath.UnknownPredicateNodeSet;
import com.minetra.xpath.UserFunction;
import com.minetra.xpath.XPathEvaluator;
import com.minetra.xpath.XPathException;

import java.util.HashMap;
import java.util.Map;

import org.antlr.runtime.Parser;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.TokenStream;
import org.w3c.dom.Node;

/**
 * Base of the XPath parser (XPathParser). It holds the xpointer flag, maps axis and node-type
 * names, builds the axis node sets of the location steps ({axis}{test}Axis), the predicate node
 * sets and the function calls, and collects the names of the name tests, whose prefixes the query
 * resolves before it runs (MinetraXPathQuery.resolveNamespaces).
 */
abstract class AbstractXPathParser extends Parser {

    /** the node types of a node test ("node", "text", "comment", "processing-instruction") */
    enum NodeType {
        /**
         * createTypeAxis turns COMMENT, TEXT and PROCESSING_INSTRUCTION into DOM node type codes
         * and NODE into the node() axes, which test no type.
         */
        COMMENT, TEXT, PROCESSING_INSTRUCTION, NODE
    }

    /**
     * The thirteen XPath axes; each constant's name, lowercased with '_' replaced by '-', is the
     * keyword axisNames maps to it.
     */
    enum AxisName {
        ANCESTOR, ANCESTOR_OR_SELF, ATTRIBUTE, CHILD, DESCENDANT, DESCENDANT_OR_SELF,
        FOLLOWING, FOLLOWING_SIBLING, NAMESPACE, PARENT, PRECEDING, PRECEDING_SIBLING, SELF
    }

    /**
     * Filled once in the static block and only read afterwards, through getNodeType.
     */
    private static final Map<String, NodeType> nodeTypes = new HashMap<String, NodeType>();
    /**
     * Built from AxisName.values(), so a new constant gets its keyword without a separate put.
     */
    private static final Map<String, AxisName> axisNames = new HashMap<String, AxisName>();

    static {
        nodeTypes.put("comment", NodeType.COMMENT);
        nodeTypes.put("text", NodeType.TEXT);
        nodeTypes.put("processing-instruction", NodeType.PROCESSING_INSTRUCTION);
        nodeTypes.put("node", NodeType.NODE);
        for (AxisName axis : AxisName.values()) {
            // Example: FOLLOWING_SIBLING becomes "following_sibling" after toLowerCase and
            // "following-sibling" after the replace, the spelling used in expressions.
            axisNames.put(axis.name().toLowerCase().replace('_', '-'), axis);
        }
    }

    /** true when the expression may use the XPointer constructs (range-to and its functions) */
    private final boolean xpointer;

    /** the QNames of the name tests, in the order they were parsed */
    private final SList collectedNames = new SList();

    /**
     * Used with a shared recognizer state; xpointer is always false here, so XPointer functions
     * are rejected with code 24.
     */
    AbstractXPathParser(TokenStream input, RecognizerSharedState state) {
        super(input, state);
        this.xpointer = false;
    }

    /**
     * The only constructor that can enable the XPointer functions.
     */
    AbstractXPathParser(TokenStream input, boolean xpointer) {
        super(input);
        this.xpointer = xpointer;
    }

    boolean isXPointer() {
        return xpointer;
    }

    /** the live list of the names of the name tests parsed so far */
    public SList getCollectedNames() {
        // Returns the field itself, so later name tests keep appending to the list a caller holds;
        // a name used twice appears twice.
        return collectedNames;
    }

    static boolean isAxisName(String name) {
        // A null lookup means the word is no axis keyword; the lookup is case sensitive, so
        // "Child" is rejected.
        return axisNames.get(name) != null;
    }

    static AxisName getAxisName(String name) {
        // Returns null for a word that is not an axis keyword; a null passed on to the create
        // methods makes their switch throw NullPointerException.
        return axisNames.get(name);
    }

    static NodeType getNodeType(String name) {
        // Returns null for anything other than the four node-test keywords.
        return nodeTypes.get(name);
    }

    /** axis::name */
    NodeSet createNameAxis(AxisName axis, QName name) {
        // Recorded before the node set is built, in parse order, so that the prefix resolution
        // later sees every name test.
        collectedNames.add(name);
        return nameAxis(axis, name);
    }

    private static NodeSet nameAxis(AxisName axis, QName name) {
        // One constructor per axis; every AxisName constant has a case, so no enum value reaches
        // default.
        switch (axis) {
        case ANCESTOR:
            return new AncestorNameAxis(name);
        case ANCESTOR_OR_SELF:
            return new AncestorOrSelfNameAxis(name);
        case ATTRIBUTE:
            return new AttributeNameAxis(name);
        case CHILD:
            return new ChildNameAxis(name);
        case DESCENDANT:
            return new DescendantNameAxis(name);
        case DESCENDANT_OR_SELF:
            return new DescendantOrSelfNameAxis(name);
        case FOLLOWING:
            return new FollowingNameAxis(name);
        case FOLLOWING_SIBLING:
            return new FollowingSiblingNameAxis(name);
        case NAMESPACE:
            return new NameSpaceNameAxis(name);
        case PARENT:
            return new ParentNameAxis(name);
        case PRECEDING:
            return new PrecedingNameAxis(name);
        case PRECEDING_SIBLING:
            return new PrecedingSiblingNameAxis(name);
        case SELF:
            return new SelfNameAxis(name);
        default:
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown axis type");
        }
    }

    /** axis::prefix:* */
    NodeSet createNameSpaceAxis(AxisName axis, QName name) {
        // Recorded like the names of createNameAxis, since the prefix of prefix:* also needs
        // resolving.
        collectedNames.add(name);
        return nameSpaceAxis(axis, name);
    }

    private static NodeSet nameSpaceAxis(AxisName axis, QName name) {
        switch (axis) {
        case ANCESTOR:
            return new AncestorNameSpaceAxis(name);
        case ANCESTOR_OR_SELF:
            return new AncestorOrSelfNameSpaceAxis(name);
        case ATTRIBUTE:
            return new AttributeNameSpaceAxis(name);
        case CHILD:
            return new ChildNameSpaceAxis(name);
        case DESCENDANT:
            return new DescendantNameSpaceAxis(name);
        case DESCENDANT_OR_SELF:
            return new DescendantOrSelfNameSpaceAxis(name);
        case FOLLOWING:
            return new FollowingNameSpaceAxis(name);
        case FOLLOWING_SIBLING:
            return new FollowingSiblingNameSpaceAxis(name);
        case NAMESPACE:
            return new NameSpaceNameSpaceAxis(name);
        case PARENT:
            return new ParentNameSpaceAxis(name);
        case PRECEDING:
            return new PrecedingNameSpaceAxis(name);
        case PRECEDING_SIBLING:
            return new PrecedingSiblingNameSpaceAxis(name);
        case SELF:
            return new SelfNameSpaceAxis(name);
        default:
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown axis type");
        }
    }

    /** axis::* */
    static NodeSet createWildCardAxis(AxisName axis) {
        // No name is collected: a * test has no prefix to resolve.
        switch (axis) {
        case ANCESTOR:
            return new AncestorWildCardAxis();
        case ANCESTOR_OR_SELF:
            return new AncestorOrSelfWildCardAxis();
        case ATTRIBUTE:
            return new AttributeWildCardAxis();
        case CHILD:
            return new ChildWildCardAxis();
        case DESCENDANT:
            return new DescendantWildCardAxis();
        case DESCENDANT_OR_SELF:
            return new DescendantOrSelfWildCardAxis();
        case FOLLOWING:
            return new FollowingWildCardAxis();
        case FOLLOWING_SIBLING:
            return new FollowingSiblingWildCardAxis();
        case NAMESPACE:
            return new NameSpaceWildCardAxis();
        case PARENT:
            return new ParentWildCardAxis();
        case PRECEDING:
            return new PrecedingWildCardAxis();
        case PRECEDING_SIBLING:
            return new PrecedingSiblingWildCardAxis();
        case SELF:
            return new SelfWildCardAxis();
        default:
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown axis type");
        }
    }

    /** axis::processing-instruction('target'); the literal keeps its quotes */
    static NodeSet createPiAxis(AxisName axis, String target) {
        // The target is passed on unchanged, quotes included; FollowingStepAxis.targetMatches
        // strips them with XPathUtils.stripLiteral at match time.
        switch (axis) {
        case ANCESTOR:
            return new AncestorPIAxis(target);
        case ANCESTOR_OR_SELF:
            return new AncestorOrSelfPIAxis(target);
        case ATTRIBUTE:
            return new AttributePIAxis(target);
        case CHILD:
            return new ChildPIAxis(target);
        case DESCENDANT:
            return new DescendantPIAxis(target);
        case DESCENDANT_OR_SELF:
            return new DescendantOrSelfPIAxis(target);
        case FOLLOWING:
            return new FollowingPIAxis(target);
        case FOLLOWING_SIBLING:
            return new FollowingSiblingPIAxis(target);
        case NAMESPACE:
            return new NameSpacePIAxis(target);
        case PARENT:
            return new ParentPIAxis(target);
        case PRECEDING:
            return new PrecedingPIAxis(target);
        case PRECEDING_SIBLING:
            return new PrecedingSiblingPIAxis(target);
        case SELF:
            return new SelfPIAxis(target);
        default:
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown axis type");
        }
    }

    /** axis::node(), axis::text(), axis::comment() and axis::processing-instruction() */
    static NodeSet createTypeAxis(AxisName axis, NodeType type) {
        // Example: text() on the child axis becomes typeAxis(CHILD, Node.TEXT_NODE), a
        // ChildTypeAxis that filters on that DOM code; node() skips typeAxis because it tests no
        // type.
        switch (type) {
        case COMMENT:
            return typeAxis(axis, Node.COMMENT_NODE);
        case TEXT:
            return typeAxis(axis, Node.TEXT_NODE);
        case PROCESSING_INSTRUCTION:
            return typeAxis(axis, Node.PROCESSING_INSTRUCTION_NODE);
        case NODE:
            return nodeAxis(axis);
        default:
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown node type");
        }
    }

    /**
     * type is a DOM node type code from createTypeAxis, passed unchanged to the chosen axis class.
     */
    private static NodeSet typeAxis(AxisName axis, short type) {
        switch (axis) {
        case ANCESTOR:
            return new AncestorTypeAxis(type);
        case ANCESTOR_OR_SELF:
            return new AncestorOrSelfTypeAxis(type);
        case ATTRIBUTE:
            return new AttributeTypeAxis(type);
        case CHILD:
            return new ChildTypeAxis(type);
        case DESCENDANT:
            return new DescendantTypeAxis(type);
        case DESCENDANT_OR_SELF:
            return new DescendantOrSelfTypeAxis(type);
        case FOLLOWING:
            return new FollowingTypeAxis(type);
        case FOLLOWING_SIBLING:
            return new FollowingSiblingTypeAxis(type);
        case NAMESPACE:
            return new NameSpaceTypeAxis(type);
        case PARENT:
            return new ParentTypeAxis(type);
        case PRECEDING:
            return new PrecedingTypeAxis(type);
        case PRECEDING_SIBLING:
            return new PrecedingSiblingTypeAxis(type);
        case SELF:
            return new SelfTypeAxis(type);
        default:
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown axis type");
        }
    }

    /**
     * node() axes take no argument; each keeps every node its axis reaches, as
     * FollowingNodeAxis.matches does.
     */
    private static NodeSet nodeAxis(AxisName axis) {
        switch (axis) {
        case ANCESTOR:
            return new AncestorNodeAxis();
        case ANCESTOR_OR_SELF:
            return new AncestorOrSelfNodeAxis();
        case ATTRIBUTE:
            return new AttributeNodeAxis();
        case CHILD:
            return new ChildNodeAxis();
        case DESCENDANT:
            return new DescendantNodeAxis();
        case DESCENDANT_OR_SELF:
            return new DescendantOrSelfNodeAxis();
        case FOLLOWING:
            return new FollowingNodeAxis();
        case FOLLOWING_SIBLING:
            return new FollowingSiblingNodeAxis();
        case NAMESPACE:
            return new NameSpaceNodeAxis();
        case PARENT:
            return new ParentNodeAxis();
        case PRECEDING:
            return new PrecedingNodeAxis();
        case PRECEDING_SIBLING:
            return new PrecedingSiblingNodeAxis();
        case SELF:
            return new SelfNodeAxis();
        default:
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown axis type");
        }
    }

    /**
     * The node set of a step with a predicate. A number predicate (type 4) selects by position,
     * the others by value; a predicate that does not depend on its context (constant) is
     * evaluated once. A user function call (type 5) is decided at run time.
     */
    static NodeSet createPredicateResult(ResultType resultType, XPathEvaluator predicate, NodeSet result, boolean positionAsked) {
        // Traced: type 4 and constant gives ConstantNumberPredicateNodeSet; type 4 with the flag
        // cleared, as last() and position() leave it, gives DependentNumberPredicateNodeSet; other
        // constant types give ConstantOtherPredicateNodeSet.
        final short type = resultType.getValue();
        final boolean constant = resultType.isConstant();
        if (type == 4) {
            if (constant) {
                return new ConstantNumberPredicateNodeSet(predicate, result);
            }
            return new DependentNumberPredicateNodeSet(predicate, result);
        }
        // The constant check comes before the type 5 check, so a constant predicate of unknown
        // type takes the value path with a single evaluation.
        if (constant) {
            return new ConstantOtherPredicateNodeSet(predicate, result, positionAsked);
        }
        // createFunctionCall always clears the constant flag for a user function, so its type 5
        // ends up here.
        if (type == 5) {
            return new UnknownPredicateNodeSet(predicate, result);
        }
        // Every remaining non-constant predicate is filtered by value; positionAsked is passed on
        // so that filter can order its input for positions.
        return new DependentOtherPredicateNodeSet(predicate, result, positionAsked);
    }

    private static void arity(boolean wrong, String name) {
        // Throws code 9 with the function name appended, e.g. concat called with one argument
        // fails with "...: concat".
        if (wrong) {
            throw new XPathException(9, "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
        }
    }

    private void xpointerOnly(String name) {
        // Each XPointer branch checks this before arity, so an XPath query calling here(1) fails
        // with code 24, not 9.
        if (!xpointer) {
            throw new XPathException(24, "XPOINTER CONSTRUCT USED IN XPATH QUERY", name);
        }
    }

    /**
     * The expression of a function call. Sets in resultType the type of its result (1 node set,
     * 2 boolean, 3 string, 4 number, 5 unknown) and clears its constant flag where the result
     * depends on the context; position() sets positionAsked. A name that is no XPath, XPointer or
     * getNodesByKey function becomes a UserFunction.
     */
    XPathEvaluator createFunctionCall(String name, SList argList, ResultType resultType, BoolWrap positionAsked) {
        final int size = argList.size();
        // The branches read arguments in order with nextElement, as many times as the function's
        // largest arity, whatever size is.
        final SListIterator args = argList.begin();
        if (name.equals("last")) {
            arity(size != 0, name);
            resultType.setValue((short) 4);
            // last() and position() depend on the context, so the constant flag is cleared;
            // branches that do not clear it leave the caller's value untouched.
            resultType.setConstant(false);
            return new Last();
        } else if (name.equals("position")) {
            arity(size != 0, name);
            resultType.setValue((short) 4);
            resultType.setConstant(false);
            // Tells the caller that the expression uses position(), so the predicate built from it
            // can be given positionAsked.
            positionAsked.setValue(true);
            return new Position();
        } else if (name.equals("count")) {
            arity(size != 1, name);
            resultType.setValue((short) 4);
            // count keeps whatever constant flag the caller set; only the type is fixed to number.
            return new Count((XPathEvaluator) args.nextElement());
        } else if (name.equals("id")) {
            arity(size != 1, name);
            resultType.setValue((short) 1);
            // id yields a node set (type 1); the IDGetter is wrapped in a NodeSetAdaptor, which is
            // what is returned as the evaluator.
            return new NodeSetAdaptor(new IDGetter((XPathEvaluator) args.nextElement()));
        } else if (name.equals("local-name") || name.equals("namespace-uri") || name.equals("name")
                || name.equals("string") || name.equals("normalize-space")) {
            arity(size > 1, name);
            // With no argument the result depends on the context, so the flag is cleared;
            // nextElement is still called and its result passed to the constructor.
            if (size == 0) {
                resultType.setConstant(false);
            }
            resultType.setValue((short) 3);
            final XPathEvaluator arg = (XPathEvaluator) args.nextElement();
            if (name.equals("local-name")) {
                return new LocalName(arg);
            } else if (name.equals("namespace-uri")) {
                return new NamespaceUri(arg);
            } else if (name.equals("name")) {
                return new Name(arg);
            } else if (name.equals("string")) {
                return new StringVal(arg);
            }
            return new NormalizeSpace(arg);
        } else if (name.equals("string-length") || name.equals("number")) {
            arity(size > 1, name);
            // Same rule as the string functions above: zero arguments clears the constant flag.
            if (size == 0) {
                resultType.setConstant(false);
            }
            resultType.setValue((short) 4);
            final XPathEvaluator arg = (XPathEvaluator) args.nextElement();
            return name.equals("number") ? new NumberVal(arg) : new StringLength(arg);
        } else if (name.equals("concat")) {
            arity(size < 2, name);
            resultType.setValue((short) 3);
            // concat receives the whole argument list, not single arguments, so it handles any
            // count from 2 up.
            return new Concat(argList);
        } else if (name.equals("starts-with") || name.equals("contains")) {
            arity(size != 2, name);
            resultType.setValue((short) 2);
            final XPathEvaluator arg1 = (XPathEvaluator) args.nextElement();
            final XPathEvaluator arg2 = (XPathEvaluator) args.nextElement();
            return name.equals("contains") ? new Contains(arg1, arg2) : new StartsWith(arg1, arg2);
        } else if (name.equals("substring-before") || name.equals("substring-after")) {
            arity(size != 2, name);
            resultType.setValue((short) 3);
            final XPathEvaluator arg1 = (XPathEvaluator) args.nextElement();
            final XPathEvaluator arg2 = (XPathEvaluator) args.nextElement();
            return name.equals("substring-before") ? new SubstringBefore(arg1, arg2) : new SubstringAfter(arg1, arg2);
        } else if (name.equals("substring")) {
            // Accepts 2 or 3 arguments; the third nextElement runs even when size is 2.
            arity(size < 2 || size > 3, name);
            resultType.setValue((short) 3);
            final XPathEvaluator arg1 = (XPathEvaluator) args.nextElement();
            final XPathEvaluator arg2 = (XPathEvaluator) args.nextElement();
            return new Substring(arg1, arg2, (XPathEvaluator) args.nextElement());
        } else if (name.equals("translate")) {
            arity(size != 3, name);
            resultType.setValue((short) 3);
            final XPathEvaluator arg1 = (XPathEvaluator) args.nextElement();
            final XPathEvaluator arg2 = (XPathEvaluator) args.nextElement();
            return new Translate(arg1, arg2, (XPathEvaluator) args.nextElement());
        } else if (name.equals("boolean") || name.equals("not") || name.equals("lang")) {
            arity(size != 1, name);
            resultType.setValue((short) 2);
            final XPathEvaluator arg = (XPathEvaluator) args.nextElement();
            if (name.equals("boolean")) {
                return new BooleanVal(arg);
            }
            if (name.equals("lang")) {
                // Only lang among these three is marked context-dependent; not and boolean keep
                // the caller's flag.
                resultType.setConstant(false);
            }
            return name.equals("not") ? new Not(arg) : new Lang(arg);
        } else if (name.equals("true") || name.equals("false")) {
            arity(size != 0, name);
            resultType.setValue((short) 2);
            // true() and false() clear nothing, so they stay constant if the caller's flag was
            // set.
            return name.equals("true") ? new TrueVal() : new FalseVal();
        } else if (name.equals("sum") || name.equals("floor") || name.equals("ceiling") || name.equals("round")) {
            arity(size != 1, name);
            // sum, floor, ceiling and round all take exactly one argument and return numbers (type
            // 4).
            resultType.setValue((short) 4);
            final XPathEvaluator arg = (XPathEvaluator) args.nextElement();
            if (name.equals("sum")) {
                return new Sum(arg);
            } else if (name.equals("floor")) {
                return new Floor(arg);
            }
            return name.equals("ceiling") ? new Ceiling(arg) : new Round(arg);
        } else if (name.equals("getNodesByKey")) {
            // No xpointerOnly check runs here, so getNodesByKey is accepted in plain XPath queries
            // as well.
            arity(size != 2, name);
            resultType.setValue((short) 1);
            final XPathEvaluator arg1 = (XPathEvaluator) args.nextElement();
            return new GetNodesByKey(arg1, (XPathEvaluator) args.nextElement());
        } else if (name.equals("string-range")) {
            xpointerOnly(name);
            // string-range takes 2 to 4 arguments; four nextElement calls run whatever the count.
            arity(size < 2 || size > 4, name);
            resultType.setValue((short) 1);
            final XPathEvaluator arg1 = (XPathEvaluator) args.nextElement();
            final XPathEvaluator arg2 = (XPathEvaluator) args.nextElement();
            final XPathEvaluator arg3 = (XPathEvaluator) args.nextElement();
            return new NodeSetAdaptor(new StringRange(arg1, arg2, arg3, (XPathEvaluator) args.nextElement()));
        } else if (name.equals("covering-range") || name.equals("range-inside")
                || name.equals("start-point") || name.equals("end-point")) {
            xpointerOnly(name);
            // These four take exactly one argument and each yields a node set wrapped in a
            // NodeSetAdaptor.
            arity(size != 1, name);
            resultType.setValue((short) 1);
            final XPathEvaluator arg = (XPathEvaluator) args.nextElement();
            if (name.equals("covering-range")) {
                return new NodeSetAdaptor(new Range(arg));
            } else if (name.equals("range-inside")) {
                return new NodeSetAdaptor(new RangeInside(arg));
            }
            return new NodeSetAdaptor(name.equals("start-point") ? new StartPoint(arg) : new EndPoint(arg));
        } else if (name.equals("here") || name.equals("origin")) {
            xpointerOnly(name);
            arity(size != 0, name);
            resultType.setValue((short) 1);
            return new NodeSetAdaptor(name.equals("here") ? new Here() : new Origin());
        }
        // Any other name, a misspelt standard function included, becomes a UserFunction of unknown
        // type with the whole argument list, never constant and with no arity check here.
        resultType.setConstant(false);
        resultType.setValue((short) 5);
        return new UserFunction(name, argList);
    }
}
