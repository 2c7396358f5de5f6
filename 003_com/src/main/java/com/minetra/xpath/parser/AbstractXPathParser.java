/*
 * Supplies the helpers an ANTLR-based XPath parser calls while it recognizes an expression:
 * keyword lookups that classify an NCName as a node-type or axis name, factories that turn an axis
 * plus a QName, a node type, a processing-instruction target or no test at all into a freshly
 * constructed NodeSet step, a chooser that wraps a step in a predicate filter picked from the
 * predicate's ResultType, and a dispatcher that maps a function name and argument list onto an
 * expression object. The xpointer flag, fixed at construction, gates the point and range node
 * types and the XPointer-only functions, which throw XPathException with code 24 when it is false.
 * Every QName handed to the two QName factories is appended to collectedNames, which callers read
 * back through getCollectedNames. createFunction reports what it learned by mutating the caller's
 * ResultType and BoolWrap instead of returning those facts, and createPredicateStep later reads
 * the same two ResultType fields to pick a filter class.
 */
package com.minetra.xpath.parser;

import com.minetra.error.MinetraException;
import com.minetra.xpath.AllAttributesAxis;
import com.minetra.xpath.AllNodesAxis;
import com.minetra.xpath.AncestorIterator;
import com.minetra.xpath.AnyNodeIterator;
import com.minetra.xpath.AttributeAxis;
import com.minetra.xpath.AttributeAxisNodeSet;
import com.minetra.xpath.AttributeTypeAxis;
import com.minetra.xpath.BoolWrap;
import com.minetra.xpath.CeilingFunction;
import com.minetra.xpath.ChildAxis;
import com.minetra.xpath.ChildElementAxis;
import com.minetra.xpath.ChildElementStep;
import com.minetra.xpath.ChildIterator;
import com.minetra.xpath.ChildNamedAxis;
import com.minetra.xpath.ChildNodeTypeAxis;
import com.minetra.xpath.ChildProcessingInstructionAxis;
import com.minetra.xpath.ChildTypedAxis;
import com.minetra.xpath.ConcatFunction;
import com.minetra.xpath.ConstantFalse;
import com.minetra.xpath.ContainsFunction;
import com.minetra.xpath.ContextNodeStep;
import com.minetra.xpath.DescendantAxis;
import com.minetra.xpath.DescendantAxis2;
import com.minetra.xpath.DescendantElementAxis;
import com.minetra.xpath.DescendantElementIterator;
import com.minetra.xpath.DescendantNamedAxis;
import com.minetra.xpath.DescendantNodeTypeAxis;
import com.minetra.xpath.DescendantNodeTypeIterator;
import com.minetra.xpath.DescendantOrSelfAxis;
import com.minetra.xpath.DescendantOrSelfElementAxis;
import com.minetra.xpath.DescendantOrSelfNamedAxis;
import com.minetra.xpath.DescendantOrSelfNodeTypeAxis;
import com.minetra.xpath.DescendantOrSelfProcessingInstructionAxis;
import com.minetra.xpath.DescendantOrSelfWalkerAxis;
import com.minetra.xpath.DescendantProcessingInstructionAxis;
import com.minetra.xpath.DescendantWalkerAxis;
import com.minetra.xpath.ElementChildIterator;
import com.minetra.xpath.ElementFollowingAxis;
import com.minetra.xpath.ElementImpl;
import com.minetra.xpath.ElementIterator;
import com.minetra.xpath.ElementNameTest;
import com.minetra.xpath.ElementNamespaceTest;
import com.minetra.xpath.ElementSiblingAxis;
import com.minetra.xpath.ElementTest;
import com.minetra.xpath.ElementTypeStep;
import com.minetra.xpath.EmptyAxis2;
import com.minetra.xpath.XPathExpressionBase;
import com.minetra.xpath.ExpressionNodeSet;
import com.minetra.xpath.FloorFunction;
import com.minetra.xpath.FollowingNamedAxis;
import com.minetra.xpath.FollowingSameNameSiblingAxis;
import com.minetra.xpath.FollowingSiblingAxis;
import com.minetra.xpath.FollowingSiblingAxis2;
import com.minetra.xpath.FollowingSiblingElementAxis;
import com.minetra.xpath.IdFunction;
import com.minetra.xpath.IndexInConstruction;
import com.minetra.xpath.IndexedKeyExpression;
import com.minetra.xpath.LangFunction;
import com.minetra.xpath.LastFunction;
import com.minetra.xpath.LatchManager;
import com.minetra.xpath.LibraryMergePathExpr;
import com.minetra.xpath.SListIterator;
import com.minetra.xpath.LocalNameAttributeAxis;
import com.minetra.xpath.LocalNameFollowingAxis;
import com.minetra.xpath.LocalNameFunction;
import com.minetra.xpath.LocationToRangeSet;
import com.minetra.xpath.MinimumNodeSet;
import com.minetra.xpath.NameFunction;
import com.minetra.xpath.NamedAttributeAxis;
import com.minetra.xpath.NamedElementIterator;
import com.minetra.xpath.NamedFollowingAxis;
import com.minetra.xpath.NamedNamespaceNodeSet;
import com.minetra.xpath.NamedNodeAxis;
import com.minetra.xpath.NamedProcessingInstructionAxis;
import com.minetra.xpath.NamespaceAxis;
import com.minetra.xpath.NamespaceAxisCopyNodeSet;
import com.minetra.xpath.NamespaceAxisNodeSet;
import com.minetra.xpath.NamespaceUriFunction;
import com.minetra.xpath.NamespacedElementAxis;
import com.minetra.xpath.NodeSetExpression;
import com.minetra.xpath.NodeSet;
import com.minetra.xpath.NodeTypeChildIterator;
import com.minetra.xpath.ResultType;
import com.minetra.xpath.NodeTypeFollowingAxis;
import com.minetra.xpath.NodeTypeIterator;
import com.minetra.xpath.NodeTypeSiblingAxis;
import com.minetra.xpath.NodeTypeStep;
import com.minetra.xpath.NonRangeNodeTest;
import com.minetra.xpath.NormalizeSpaceFunction;
import com.minetra.xpath.NotExpression;
import com.minetra.xpath.NotFunction;
import com.minetra.xpath.NullNamedNodeSet;
import com.minetra.xpath.NullStringNodeSet;
import com.minetra.xpath.NumberFunction;
import com.minetra.xpath.NumericFilter;
import com.minetra.xpath.PiTargetIterator;
import com.minetra.xpath.PositionFilter;
import com.minetra.xpath.PositionFunction;
import com.minetra.xpath.PrecedingElementStep;
import com.minetra.xpath.ProcessingInstructionAxis;
import com.minetra.xpath.ProcessingInstructionAxis2;
import com.minetra.xpath.ProcessingInstructionAxis3;
import com.minetra.xpath.ProcessingInstructionIterator;
import com.minetra.xpath.ProcessingInstructionStep;
import com.minetra.xpath.ProcessingInstructionTest;
import com.minetra.xpath.QName2;
import com.minetra.xpath.QNameChildIterator;
import com.minetra.xpath.QualifiedChildStep;
import com.minetra.xpath.QualifiedNameAxis;
import com.minetra.xpath.RangeMinSet;
import com.minetra.xpath.RoundExpression;
import com.minetra.xpath.SList;
import com.minetra.xpath.SelfAxis;
import com.minetra.xpath.SelfStep;
import com.minetra.xpath.StartsWithFunction;
import com.minetra.xpath.StringFunction;
import com.minetra.xpath.StringLengthFunction;
import com.minetra.xpath.StringMatchRangeSet;
import com.minetra.xpath.SubstringAfterFunction;
import com.minetra.xpath.SubstringBeforeFunction;
import com.minetra.xpath.SubstringFunction;
import com.minetra.xpath.SumFunction;
import com.minetra.xpath.TranslateFunction;
import com.minetra.xpath.TrueFunction;
import com.minetra.xpath.TypedNodeTest;
import com.minetra.xpath.UserMethodCall;
import com.minetra.xpath.ValueFilter;
import com.minetra.xpath.XPathException;

