package com.minetra.core.index;

import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexIf;

import java.lang.reflect.Field;

/**
 * Parser for index paths. This class ensures that paths are conformant and defines the syntax.
 */
public class IndexPathParser<T extends PathNode<T>> {
    /**
     * Character to be returned when end of input is detected.
     */
    protected static final int EOF = -1;
    private final String input;
    private int pos;
    private final PathNodeFactory<T> factory;
    private final boolean subPathIndex;

    /**
     * Create a parser for a path.
     *
     * @param input          The input string
     * @param isSubPathIndex Whether the path is for a sub-path in a 'path' index
     * @param factory        A factory knowing which classes to create instances of.
     */
    protected IndexPathParser(String input, boolean isSubPathIndex, PathNodeFactory<T> factory) {
        // A null input reads like an empty one: every peek returns EOF, so parsing fails with an
        // end-of-input message.
        this(input, 0, isSubPathIndex, factory);
    }

    /**
     * Create a parser for a path.
     *
     * @param input          The input string
     * @param startPos       The starting position in <code>input</code>
     * @param isSubPathIndex Whether the path is for a sub-path in a 'path' index
     * @param factory        A factory knowing which classes to create instances of.
     */
    protected IndexPathParser(String input, int startPos, boolean isSubPathIndex, PathNodeFactory<T> factory) {
        this.input = input;
        this.pos = startPos;
        this.subPathIndex = isSubPathIndex;
        this.factory = factory;
    }

    /**
     * Returns the complete input string.
     *
     * @return The input string
     */
    protected String getInput() {
        return input;
    }

    /**
     * Skips any spaces and then returns the current character.
     *
     * @return The current character, where EOF is returned at end of path.
     */
    protected int peekSkippingSpaces() {
        // Only the space character is skipped. Because pos is left on the returned character,
        // every peek also consumes the spaces before it.
        for (; ; ) {
            int c = input != null && pos < input.length() ? input.charAt(pos) : EOF;
            if (c == ' ') {
                skip();
                continue;
            }
            return c;
        }
    }

    /**
     * Skips one character in the input.
     */
    protected void skip() {
        pos++;
    }

    /**
     * Returns true if the current character matches <code>expectedChar</code> and skips it.
     *
     * @param expectedChar The character to accept.
     * @return <code>true</code> if <code>expectedChar</code> was accepted.
     */
    protected boolean acceptChar(int expectedChar) {
        boolean result = peekSkippingSpaces() == expectedChar;
        if (result) {
            skip();
        }
        return result;
    }

    /**
     * Skips the current character and returns the new current character.
     *
     * @return The new current character.
     */
    protected int next() {
        skip();
        return peekSkippingSpaces();
    }

    /**
     * Always throws an exception providing information about the current position in the input as well as the character
     * seen.
     */
    protected void fail() {
        // Peeking first moves pos past spaces, so the reported position is that of the offending
        // character. fail never returns, and that is what ends the parser's loops on bad input.
        final int c = peekSkippingSpaces();
        String message;
        if (c == EOF) {
            message = "Unexpected end of input in \"" + input + '"';
        } else {
            message = "Unexpected character '" + ((char) c) + "' at position " + pos + " in \"" + input + '"';
        }
        throw new MinetraException(getErrorCode(), message);
    }

    /**
     * Returns the error code to report when something goes wrong.
     *
     * @return The error code
     */
    protected int getErrorCode() {
        return 100;
    }

    /**
     * Parses a full path. It must start with '/' and may end with one top-level union or one type
     * spec, after which only end of input may follow. Examples are "/a/b[c + d]" and "/a<NAME>".
     */
    T parse() {
        final T root = parseLocationPath(false);
        validateIndexable(root);
        switch (peekSkippingSpaces()) {
            case '[':
                /* Use a special predicate path for this. Union should always be last */
                T predicate = parseUnionPath(false, true);
                // Every step of the root path gets the union as its value, including each branch
                // of a "(..|..)" step.
                propagateFirstChildValue(root, predicate);
                break;
            case '<':
                parseTypeSpec(root);
                break;
            case EOF:
                break;
            default:
                fail();
                break;
        }
        if (peekSkippingSpaces() != EOF) {
            fail();
        }
        // Runs only after the whole tree is linked, because attribute placement depends on whether
        // a step ends up with children or values.
        validatePaths(root, true);
        return root;
    }

