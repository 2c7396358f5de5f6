package com.minetra.xpath;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Represents a call to a user defined function.
 */
public class UserFunction extends XPathEvaluator {
    /**
     * Bare function name, and also the method name looked up by reflection on the bound class.
     */
    private String methodName;

    private SList argList;

	/**
	 * Shared cursor over argList; go() resets it on every call, so one instance can be evaluated
	 * repeatedly.
	 */
	private SListIterator argListIterator;

    /**
     * Resolved lazily on the first go() and cached; transient, so it is null again after
     * deserialization and is resolved anew.
     */
    private transient Method method;

    /**
     * Constructor.
     */
    public UserFunction(String name, SList args) {
    	methodName = name;
    	argList = args;
    	argListIterator = argList.begin();
    	method = null;
    }

    /**
     * Perform basic initialization. Also get the appropriate java.lang.Method.
     * @exception XPathException whenever something is wrong with the method this is associated with.
     */
    private void setMethod() {
    	// The context maps the function name to a class name; null means no binding, reported as
    	// code 15 before any class loading.
    	String className = context.getClassNameForFunction(methodName);
    	if (className == null) {
    	    throw new XPathException(15, "UNBOUND USER SPECIFIED METHOD USED", methodName);
    	}
    	try {
    		Class clsLoading = getSession().classForName(className);
    		java.lang.reflect.Method[] allMethodsForClass = clsLoading.getMethods();
    
    		method = null;
    		// Overloads are not told apart: the last public method with this name in getMethods()
    		// wins, and that array has no defined order.
    		for(int i = 0; i < allMethodsForClass.length; i++) {
    			if(methodName.equals(allMethodsForClass[i].getName())) {
    				method = allMethodsForClass[i];
    			}
    		}
    
    		if(method == null) {
    			throw new XPathException(8, "USER SPECIFIED METHOD NOT FOUND", methodName);
    		}
    		
    		Class[] parameterTypes = method.getParameterTypes();
    
    		// Argument count must equal the parameter count exactly; parameter types are not
    		// checked here.
    		if(argList.size() != parameterTypes.length) {
    			throw new XPathException(9, "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", methodName);
    		}
    		
    		// type codes: 1 node set / location iterator, 2 boolean, 3 string, 4 number
    		if(method.getReturnType() == Boolean.class) {
    			// Only the wrapper classes match; a method returning primitive boolean or double
    			// fails with code 10.
    			setType((short) 2);
    		} else if(method.getReturnType() == MinetraLocationIteratorIf.class) {		
    			setType((short) 1);
    		} else if(method.getReturnType() == Double.class) {
    			setType((short) 4);
    		} else if(method.getReturnType() == String.class) {
    			setType((short) 3);
    		} else {
    			throw new XPathException(10, "USER SPECIFIED METHOD HAS INVALID RETURN TYPE", methodName);
    		}
    		
    		int modifiers = method.getModifiers();
    		
    		// The method is invoked with a null target, so it must be static.
    		if(!Modifier.isStatic(modifiers)) {
    			throw new XPathException(11, "USER SPECIFIED METHOD IS NON-STATIC", methodName);
    		}   		
    	}
    	catch (ClassNotFoundException cnf) {
     		// Only a missing class is mapped here; other failures from classForName propagate
     		// unchanged.
     		throw new XPathException(12, "CLASS FOR USER SPECIFIED METHOD NOT FOUND", "Binding: " + methodName + "to " + className);
    	}
    }

    /* First check if the method is loaded and if it isn't, load it now.
     * Then evaluate all args of this method, and invoke it.
     * Return the result we get from the invocation.
     * @exception XPathException 
     * return XPathResult after invoking
     * */
    public XPathResult go() {
    	//First check if this is loaded already.
		if (method == null) {
			//if not, load it now.
			setMethod();
		}
        	
		/* Build the array of arguments */
		Object[] args = new Object[argList.size()];
    	/* Evaluate all the arguments, and invoke */    	
		XPathEvaluator next;
		XPathResult nextResult;
		// Rewind the shared cursor, since a previous call left it at the end.
		argListIterator.reset();
		int index = 0;
    
		try {
    		while (argListIterator.hasMoreElements()) {
    			next = (XPathEvaluator)argListIterator.nextElement();
    	    	// Each argument is evaluated in this call's context, not the one it had when
    	    	// parsed.
    	    	next.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
    	    	nextResult = next.go();
    	    	switch(nextResult.getType()) {
    	    		case 1:
    					NodeSet nodeSet = nextResult.getNodeSetValue();
    					// The node set needs the context too, because the user method walks it
    					// after evaluation.
    					nodeSet.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
    					// Node sets reach the user method as an MinetraLocationIteratorIf over the
    					// live set.
    					args[index] = new XPathNodeSetResultIterator(nodeSet);
    	    		    break;
    	    		case 2:
   	    				args[index] = nextResult.getBooleanValue();
    	    		    break;
    	    		case 3:
    	    			args[index] = nextResult.getStringValue();
					break;
    	    		case 4:
    	    			// Numbers are boxed as Double. A result type outside 1..4 leaves its slot
    	    			// null.
    	    			args[index] = new Double(nextResult.getNumberValue());
    	    		    break;
    	    	}
    	    	index++;
    		}
    		XPathResult result;
    		if (getType() == 1) {
    			result = new XPathNodeSetResult(new LocationSetIfAdaptor((MinetraLocationIteratorIf) method.invoke(null, args)));
    		} else if (getType() == 2){
    			Boolean bResult = (Boolean) method.invoke(null, args);
   				result = new XPathBooleanResult(bResult.booleanValue());
    		} else if (getType() == 3) {
    			result = new XPathStringResult((String) method.invoke(null, args));
    		} else if (getType() == 4) {
    			Double dResult = (Double) method.invoke(null, args);
    			result = new XPathNumberResult(dResult.doubleValue());
    		} else {
    			return null;
    		}
    		return result;
		} catch (ClassCastException cc) {
     		throw new XPathException(14, "USER SPECIFIED METHOD HAS AN INVALID ARGUMENT TYPE", methodName);
		} catch(Exception e) {
    		// Errors from argument evaluation and from the user method itself both end up here as
    		// code 13, carrying only the method name.
    		throw new XPathException(13, "EXCEPTION IN EXECUTION OF USER SPECIFIED METHOD", methodName);
    	} 	
    }
}