import java.util.HashMap;
import java.util.Map;

import org.antlr.runtime.Parser;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.TokenStream;
import org.w3c.dom.Node;

/**
 * Abstract base that subclasses of the ANTLR Parser extend; it holds per-instance state (the
 * xpointer flag and the collected names) plus static keyword tables that every instance reads.
 */
abstract class AbstractXPathParser extends Parser {
    /**
     * Function names matched by createFunction with String.equals, so matching is exact and
     * case-sensitive; a name that equals none of these falls through to the final branch and
     * becomes a UserMethodCall.
     */
    private static final String FUNC_LOCAL_NAME               = "local-name";
    private static final String FUNC_NAMESPACE_URI            = "namespace-uri";
    private static final String FUNC_NAME                     = "name";
    private static final String STRING                        = "string";
    private static final String FUNC_CONCAT                   = "concat";
    private static final String FUNC_STARTS_WITH              = "starts-with";
    private static final String FUNC_CONTAINS                 = "contains";
    private static final String FUNC_SUBSTRING_BEFORE         = "substring-before";
    private static final String FUNC_SUBSTRING_AFTER          = "substring-after";
    private static final String FUNC_SUBSTRING                = "substring";
    private static final String FUNC_STRING_LENGTH            = "string-length";
    private static final String FUNC_NORMALIZE_SPACE          = "normalize-space";
    private static final String FUNC_TRANSLATE                = "translate";
    private static final String FUNC_BOOLEAN                  = "boolean";
    private static final String FUNC_NOT                      = "not";
    private static final String TRUE                          = "true";
    private static final String FALSE                         = "false";
    private static final String FUNC_LANG                     = "lang";
    private static final String NUMBER                        = "number";
    private static final String FUNC_SUM                      = "sum";
    private static final String FUNC_FLOOR                    = "floor";
    private static final String FUNC_CEILING                  = "ceiling";
    private static final String FUNC_ROUND                    = "round";
    private static final String FUNC_GET_NODES_BY_KEY         = "getNodesByKey";
    private static final String FUNC_STRING_RANGE             = "string-range";
    private static final String FUNC_COVERING_RANGE           = "covering-range";
    private static final String FUNC_RANGE_INSIDE             = "range-inside";
    private static final String FUNC_START_POINT              = "start-point";
    private static final String FUNC_END_POINT                = "end-point";
    private static final String FUNC_HERE                     = "here";
    private static final String ORIGIN                        = "origin";
    private static final String ID                            = "id";
    private static final String FUNC_COUNT                    = "count";
    private static final String FUNC_POSITION                 = "position";
    private static final String FUNC_LAST                     = "last";

    /** Maps NCNames to NodeType objects.
      */
    private static final Map<String, NodeType> nodeTypes = new HashMap<String, NodeType>();
    /** Maps NCNames to AxisName objects.
      */
    private static final Map<String, AxisName> axisNames = new HashMap<String, AxisName>();

    /**
     * Node-type keywords the grammar may name; POINT and RANGE are accepted by createNodeTypeStep
     * only when this parser was built in xpointer mode, the other four in either mode.
     */
    enum NodeType {
        COMMENT, TEXT, PROCESSING_INSTRUCTION, NODE, POINT, RANGE
    }