    /**
     * Sets the same firstChildValue on every node reachable through step links, so all leaves and
     * inner steps of an alternation share one value node.
     */
    private void propagateFirstChildValue(T spec, final T firstChildValue) {
        for (T iterSpec = spec; iterSpec != null; iterSpec = iterSpec.getNextSiblingStep()) {
            iterSpec.setFirstChild(firstChildValue);
            propagateFirstChildValue(iterSpec.getFirstChildStep(), firstChildValue);
        }
    }

    /**
     * Rejects a '.' step with nothing below it. "/." would index the document node itself, while
     * "/./a" passes.
     */
    private void validateIndexable(T root) {
        for (T step = root; step != null; step = step.getNextSiblingStep()) {
            if (step.isSelfAxis()) {
                T child = step.getFirstChildStep();
                if (child == null) {
                    throw new MinetraException(MinetraException.INVALID_PARAMETER, "Cannot index document node");
                }
                validateIndexable(child);
            }
        }
    }

    /**
     * Walks value links (next sibling and first child) and checks each value's step tree. Only the
     * top-level path counts as root.
     */
    private void validatePaths(T path, boolean rootPath) {
        for (T iterPath = path; iterPath != null; iterPath = iterPath.getNextSibling()) {
            validateAttributes(iterPath, rootPath);

            validatePaths(iterPath.getFirstChild(), false);
        }
    }

    private void validateAttributes(T spec, boolean rootPath) {
        for (T iterSpec = spec; iterSpec != null; iterSpec = iterSpec.getNextSiblingStep()) {
            if (iterSpec.isAttribute() || iterSpec.isMetadata()) {
                if (!rootPath && iterSpec.getFirstChildStep() == null && iterSpec.getFirstChild() == null) {
                    continue;
                }
                throw new MinetraException(MinetraException.INVALID_PARAMETER,
                                         "Attributes and metadata can only occur at end of value");
            }
            validateAttributes(iterSpec.getFirstChildStep(), rootPath);
        }
    }

    /**
     * Parses a union of paths.
     * <p/>
     * <code>UnionPaths ::= '[' PathStep ( '+' PathStep )* ']'</code>
     *
     * @param requireMultiple Require at least two paths if true
     * @param firstLevelDepth If false, full text components are not allowed in the paths
     * @return The first path of the union
     */
    private T parseUnionPath(boolean requireMultiple, boolean firstLevelDepth) {
        // The caller has peeked the '[', so it is consumed unchecked. A top-level union may hold a
        // single path, while a nested one needs at least two.
        skip(); // skip '['
        final T in = parsePathStep();
        T last = in;
        for (; ; ) {
            switch (peekSkippingSpaces()) {
                case '+':
                    skip();
                    T next = parsePathStep();
                    // Linking happens after each path is fully parsed, so the full-text check sees
                    // type specs on both sides.
                    setSiblingValue(last, next, firstLevelDepth);
                    last = next;
                    break;
                case ']':
                    if (requireMultiple && last == in) {
                        fail();
                    }
                    skip();
                    return in;
                default:
                    fail();
            }
        }
    }

