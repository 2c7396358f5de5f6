package com.minetra.query.interfaces;

import com.minetra.dom.interfaces.MinetraNodeIf;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * One item of an XQuery result. It holds a node, a function or an atomic value, and the as*
 * methods read the atomic value.
 */
public interface MinetraXQueryValueIf {

    /**
     * Type codes run without gaps from 301 to 351. Each one is named after an XML Schema or XQuery
     * built-in type.
     */
    final short BOOLEAN = 301;
    final short FLOAT = 302;
    final short DOUBLE = 303;
    final short DECIMAL = 304;
    final short INTEGER = 305;

    /**
     * Fixed-width integer types derived from integer.
     */
    final short LONG = 306;
    final short INT = 307;
    final short SHORT = 308;
    final short BYTE = 309;

    /**
     * Integer types that are unsigned or limited by sign.
     */
    final short NON_NEGATIVE_INTEGER = 310;
    final short UNSIGNED_LONG = 311;
    final short UNSIGNED_INT = 312;
    final short UNSIGNED_SHORT = 313;
    final short UNSIGNED_BYTE = 314;

    final short POSITIVE_INTEGER = 315;
    final short NON_POSITIVE_INTEGER = 316;
    final short NEGATIVE_INTEGER = 317;

    /**
     * String and the types derived from it. IDREFS, ENTITIES and NMTOKENS are list types.
     */
    final short STRING = 318;
    final short NORMALIZED_STRING = 319;
    final short TOKEN = 320;
    final short LANGUAGE = 321;
    final short NAME = 322;
    final short NCNAME = 323;
    final short ID = 324;
    final short IDREF = 325;
    final short IDREFS = 326;
    final short ENTITY = 327;
    final short ENTITIES = 328;
    final short NMTOKEN = 329;
    final short NMTOKENS = 330;

    final short ANY_URI = 331;
    final short QNAME = 332;
    final short NOTATION = 333;

    final short BASE64_BINARY = 334;
    final short HEX_BINARY = 335;

    /**
     * Date, time and duration types. YEAR_MONTH_DURATION and DAY_TIME_DURATION are the XQuery
     * subtypes of duration.
     */
    final short DURATION = 336;
    final short DATE_TIME = 337;
    final short TIME = 338;
    final short DATE = 339;
    final short G_YEAR_MONTH = 340;
    final short G_YEAR = 341;
    final short G_MONTH_DAY = 342;
    final short G_DAY = 343;
    final short G_MONTH = 344;
    final short YEAR_MONTH_DURATION = 345;
    final short DAY_TIME_DURATION = 346;

    /**
     * Type of atomic data that carries no schema type.
     */
    final short UNTYPED_ATOMIC = 347;

    /**
     * Abstract types at the top of the type hierarchy. UNTYPED is the last code, 351.
     */
    final short ANY_ATOMIC_TYPE = 348;
    final short ANY_SIMPLE_TYPE = 349;
    final short ANY_TYPE = 350;
    final short UNTYPED = 351;

    /**
     * Gets the node type of the node contained in this value.
     * @return the node type of the contained node
     */
    short getNodeType();

    /**
     * Checks whether this value contains a node.
     * @return true if the value contains a node, false otherwise
     */
    boolean isNode();

    /**
     * Returns the contained node or null.
     * @return the contained node or null
     */
    MinetraNodeIf asNode();

    /**
     * Checks whether the node is a function.
     * @return true if the value contains a function, false otherwise
     */
    boolean isFunction();

    /**
     * Returns the contained function if any.
     * @return the contained function if any, null otherwise
     */
    MinetraXQueryFunctionIf asFunction();

    /**
     * Returns the value as a boolean.
     * @return the value as a boolean
     */
    boolean asBoolean();

    /**
     * Returns the value as a float.
     * @return the value as a float
     */
    float asFloat();

    /**
     * Returns the value as a double.
     * @return the value as a double
     */
    double asDouble();

    /**
     * Returns the value as a BigDecimal.
     * @return the value as a BigDecimal
     */
    BigDecimal asDecimal();

    /**
     * Returns the value as a BigInteger.
     * @return the value as a BigInteger
     */
    BigInteger asInteger();

    /**
     * Returns the value as a long.
     * @return the value as a long
     */
    long asLong();

    /**
     * Returns the value as a int.
     * @return the value as a int
     */
    int asInt();

    /**
     * Returns the value as a String.
     * @return the value as an String
     */
    String asString();

    /**
     * Returns the value as a qualified name.
     * @return the value as a qualified name
     */
    QName asQName();

    /**
     * Returns the value as a Calendar.
     * @return the value as a Calendar
     */
    Calendar asCalendar();

    /**
     * The name of the schema type.
     * @return the name of the type
     */
    String getXQueryTypeName();

    /**
     * The score returned from the xQuery engine.
     * @return the score for the query
     */
    Double getScore();

    /**
     * This is the values matched by the index query. Contains multiple paths and values.
     * @return the paths and values matched by the query engine
     */
    List<Collection<String>> getIndexPathsValues();
}