    /**
     * The thirteen XPath axes; every factory below switches over all thirteen, so a new constant
     * needs a case in each factory or it reaches that factory's default branch and throws
     * MinetraException.
     */
    enum AxisName {
        ANCESTOR, ANCESTOR_OR_SELF, ATTRIBUTE, CHILD, DESCENDANT, DESCENDANT_OR_SELF,
        FOLLOWING, FOLLOWING_SIBLING, NAMESPACE, PARENT, PRECEDING, PRECEDING_SIBLING, SELF
    }

    static {
        // Keys are the exact lowercase, hyphenated keyword spellings, so lookups are
        // case-sensitive: "comment" maps to COMMENT while "Comment" finds nothing and
        // lookupNodeType returns null.
        nodeTypes.put("comment", NodeType.COMMENT);
        nodeTypes.put("text", NodeType.TEXT);
        nodeTypes.put("processing-instruction", NodeType.PROCESSING_INSTRUCTION);
        nodeTypes.put("node", NodeType.NODE);
        nodeTypes.put("point", NodeType.POINT);
        nodeTypes.put("range", NodeType.RANGE);

        // Only the static initializer writes to these maps, so after class loading they act as
        // read-only tables; "following-sibling", for example, maps to FOLLOWING_SIBLING, while the
        // unhyphenated "followingsibling" is not an axis name.
        axisNames.put("ancestor", AxisName.ANCESTOR);
        axisNames.put("ancestor-or-self", AxisName.ANCESTOR_OR_SELF);
        axisNames.put("attribute", AxisName.ATTRIBUTE);
        axisNames.put("child", AxisName.CHILD);
        axisNames.put("descendant", AxisName.DESCENDANT);
        axisNames.put("descendant-or-self", AxisName.DESCENDANT_OR_SELF);
        axisNames.put("following", AxisName.FOLLOWING);
        axisNames.put("following-sibling", AxisName.FOLLOWING_SIBLING);
        axisNames.put("namespace", AxisName.NAMESPACE);
        axisNames.put("parent", AxisName.PARENT);
        axisNames.put("preceding", AxisName.PRECEDING);
        axisNames.put("preceding-sibling", AxisName.PRECEDING_SIBLING);
        axisNames.put("self", AxisName.SELF);
    }

    /**
     * Set once per instance; the constructor that takes RecognizerSharedState fixes it to false,
     * so only the (TokenStream, boolean) constructor can enable XPointer constructs.
     */
    private final boolean xpointer;

    /**
     * Receives each QName2 given to createAxisStep or createAxisStepAlt; nothing in this class
     * clears it, so its contents span every named step this instance has built.
     */
    private final SList collectedNames = new SList();

    /** Constructs a parser instance.
      * @param input the token stream with the lexed input.
      * @param state the initial state.
      */
    AbstractXPathParser(TokenStream input, RecognizerSharedState state) {
        // Delegates to the ANTLR constructor that reuses the supplied recognizer state; XPointer
        // constructs are disabled for parsers built this way.
        super(input, state);
        this.xpointer = false;
    }

    /** Constructs a parser instance.
      * @param input the token stream with the lexed input.
      * @param xpointer <code>true</code> iff the expression may make use of the XPointer construct
      */
    AbstractXPathParser(TokenStream input, boolean xpointer) {
        // Uses the single-argument Parser constructor, which gives this parser its own recognizer
        // state, and records whether XPointer syntax is permitted.
        super(input);
        this.xpointer = xpointer;
    }

    /**
     * Gives subclasses read access to the flag chosen at construction; it cannot change afterwards
     * because the field is final.
     */
    boolean isXPointer2() {
        return xpointer;
    }

    /**
     * Returns the field itself rather than a copy, so the caller sees names added by later steps
     * and any change it makes is seen by this parser too.
     */
    public SList getCollectedNames() {
        return collectedNames;
    }

    /**
     * True only for the six exact keywords stored in nodeTypes; a null name also yields false,
     * because HashMap.get(null) returns null when no null key was stored.
     */
    static boolean isNodeTypeName(String name) {
        NodeType nodeType = lookupNodeType(name);
        return nodeType != null;
    }

    /**
     * True only for the thirteen hyphenated axis keywords registered above; any other spelling,
     * including a different letter case, returns false.
     */
    static boolean isAxisName2(String name) {
        return lookupAxisName(name) != null;
    }

    /**
     * Returns null instead of throwing for an unknown name, so callers must test the result before
     * passing it to a factory: switching on a null enum throws NullPointerException.
     */
    static NodeType lookupNodeType(String name) {
        return nodeTypes.get(name);
    }

    static AxisName lookupAxisName(String name) {
        return axisNames.get(name);
    }

   /** Creates an iterator for the given axis
     * @param axis the axis
     * @return the new iterator
     */
    static NodeSet createAxis(AxisName axis) {
        // Builds the step for an axis with no name or type test; being static, it never touches
        // collectedNames, and each call constructs a new step object so no two expressions share
        // one.
        final NodeSet result;
        switch (axis) {
        case CHILD :
            result = new ChildAxis();
            break;
        case ATTRIBUTE :
            result = new AllAttributesAxis();
            break;
        case PARENT :
            result = new ElementTypeStep();
            break;
        case ANCESTOR_OR_SELF :
            result = new ElementIterator();
            break;
        case FOLLOWING_SIBLING :
            result = new ElementSiblingAxis();
            break;
        case PRECEDING_SIBLING :
            result = new ElementChildIterator();
            break;
        case PRECEDING :
            result = new DescendantElementIterator();
            break;
        case ANCESTOR :
            result = new ChildElementAxis();
            break;
        case FOLLOWING :
            result = new ElementFollowingAxis();
            break;
        case NAMESPACE :
            result = new NamespaceAxisCopyNodeSet();
            break;
        case DESCENDANT_OR_SELF :
            result = new DescendantOrSelfElementAxis();
            break;
        case SELF :
            result = new ElementTest();
            break;
        case DESCENDANT :
            result = new DescendantElementAxis();
            break;
        default :
            // Unreachable for the thirteen current constants; a null axis never gets here, because
            // the switch itself throws NullPointerException first.
            throw new MinetraException(2, "Unknown axis type");
        }
        return result;
    }