    /**
     * Every node of spec's step tree gets the same next sibling value, so the union follows from
     * each leaf of an alternation.
     */
    private void setSiblingValue(T spec, final T nextSiblingValue, boolean firstLevelDepth) {
        for (T iterSpec = spec; iterSpec != null; iterSpec = iterSpec.getNextSiblingStep()) {
            // Full-text type specs are accepted only in the top-level union. Nested unions reject
            // them on either side of a '+'.
            if (! firstLevelDepth) {
                if (nextSiblingValue.hasFullText() || iterSpec.hasFullText()) {
                    throw new MinetraException(MinetraException.INDEX_DEFINITION_ERROR,
                                             "Full Text index components in sub-paths of a Path index cannot be created.");
                }
            }
            iterSpec.setNextSibling(nextSiblingValue);
            setSiblingValue(iterSpec.getFirstChildStep(), nextSiblingValue, firstLevelDepth);
        }
    }

    /**
     * Parses a single path.
     * <p/>
     * <code>PathStep ::= LocationPath ( '?' | '!' | '#' )? ( TypeSpec | UnionPath )?</code>
     *
     * @return The parsed path
     */
    private T parsePathStep() {
        final T path = parseLocationPath(true);
        // Cardinality
        switch (peekSkippingSpaces()) {
            case '?':
                skip();
                path.setCardinality(1);
                break;
            case '!':
                skip();
                path.setCardinality(3);
                break;
            case '#':
                skip();
                path.setCardinality(2);
                break;
            default:
                break;
        }
        // TypeSpec or predicate
        switch (peekSkippingSpaces()) {
            case '[':
                T predicate = parseUnionPath(true, false);
                propagateFirstChildValue(path, predicate);
                break;
            case '<':
                parseTypeSpec(path);
                break;
        }

        return path;
    }

    /**
     * The first step may be relative when implicitChild is true. Each further step must begin with
     * '/' or '//'.
     */
    private T parseLocationPath(boolean implicitChild) {
        final T step = parseStep(implicitChild);
        T last = step;
        while (peekSkippingSpaces() == '/') {
            T next = parseStep(false);
            // next hangs below every leaf of the path so far. For example, "(a|b)/c" gives a and b
            // the same child node c.
            appendToLeaves(last, next);
            last = next;
        }

        return step;
    }

    private void appendToLeaves(T last, T next) {
        T iterLast = last;
        do {
            T child = iterLast.getFirstChildStep();
            if (child == null) {
                iterLast.setFirstChildStep(next);
            } else {
                appendToLeaves(child, next);
            }
            iterLast = iterLast.getNextSiblingStep();
        } while (iterLast != null);
    }

    /**
     * Recognized forms: "." self; "./x" child; ".//x" descendant; "/x" and "//x" when not
     * implicit; "(p|q|...)" alternation; "%{key}" key step; '@' attribute; '*' with null uri and
     * local name; "{uri}name".
     */
    private T parseStep(boolean implicitChild) {
        boolean descendant = false;
        if (implicitChild) {
            if (acceptChar('.')) {
                if (!acceptChar('/')) {
                    return newSelfStep(false);
                }
                /* '//' means descendant, '/' child */
                descendant = acceptChar('/');
            }
        } else {
            if (!acceptChar('/')) {
                fail();
            }
            /* '//' means descendant, '/' child */
            descendant = acceptChar('/');
        }
        if (acceptChar('.')) {
            return newSelfStep(descendant);
        }
        // An alternation needs at least two branches, so "(a)" fails at the missing '|'. The
        // descendant flag goes only on each branch's first step.
        if (acceptChar('(')) {
            final T nodeSpecs = parseLocationPath(true);
            if (descendant) {
                nodeSpecs.setDescendant(true);
            }
            if (!acceptChar('|')) {
                fail();
            }
            T lastSpec = nodeSpecs;
            do {
                final T nextNodeSpec = parseLocationPath(true);
                if (descendant) {
                    nextNodeSpec.setDescendant(true);
                }
                lastSpec.setNextSiblingStep(nextNodeSpec);
                lastSpec = nextNodeSpec;
            } while (acceptChar('|'));
            if (!acceptChar(')')) {
                fail();
            }
            return nodeSpecs;
        }
        if (acceptChar('%')) {
            if (peekSkippingSpaces() != '{') {
                fail();
            }
            final String key = readBracedName();
            if (key.length() == 0) {
                fail();
            }
            // readBracedName stops on the closing '}', so it is consumed here.
            skip();
            return factory.create(false, false, false, true, null, null, null, null, 0, null, key, 0, null);
        }
        final boolean attribute = acceptChar('@');
        final String uri, localname;
        if (acceptChar('*')) {
            uri = null;
            localname = null;
        } else {
            int c = peekSkippingSpaces();
            if (c == '{') {
                uri = readBracedName();
                // next moves past the '}' that readBracedName leaves current.
                c = next();
            } else {
                uri = null;
            }
            // ':' counts as a name character, so a prefixed name like "p:a" is read whole as the
            // local name.
            if (!isNameStartChar(c)) {
                fail();
            }
            StringBuilder buf = new StringBuilder();
            do {
                buf.append((char) c);
                c = next();
            } while (isNameChar(c));
            localname = buf.toString();
        }
        return factory.create(descendant, false, attribute, false, null, null, null, null, 0, uri, localname, 0, null);
    }

