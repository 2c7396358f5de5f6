/*
 * Evaluates each argument expression in order under the shared context and joins their string
 * values, so arguments 'ab' and 'cd' give abcd.
 */
package com.minetra.xpath;

public class Concat extends XPathEvaluator {
    SList args;

    private SListIterator argsIterator;

    public Concat(SList arg) {
        args = arg;
        argsIterator = args.begin();
    }

    public XPathResult go() {
        StringBuilder resultString = new StringBuilder();
        // The iterator is created once in the constructor, so it is rewound here to let go run
        // more than once.
        argsIterator.reset();
        while (argsIterator.hasMoreElements()) {
            XPathEvaluator expr = (XPathEvaluator)argsIterator.nextElement();
            expr.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
            XPathResult result = expr.go();
            resultString.append(result.getStringValue());
        }
        return new XPathStringResult(resultString.toString());
    }
}