    /** Creates an iterator for the given axis with the given name
     * @param axis the axis
     * @param name the name
     * @return the new iterator
     */
    NodeSet createAxisStep(AxisName axis, QName2 name) {
        // Same thirteen-way axis dispatch as createAxis, but each step class is constructed with
        // the QName2 it is given, and the name is then recorded.
        final NodeSet result;
        switch (axis) {
        case CHILD :
            result = new ChildNamedAxis(name);
            break;
        case ATTRIBUTE :
            result = new LocalNameAttributeAxis(name);
            break;
        case PARENT :
            result = new ChildElementStep(name);
            break;
        case ANCESTOR_OR_SELF :
            result = new NamedElementIterator(name);
            break;
        case FOLLOWING_SIBLING :
            result = new FollowingSameNameSiblingAxis(name);
            break;
        case PRECEDING_SIBLING :
            result = new QNameChildIterator(name);
            break;
        case PRECEDING :
            result = new LocalNameFollowingAxis(name);
            break;
        case ANCESTOR :
            result = new PrecedingElementStep(name);
            break;
        case FOLLOWING :
            result = new NamespaceAxis(name);
            break;
        case NAMESPACE :
            result = new NullNamedNodeSet(name);
            break;
        case DESCENDANT_OR_SELF :
            result = new DescendantOrSelfNamedAxis(name);
            break;
        case SELF :
            result = new ElementNamespaceTest(name);
            break;
        case DESCENDANT :
            result = new DescendantNamedAxis(name);
            break;
        default :
            // Throwing here also skips the collectedNames.add below, so a failed call leaves the
            // collected names unchanged.
            throw new MinetraException(2, "Unknown axis type");
        }
        // Recorded only after a step was successfully built, so collectedNames gains one entry per
        // successful call, whichever axis was used.
        collectedNames.add(name);
        return result;
    }

    /** Creates an iterator for the given axis with the given name
      *
      * @param axis the axis
      * @param name the name
      * @return the new iterator
      */
    NodeSet createAxisStepAlt(AxisName axis, QName2 name) {
        // Runs over the same thirteen axes as createAxisStep with a different set of step classes;
        // both record the name identically, so moving a call from one to the other changes only
        // the class of step built.
        final NodeSet result;
        switch (axis) {
        case CHILD :
            result = new QualifiedNameAxis(name);
            break;
        case ATTRIBUTE :
            result = new NamedAttributeAxis(name);
            break;
        case PARENT :
            result = new QualifiedChildStep(name);
            break;
        case ANCESTOR_OR_SELF :
            result = new NamedNodeAxis(name);
            break;
        case FOLLOWING_SIBLING :
            result = new FollowingSiblingAxis(name);
            break;
        case PRECEDING_SIBLING :
            result = new FollowingSiblingElementAxis(name);
            break;
        case PRECEDING :
            result = new NamedFollowingAxis(name);
            break;
        case ANCESTOR :
            result = new FollowingNamedAxis(name);
            break;
        case FOLLOWING :
            result = new NamespacedElementAxis(name);
            break;
        case NAMESPACE :
            result = new NamedNamespaceNodeSet(name);
            break;
        case DESCENDANT_OR_SELF :
            result = new DescendantOrSelfWalkerAxis(name);
            break;
        case SELF :
            result = new ElementNameTest(name);
            break;
        case DESCENDANT :
            result = new DescendantWalkerAxis(name);
            break;
        default :
            throw new MinetraException(2, "Unknown axis type");
        }
        // As in createAxisStep, reached only when the switch produced a step, so a default-branch
        // throw adds nothing.
        collectedNames.add(name);
        return result;
    }

    /** Creates an iterator for the given axis with the given type
     * @param axis the axis
     * @param type the type
     * @return the new NodeSetIterator
     */
    NodeSet createNodeTypeStep(AxisName axis, NodeType type) {
        // Maps the grammar's node-type keyword to a numeric type and delegates: comment(), text()
        // and processing-instruction() pass the org.w3c.dom.Node constants to createTypedStep,
        // node() goes to createNodeStep because it has no type to match, and point() and range()
        // pass the literal codes shown after the xpointer check.
        switch (type) {
        case  COMMENT :
            return createTypedStep(axis, Node.COMMENT_NODE);

        case TEXT :
            return createTypedStep(axis, Node.TEXT_NODE);

        case PROCESSING_INSTRUCTION :
            return createTypedStep(axis, Node.PROCESSING_INSTRUCTION_NODE);

        case NODE :
            return createNodeStep(axis);

        case POINT :
            // The check precedes construction, so a plain XPath parse rejects point() with
            // XPathException code 24 carrying "point"; in xpointer mode the step is built with the
            // value 301.
            if (!xpointer) throw new XPathException(24, "XPOINTER CONSTRUCT USED IN XPATH QUERY", "point");
            return createTypedStep(axis, (short) 301);

        case RANGE :
            // Same gate as for point, reporting "range" as the offending construct; in xpointer
            // mode the step is built with the value 302.
            if (!xpointer) throw new XPathException(24, "XPOINTER CONSTRUCT USED IN XPATH QUERY", "range");
            return createTypedStep(axis, (short) 302);

        // Unreachable for the six current constants, since every one has its own case above.
        default :
            throw new MinetraException(2, "Unknown node type");
        }
    }