    /**
     * Read a braced name (URI or QName).
     * <p/>
     * <code>BracedName ::= '{' Nc+ '}'</code>
     * <p/>
     * <code>Nc</code> is any character except <code>}</code>; <code>&amp;</code> starts an entity reference.
     *
     * @return The braced name. Cannot be <code>null</code>.
     */
    protected String readBracedName() {
        // Spaces are skipped by next, so they never appear in the result. A '}' can only enter the
        // name as "&rbrace;" or "&rcub;".
        final StringBuilder buf = new StringBuilder();
        for (; ;) {
            int c = next();
            switch (c) {
                case EOF:
                    fail();
                    break;
                case '&':
                    readEntityReference(buf);
                    break;
                case '}':
                    if (buf.length() == 0) {
                        fail();
                    }
                    return buf.toString();
                default:
                    buf.append((char) c);
                    break;
            }
        }
    }

    private T newSelfStep(boolean descendant) {
        return factory.create(descendant, true, false, false, null, null, null, null, 0, null, null, 0, null);
    }

    /**
     * Names resolve by reflection to public static int constants of MinetraIndexIf, so the accepted
     * names are exactly those constants. An unknown name fails with code 100.
     */
    private int resolveFieldConstant(String fieldname) {
        try {
            Class<MinetraIndexIf> clazz = MinetraIndexIf.class;
            Field field = clazz.getField(fieldname);
            return field.getInt(null);
        } catch (NoSuchFieldException e) {
            throw new MinetraException(MinetraException.INVALID_PARAMETER, e, "Unknown field " + fieldname);
        } catch (IllegalAccessException e) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, e);
        }
    }

    private void parseTypeSpec(T spec) {
        // next passes over the '<' that the caller peeked.
        int c = next();
        if (!isTypeChar(c)) {
            fail();
        }
        // The prefix turns "<NAME>" into a lookup of the constant TYPE_NAME.
        final StringBuilder buf = new StringBuilder("TYPE_");
        do {
            buf.append((char) c);
            c = next();
        } while (isTypeChar(c));

        if (!acceptChar('>')) {
            fail();
        }

        String[] parts;
        final String typestring = new String(buf);
        // For example, "<FULL_TEXT:x.Y:A,B>" splits into "TYPE_FULL_TEXT", "x.Y" and "A,B". split
        // drops trailing empty parts, so "<FULL_TEXT:x.Y:>" has two parts and no options.
        parts = typestring.split(":");
        if (! "TYPE_FULL_TEXT".equals(parts[ 0 ])) {
            // Only full-text types may carry ':' parts.
            if (parts.length != 1) {
                throw new MinetraException(MinetraException.INVALID_PARAMETER, "null", "Invalid type string " + typestring);
            }
            spec.setType(resolveFieldConstant(parts[ 0 ]));
        } else {
            if (parts.length < 1 || parts.length > 3) {
                throw new MinetraException(MinetraException.INVALID_PARAMETER, "null", "Invalid type string " + typestring);
            }
            // The full-text type value depends on whether this parser serves a sub-path of a path
            // index.
            if (subPathIndex) {
                spec.setType(4096);
            } else {
                spec.setType(0);
            }

            int fullTextOptions = 0;

            String analyzerClassName = null;
            if (parts.length >= 2) {
                // An empty analyzer part, as in "FULL_TEXT::A", leaves the analyzer null.
                if (parts[ 1 ].length() > 0) {
                    analyzerClassName = parts[ 1 ];
                }
            }

            if (parts.length == 3) {
                final String optionString = parts[ 2 ];

                parts = optionString.split(",");
                for (int i = 0; i < parts.length; i++) {
                    // Each option name is looked up as FTI_<name> and ORed in, so "A,B" gives
                    // FTI_A | FTI_B. An unknown option fails.
                    fullTextOptions |= resolveFieldConstant("FTI_" + parts[ i ]);
                }
            }

            // This bit is set on every full-text spec, with or without options.
            fullTextOptions |= 0x4000000;

            FTSpecBase ftSpec = new FTSpecBase(fullTextOptions, analyzerClassName);

            spec.setFullTextInfo(ftSpec);
        }
    }

    /**
     * Whether <code>c</code> may start a name.
     */
    protected static boolean isNameStartChar(int c) {
        // Every character from 0x80 up is accepted, and only ASCII is checked in detail.
        return c == ':' || c >= 'A' && c <= 'Z' || c == '_' || c >= 'a' && c <= 'z' || c >= 0x80;
    }

    protected static boolean isNameChar(int c) {
        return c == '-' || c == '.' || c >= '0' && c <= '9' || isNameStartChar(c);
    }

    /**
     * Reads an entity reference until ';' is seen. Append value to <code>buf</code>.
     *
     * @param buf The buffer to append the value to.
     */
    private void readEntityReference(StringBuilder buf) {
        int c = next();
        // Both branches end with pos on the ';', left current; readBracedName's next call steps
        // over it. "&#65;" appends code point 65, and "&#x41;" appends the same in hex.
        if (c == '#') {
            c = next();
            final int radix;
            if (c == 'x') {
                radix = 16;
                // Steps past the 'x' so reading starts at the first hex digit.
                next();
            } else {
                radix = 10;
            }
            final String number = readUntilSemicolon();
            final int value;
            try {
                value = Integer.parseInt(number, radix);
            } catch (NumberFormatException e) {
                throw new MinetraException(MinetraException.INVALID_PARAMETER, e, "Invalid character reference");
            }
            buf.appendCodePoint(value);
        } else {
            final String name = readUntilSemicolon();
            final char value;
            if ("amp".equals(name)) {
                value = '&';
            } else if ("apos".equals(name)) {
                value = '\'';
            } else if ("gt".equals(name)) {
                value = '>';
            } else if ("lbrace".equals(name) || "lcub".equals(name)) {
                value = '{';
            } else if ("lt".equals(name)) {
                value = '<';
            } else if ("quot".equals(name)) {
                value = '"';
            } else if ("rbrace".equals(name) || "rcub".equals(name)) {
                value = '}';
            } else {
                throw new MinetraException(MinetraException.INVALID_PARAMETER, "Unknown entity reference \"" + name + '"');
            }
            buf.append(value);
        }
    }

    /**
     * Reads everything up to the next ';'. Fails at end of input.
     *
     * @return The text read.
     */
    private String readUntilSemicolon() {
        // Reading starts at the current character and stops with pos on the ';', which is not
        // consumed.
        StringBuilder buf = new StringBuilder();
        int c = peekSkippingSpaces();
        do {
            if (c == EOF) {
                fail();
            }
            buf.append((char) c);
            c = next();
        } while (c != ';');
        return buf.toString();
    }

    private static boolean isTypeChar(int c) {
        return c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == ':' ||
            c == '.' || c == ',';
    }
}
