/*
 * Calls a user-supplied static Java method from an XPath expression by reflection. The first
 * evaluate runs bindMethod, which looks up the class bound to the method name, finds the method by
 * name, checks the argument count and static modifier, and maps its return type to an XPath type
 * code. Each evaluate then evaluates the argument expressions in this call's context and converts
 * them to Java objects. It invokes the method and wraps the result back as an XPath value.
 * Failures are reported as XPathException with a numeric code.
 */
package com.minetra.xpath;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class UserMethodCall extends XPathExpressionBase {
    private SListIterator argEnumeration;
    private SList arguments;
    private transient Method method;
    private String methodName;

    public UserMethodCall(String name, SList args) {
        methodName = name;
        arguments = args;
        // A single iterator is created here and reset at the start of every evaluate.
        argEnumeration = arguments.begin();
        method = null;
    }

    // resolves the bound class, finds the static method and derives the result type from its return type
    private void bindMethod() {
        // A null binding means the context knows no class for this name, reported as code 15.
        String className = context.getFunctionBinding(methodName);
        if (className == null) {
            throw new XPathException(15,
                    "UNBOUND USER SPECIFIED METHOD USED", methodName);
        }
        try {
            Class methodClass = getSession().classForName(className);

            Method[] methods = methodClass.getMethods();
            method = null;
            // getMethods also lists inherited public methods; when several share the name, the
            // last one in that array is kept, and that array has no defined order.
            for (int i = 0; i < methods.length; i++) {
                if (methodName.equals(methods[i].getName())) {
                    method = methods[i];
                }
            }
            if (method == null) {
                throw new XPathException(8,
                        "USER SPECIFIED METHOD NOT FOUND", methodName);
            }
            Class[] argTypes = method.getParameterTypes();
            // Only the count is compared; parameter types are not checked against the argument
            // values.
            if (arguments.size() != argTypes.length) {
                throw new XPathException(9,
                        "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS",
                        methodName);
            }

            // Only the boxed types Boolean, Double, String and MinetraLocationIteratorIf are
            // accepted; a primitive boolean or double return type is rejected with code 10.
            Class retType = java.lang.Boolean.class;
            if (method.getReturnType() == retType) {
                setType((short) 2);
            }
            else {
                retType = com.minetra.core.interfaces.MinetraLocationIteratorIf.class;
                if (method.getReturnType() == retType) {
                    setType((short) 1);
                } else {
                    retType = java.lang.Double.class;
                    if (method.getReturnType() == retType) {
                        setType((short) 4);
                    } else {
                        retType = java.lang.String.class;
                        if (method.getReturnType() == retType) {
                            setType((short) 3);
                        } else {
                            throw new XPathException(10,
                                    "USER SPECIFIED METHOD HAS INVALID RETURN TYPE",
                                    methodName);
                        }
                    }
                }
            }
            // The static check runs after the return type has been mapped, so setType has already
            // been called when code 11 is thrown.
            int modifiers = method.getModifiers();
            if (!Modifier.isStatic(modifiers)) {
                throw new XPathException(11,
                        "USER SPECIFIED METHOD IS NON-STATIC", methodName);
            }
        } catch (ClassNotFoundException e) {
            // A class name that cannot be loaded becomes code 12.
            throw new XPathException(12,
                    "CLASS FOR USER SPECIFIED METHOD NOT FOUND",
                    "Binding: " + methodName + "to " + className);
        }
    }

    @Override
    public XPathObject evaluate() {
        // Binding happens outside the try, so its error codes reach the caller unchanged. Because
        // the field is transient, a deserialized instance binds again.
        if (method == null)
            bindMethod();
        // The array length equals the parameter count, which bindMethod has already checked.
        Object[] args = new Object[arguments.size()];
        XPathObject next;
        argEnumeration.reset();
        int index = 0;
        try {
            while (argEnumeration.hasMoreElements()) {
                XPathExpressionBase nextSub = (XPathExpressionBase) argEnumeration.nextElement();
                // Every argument is evaluated against this call's context node, position and node
                // set.
                nextSub.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
                next = nextSub.evaluate();
                // A type code outside 1 to 4 leaves that slot null.
                switch (next.getType()) {
                    case 1:
                        NodeSet ns = next.toNodeSet();
                        // The node set gets this call's context before it is wrapped in an
                        // iterator for the Java method.
                        ns.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
                        //we have a nodeset, but need to convert this to a location iterator.
                        com.minetra.core.interfaces.MinetraLocationIteratorIf nodeIter = new NodeSetIterator(ns);
                        args[index] = nodeIter;
                        break;
                    case 2:
                        args[index] = Boolean.valueOf(next.getBooleanValue());
                        break;
                    case 4:
                        args[index] = new Double(next.getNumberValue());
                        break;
                    case 3:
                        args[index] = next.getStringValue();
                        break;
                }
                index++;
            }
            // The type set by bindMethod from the return type decides which cast and wrapper
            // apply.
            switch (getType()) {
                case 2:
                    // invoke gets a null receiver because the method is static. A null Boolean or
                    // Double return raises NullPointerException, reported as code 13.
                    Boolean singleBoolean = (Boolean) (method.invoke(null, args));
                    return new BooleanResult(singleBoolean.booleanValue());
                case 3:
                    String singleString = (String) (method.invoke(null, args));
                    return new StringValue(singleString);
                case 4:
                    Double singleNumber = (Double) (method.invoke(null, args));
                    return new NumberValue(singleNumber.doubleValue());
                case 1:
                    com.minetra.core.interfaces.MinetraLocationIteratorIf nodeSet;
                    nodeSet = (com.minetra.core.interfaces.MinetraLocationIteratorIf) (method.invoke(null, args));
                    // The returned iterator is wrapped so it can serve as an XPath node set.
                    return new NodeSetResult(new LocationIteratorNodeSet(nodeSet));
            }
            //this should never happen.
            return null;
        }
        catch (ClassCastException cce) {
            // This catch must come before the general one; a failed cast becomes code 14.
            throw new XPathException(14,
                    "USER SPECIFIED METHOD HAS AN INVALID ARGUMENT TYPE", methodName);
        }
        catch (Exception e) {
            // Any other exception thrown inside the try, including failures raised by the invoked
            // method, becomes code 13.
            throw new XPathException(13,
                    "EXCEPTION IN EXECUTION OF USER SPECIFIED METHOD", methodName);
        }
    }
}