    /** Creates node set iterator of the given type along the given axis.
      */
    private NodeSet createTypedStep(AxisName axis, short type) {
        // Mirrors createAxis, except each step class receives the short type code unchanged; for
        // example, text() along the child axis yields new ChildTypedAxis(Node.TEXT_NODE). Types
        // are not names, so nothing is recorded.
        final NodeSet result;
        switch (axis) {
        case CHILD :
            result = new ChildTypedAxis(type);
            break;
        case ATTRIBUTE :
            result = new AttributeTypeAxis(type);
            break;
        case PARENT :
            result = new NodeTypeStep(type);
            break;
        case ANCESTOR_OR_SELF :
            result = new NodeTypeIterator(type);
            break;
        case FOLLOWING_SIBLING :
            result = new NodeTypeSiblingAxis(type);
            break;
        case PRECEDING_SIBLING :
            result = new NodeTypeChildIterator(type);
            break;
        case PRECEDING :
            result = new DescendantNodeTypeIterator(type);
            break;
        case ANCESTOR :
            result = new ChildNodeTypeAxis(type);
            break;
        case FOLLOWING :
            result = new NodeTypeFollowingAxis(type);
            break;
        case NAMESPACE :
            result = new AttributeAxisNodeSet(type);
            break;
        case DESCENDANT_OR_SELF :
            result = new DescendantOrSelfNodeTypeAxis(type);
            break;
        case SELF :
            result = new TypedNodeTest(type);
            break;
        case DESCENDANT :
            result = new DescendantNodeTypeAxis(type);
            break;
        default :
            throw new MinetraException(2, "Unknown axis type");
        }
        return result;
    }
    
    /** Creates a node set iterator that will pass all nodes along the given axis
     */
    private NodeSet createNodeStep(AxisName axis) {
        // Serves node(), which supplies no type, so each axis gets a parameterless step class;
        // these are different classes from the ones createAxis builds for the same axis, so the
        // two must not be used interchangeably.
        final NodeSet result;
        switch (axis) {
        case CHILD :
            result = new ElementImpl();
            break;

        case ATTRIBUTE :
            result = new AttributeAxis();
            break;

        case PARENT :
            result = new SelfStep();
            break;

        case ANCESTOR_OR_SELF :
            result = new AnyNodeIterator();
            break;

        case FOLLOWING_SIBLING :
            result = new FollowingSiblingAxis2();
            break;

        case PRECEDING_SIBLING :
            result = new ChildIterator();
            break;

        case PRECEDING :
            result = new DescendantAxis2();
            break;

        case ANCESTOR :
            result = new AncestorIterator();
            break;

        case FOLLOWING :
            result = new AllNodesAxis();
            break;

        case NAMESPACE :
            result = new NamespaceAxisNodeSet();
            break;

        case DESCENDANT_OR_SELF :
            result = new DescendantOrSelfAxis();
            break;

        case SELF :
            result = new NonRangeNodeTest();
            break;

        case DESCENDANT :
            result = new DescendantAxis();
            break;

        default :
            throw new MinetraException(2, "Unknown axis type");
        }
        return result;
    }

    /** Creates an iterator for processing instructions with the given target along the given axis.
      */
    NodeSet createProcessingInstructionStep(AxisName axis, String target) {
        // Handles processing-instruction('target'): the target string is handed unchanged to the
        // step class for the axis, and unlike the QName factories this method does not add
        // anything to collectedNames.
        final NodeSet result;
        switch (axis) {
        case CHILD :
            result = new ChildProcessingInstructionAxis(target);
            break;

        case ATTRIBUTE :
            result = new EmptyAxis2(target);
            break;

        case PARENT :
            result = new ProcessingInstructionStep(target);
            break;

        case ANCESTOR_OR_SELF :
            result = new ProcessingInstructionIterator(target);
            break;

        case FOLLOWING_SIBLING :
            result = new ProcessingInstructionAxis2(target);
            break;

        case PRECEDING_SIBLING :
            result = new PiTargetIterator(target);
            break;

        case PRECEDING :
            result = new ProcessingInstructionAxis3(target);
            break;

        case ANCESTOR :
            result = new NamedProcessingInstructionAxis(target);
            break;

        case FOLLOWING :
            result = new ProcessingInstructionAxis(target);
            break;

        case NAMESPACE :
            result = new NullStringNodeSet(target);
            break;

        case DESCENDANT_OR_SELF :
            result = new DescendantOrSelfProcessingInstructionAxis(target);
            break;

        case SELF :
            result = new ProcessingInstructionTest(target);
            break;

        case DESCENDANT :
            result = new DescendantProcessingInstructionAxis(target);
            break;

        default :
            throw new MinetraException(2, "Unknown axis type");
        }
        return result;
    }
    
    /** Returns iterator with a predicate filter added
      * @param resultType the result type of the predicate expression
      * @param predicate the predicate expression
      * @param result the expression to apply the predicate to
      * @param positionAsked <code>true</code> iff position() has been used in the predicate
      */
    NodeSet createPredicateStep(ResultType resultType, XPathExpressionBase predicate, NodeSet result, boolean positionAsked) {
        // Two ResultType facts decide the filter class: the short type code and the constant flag.
        // createFunction is one writer of both; last(), for instance, sets type 4 and constant
        // false.
        final short type = resultType.getValue();
        final boolean constant = resultType.isConstant();
        // Type 4 is split on constancy alone: a constant predicate gets PositionFilter, a
        // non-constant one such as last() gets LibraryMergePathExpr; neither class receives
        // positionAsked.
        if (type == 4) {
            if (constant) {
                return new PositionFilter(predicate, result);
            }
            return new LibraryMergePathExpr(predicate, result);
        }
        // Every other constant predicate, whatever its type code, gets ValueFilter, which is told
        // whether position() was used.
        if (constant) {
            return new ValueFilter(predicate,  result, positionAsked);
        }
        // Only non-constant predicates reach here; type 5, which createFunction assigns to
        // unrecognized function names, gets NumericFilter, so a predicate like [foo(x)] is wrapped
        // this way.
        if (type == 5) {
            return new NumericFilter(predicate, result);
        }
        // The remaining non-constant predicates, for example one built by lang(), which sets type
        // 2 and constant false, get LatchManager along with positionAsked.
        return new LatchManager(predicate, result, positionAsked);
    }

    /** Creates the expression for a call of the named function and records its result type in resultType.
      */
    XPathExpressionBase createFunction(String name, SList argList, ResultType resultType, BoolWrap positionAsked) {
        // Argument count is read once up front and the iterator is created once; each branch binds
        // consecutive nextElement results to arg1, arg2 and arg3 in that order, so argument
        // position is preserved.
        final int size = argList.size();
        final SListIterator iterator = argList.begin();
        final XPathExpressionBase result;
        
        // other node set functions
        if (name.equals(FUNC_LAST)) {
            if (size != 0) {
                throw new XPathException(9, "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }
            // last() depends on the evaluation context, so besides type 4 it clears the constant
            // flag.
            resultType.setValue((short) 4);
            resultType.setConstant(false);
            result = new LastFunction();
        } else if (name.equals(FUNC_POSITION)) {
            if (size != 0) {
                throw new XPathException(9, "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }
            resultType.setValue((short) 4);
            resultType.setConstant(false);
            // The BoolWrap is how this method reports that position() appeared; last() shares
            // position's type and constancy but leaves the flag untouched.
            positionAsked.setValue(true);
            result = new PositionFunction();
        } else if (name.equals(FUNC_COUNT)) {
            if (size != 1) {
                throw new XPathException(9, "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }
            resultType.setValue((short) 4);
            // Only the type code is set; the constant flag keeps whatever value the caller's
            // ResultType already held.
            result = new IndexInConstruction((XPathExpressionBase) iterator.nextElement());
        } else if (name.equals(ID)) {
            if (size != 1) {
                throw new XPathException(9, "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }
            resultType.setValue((short) 1);
            // The node-set result is wrapped in NodeSetExpression, the same pattern used by the
            // XPointer branches; this branch shares type 1 with them and with getNodesByKey.
            result = new NodeSetExpression(new IdFunction((XPathExpressionBase) iterator.nextElement()));
    	} else if (name.equals(FUNC_LOCAL_NAME)) {
            if (size > 1) {
                throw new XPathException(9, "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            } else if (size == 0) {
                // With zero arguments these functions read the context node, so constancy is
                // cleared; with one argument the flag is left as the caller set it. For example,
                // name() ends non-constant, while name(.) keeps the caller's value.
                resultType.setConstant(false);
            }
            resultType.setValue((short) 3);
    	    result = new LocalNameFunction((XPathExpressionBase) iterator.nextElement());
    	} else if (name.equals(FUNC_NAMESPACE_URI)) {
    	    if (size > 1) {
                throw new XPathException(9, "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
	        } else if (size == 0) {
	            resultType.setConstant(false);
	        }
	        resultType.setValue((short) 3);
    	    result = new NamespaceUriFunction((XPathExpressionBase) iterator.nextElement());
    	} else if (name.equals(FUNC_NAME)) {
    	    if (size > 1) {
                throw new XPathException(9, "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
    	    } else if (size == 0) {
	            resultType.setConstant(false);
	        }
	        resultType.setValue((short) 3);
    	    result = new NameFunction((XPathExpressionBase) iterator.nextElement());

        // string functions
        } else if (name.equals(STRING)) {
            if (size > 1) {
                throw new XPathException(9, "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
    	    } else if (size == 0) {
	            resultType.setConstant(false);
	        }
	        resultType.setValue((short) 3);
    	    result = new StringFunction((XPathExpressionBase) iterator.nextElement());
        } else if (name.equals(FUNC_CONCAT)) {
            // concat needs at least two arguments but has no upper bound, and it receives the
            // whole argument list rather than the iterator; concat(a, b, c, d) passes all four.
            if (size < 2) {
                throw new XPathException(9, "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
    	    }
            resultType.setValue((short) 3);
    	    result = new ConcatFunction(argList);
    	} else if (name.equals(FUNC_STARTS_WITH)) {
    	    // starts-with and contains take exactly two arguments and share type 2, the same code
    	    // the boolean functions below set.
    	    if (size != 2) {
                throw new XPathException(9, "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
    	    }
	        resultType.setValue((short) 2);
	        final XPathExpressionBase arg1 = (XPathExpressionBase) iterator.nextElement();
	        final XPathExpressionBase arg2 = (XPathExpressionBase) iterator.nextElement();
            result = new StartsWithFunction(arg1, arg2);
    	} else if (name.equals(FUNC_CONTAINS)) {
    	    if (size != 2) {
                throw new XPathException(9, "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
    	    }
	        resultType.setValue((short) 2);
	        final XPathExpressionBase arg1 = (XPathExpressionBase) iterator.nextElement();
	        final XPathExpressionBase arg2 = (XPathExpressionBase) iterator.nextElement();
            result = new ContainsFunction(arg1, arg2);
    	} else if (name.equals(FUNC_SUBSTRING_BEFORE)) {
    	    // substring-before and substring-after take exactly two arguments and share type 3
    	    // with the other string-returning functions.
    	    if (size != 2) {
                throw new XPathException(9, "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
    	    }
	        resultType.setValue((short) 3);
	        final XPathExpressionBase arg1 = (XPathExpressionBase) iterator.nextElement();
	        final XPathExpressionBase arg2 = (XPathExpressionBase) iterator.nextElement();
            result = new SubstringBeforeFunction(arg1, arg2);
    	} else if (name.equals(FUNC_SUBSTRING_AFTER)) {
    	    if (size != 2) {
                throw new XPathException(9, "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
    	    }
	        resultType.setValue((short) 3);
	        final XPathExpressionBase arg1 = (XPathExpressionBase) iterator.nextElement();
	        final XPathExpressionBase arg2 = (XPathExpressionBase) iterator.nextElement();
            result = new SubstringAfterFunction(arg1, arg2);
    	} else if (name.equals(FUNC_SUBSTRING)) {
    	    // substring accepts two or three arguments; with two, the third constructor argument
    	    // is passed as null, so substring(s, 2) becomes SubstringFunction(s, 2, null).
    	    if (size < 2 || size > 3) {
                throw new XPathException(9, "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
    	    }
	        resultType.setValue((short) 3);
	        final XPathExpressionBase arg1 = (XPathExpressionBase) iterator.nextElement();
	        final XPathExpressionBase arg2 = (XPathExpressionBase) iterator.nextElement();
	        if (size == 2) {
                result = new SubstringFunction(arg1, arg2, null);
            } else {
                final XPathExpressionBase arg3 = (XPathExpressionBase) iterator.nextElement();
                result = new SubstringFunction(arg1, arg2, arg3);
            }

    	} else if (name.equals(FUNC_STRING_LENGTH)) {
    	    // string-length has the same optional-argument rule as name() but sets type 4, the
    	    // code used by count and the number functions, not type 3.
    	    if (size > 1) {
                throw new XPathException(9, "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
    	    } else if (size == 0) {
	            resultType.setConstant(false);
	        }
	        resultType.setValue((short) 4);
    	    result = new StringLengthFunction((XPathExpressionBase) iterator.nextElement());
    	} else if (name.equals(FUNC_NORMALIZE_SPACE)) {
    	    if (size > 1) {
                throw new XPathException(9, "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
    	    } else if (size == 0) {
	            resultType.setConstant(false);
	        }
	        resultType.setValue((short) 3);
    	    result = new NormalizeSpaceFunction((XPathExpressionBase) iterator.nextElement());
    	} else if (name.equals(FUNC_TRANSLATE)) {
    	    // translate takes exactly three arguments, bound in order to arg1, arg2 and arg3.
    	    if (size != 3) {
                throw new XPathException(9, "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
    	    }
	        resultType.setValue((short) 3);
	        final XPathExpressionBase arg1 = (XPathExpressionBase) iterator.nextElement();
	        final XPathExpressionBase arg2 = (XPathExpressionBase) iterator.nextElement();
	        final XPathExpressionBase arg3 = (XPathExpressionBase) iterator.nextElement();
    	    result = new TranslateFunction(arg1, arg2, arg3);

        // boolean functions
        } else if (name.equals(FUNC_BOOLEAN)) {
    	    // Exactly one argument is required; the branch sets type 2 like not, true, false and
    	    // lang.
    	    if (size != 1) {
                throw new XPathException(9, "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
    	    }
	        resultType.setValue((short) 2);
    	    result = new NotExpression((XPathExpressionBase) iterator.nextElement());
    	} else if (name.equals(FUNC_NOT)) {
    	    if (size != 1) {
                throw new XPathException(9, "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
    	    }
	        resultType.setValue((short) 2);
    	    result = new NotFunction((XPathExpressionBase) iterator.nextElement());
    	} else if (name.equals(TRUE)) {
    	    // true() and false() take no arguments and leave the constant flag as the caller set
    	    // it.
    	    if (size != 0) {
                throw new XPathException(9, "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
    	    }
	        resultType.setValue((short) 2);
    	    result = new TrueFunction();
    	} else if (name.equals(FALSE)) {
    	    if (size != 0) {
                throw new XPathException(9, "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
    	    }
	        resultType.setValue((short) 2);
    	    result = new ConstantFalse();
    	} else if (name.equals(FUNC_LANG)) {
    	    if (size != 1) {
                throw new XPathException(9, "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
    	    }
	        resultType.setValue((short) 2);
	        // lang clears the constant flag even though it takes an argument, unlike the
	        // optional-argument functions, which clear it only when called with none.
	        resultType.setConstant(false);
    	    result = new LangFunction((XPathExpressionBase) iterator.nextElement());

    	// number functions
    	} else if (name.equals(NUMBER)) {
    	    // number() follows the same zero-or-one argument rule as string(), setting type 4.
    	    if (size > 1) {
                throw new XPathException(9, "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
    	    } else if (size == 0) {
	            resultType.setConstant(false);
	        }
	        resultType.setValue((short) 4);
    	    result = new NumberFunction((XPathExpressionBase) iterator.nextElement());
    	} else if (name.equals(FUNC_SUM)) {
    	    // sum, floor, ceiling and round each take exactly one argument, set type 4 and leave
    	    // constancy unchanged.
    	    if (size != 1) {
                throw new XPathException(9, "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
    	    }
	        resultType.setValue((short) 4);
    	    result = new SumFunction((XPathExpressionBase) iterator.nextElement());
    	} else if (name.equals(FUNC_FLOOR)) {
    	    if (size != 1) {
                throw new XPathException(9, "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
    	    }
	        resultType.setValue((short) 4);
    	    result = new FloorFunction((XPathExpressionBase) iterator.nextElement());
    	} else if (name.equals(FUNC_CEILING)) {
    	    if (size != 1) {
                throw new XPathException(9, "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
    	    }
	        resultType.setValue((short) 4);
    	    result = new CeilingFunction((XPathExpressionBase) iterator.nextElement());
    	} else if (name.equals(FUNC_ROUND)) {
    	    if (size != 1) {
                throw new XPathException(9, "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
    	    }
	        resultType.setValue((short) 4);
    	    result = new RoundExpression((XPathExpressionBase) iterator.nextElement());

    	// non XPath 1.0 recognized functions
    	} else if (name.equals(FUNC_GET_NODES_BY_KEY)) {
    	    // getNodesByKey lies outside the XPath 1.0 function library; it needs exactly two
    	    // arguments and sets type 1.
    	    if (size != 2) {
                throw new XPathException(9, "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
    	    }
	        resultType.setValue((short) 1);
	        final XPathExpressionBase arg1 = (XPathExpressionBase) iterator.nextElement();
	        final XPathExpressionBase arg2 = (XPathExpressionBase) iterator.nextElement();
    	    result = new IndexedKeyExpression(arg1, arg2);

    	// XPointer functions
    	} else if (name.equals(FUNC_STRING_RANGE)) {
    	    // In the XPointer branches the mode check comes before the arity check, so in plain
    	    // XPath mode string-range() with a wrong argument count reports code 24, not 9.
    	    if (!xpointer) {
                throw new XPathException(24, "XPOINTER CONSTRUCT USED IN XPATH QUERY", name);
    	    } else if (size < 2 || size > 4) {
                throw new XPathException(9, "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
    	    }
	        resultType.setValue((short) 1);
	        final XPathExpressionBase arg1 = (XPathExpressionBase) iterator.nextElement();
	        final XPathExpressionBase arg2 = (XPathExpressionBase) iterator.nextElement();
	        if (size == 2) {
                result = new NodeSetExpression(new StringMatchRangeSet(arg1, arg2, null, null));
            } else if (size == 3) {
                final XPathExpressionBase arg3 = (XPathExpressionBase) iterator.nextElement();
                result = new NodeSetExpression(new StringMatchRangeSet(arg1, arg2, arg3, null));
            } else {
                final XPathExpressionBase arg3 = (XPathExpressionBase) iterator.nextElement();
                final XPathExpressionBase arg4 = (XPathExpressionBase) iterator.nextElement();
                result = new NodeSetExpression(new StringMatchRangeSet(arg1, arg2, arg3, arg4));
            }
    	} else if (name.equals(FUNC_COVERING_RANGE)) {
    	    // covering-range, range-inside, start-point and end-point each take exactly one
    	    // argument and wrap their node set in NodeSetExpression with type 1.
    	    if (!xpointer) {
                throw new XPathException(24, "XPOINTER CONSTRUCT USED IN XPATH QUERY", name);
    	    } else if (size != 1) {
                throw new XPathException(9, "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }
	        resultType.setValue((short) 1);
            result = new NodeSetExpression(new RangeMinSet((XPathExpressionBase) iterator.nextElement()));
    	} else if (name.equals(FUNC_RANGE_INSIDE)) {
    	    if (!xpointer) {
                throw new XPathException(24, "XPOINTER CONSTRUCT USED IN XPATH QUERY", name);
    	    } else if (size != 1) {
                throw new XPathException(9, "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }
	        resultType.setValue((short) 1);
            result = new NodeSetExpression(new LocationToRangeSet((XPathExpressionBase) iterator.nextElement()));
        } else if (name.equals(FUNC_START_POINT)) {
    	    if (!xpointer) {
                throw new XPathException(24, "XPOINTER CONSTRUCT USED IN XPATH QUERY", name);
    	    } else if (size != 1) {
                throw new XPathException(9, "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }
	        resultType.setValue((short) 1);
            result = new NodeSetExpression(new MinimumNodeSet((XPathExpressionBase) iterator.nextElement()));
        } else if (name.equals(FUNC_END_POINT)) {
    	    if (!xpointer) {
                throw new XPathException(24, "XPOINTER CONSTRUCT USED IN XPATH QUERY", name);
    	    } else if (size != 1) {
                throw new XPathException(9, "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }
	        resultType.setValue((short) 1);
            result = new NodeSetExpression(new ExpressionNodeSet((XPathExpressionBase) iterator.nextElement()));
        } else if (name.equals(FUNC_HERE)) {
    	    // here() and origin() take no arguments; their steps are built without reading the
    	    // iterator.
    	    if (!xpointer) {
                throw new XPathException(24, "XPOINTER CONSTRUCT USED IN XPATH QUERY", name);
    	    } else if (size != 0) {
                throw new XPathException(9, "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }
	        resultType.setValue((short) 1);
            result = new NodeSetExpression(new SelfAxis());
        } else if (name.equals(ORIGIN)) {
    	    if (!xpointer) {
                throw new XPathException(24, "XPOINTER CONSTRUCT USED IN XPATH QUERY", name);
    	    } else if (size != 0) {
                throw new XPathException(9, "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }
	        resultType.setValue((short) 1);
            result = new NodeSetExpression(new ContextNodeStep());

        // Cannot decide yet, give it the benefit of the doubt!
	    } else {
	        // Unrecognized names get no arity check: the whole list goes to UserMethodCall,
	        // constancy is cleared and type 5 is set, which createPredicateStep turns into a
	        // NumericFilter.
	        result = new UserMethodCall(name, argList);
	        resultType.setConstant(false);
	        resultType.setValue((short) 5);
    	}
        return result;
    }
}
