/*
 * Holds one subpath's index settings, a value type, a score boost and a set of options. It can be
 * built empty, from a configuration document entry, from another subpath or from an XML element.
 * Boost and type stay settable after construction. Equality and hashing compare those two plus the
 * options, against any subpath implementation.
 */
package com.minetra.core.index.external;

import com.minetra.core.index.ValueIndex;
import com.minetra.core.index.external.schema.SubPathConfigType;
import com.minetra.dom.DomElement;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.query.interfaces.MinetraXQueryResultIf;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public class MinetraSubPath implements MinetraSubPathIf {

    private static final long serialVersionUID = -7407302218635529555L;

    /**
     * Stays 1.0 for the no-argument constructor, while type is left at 0.
     */
    private float boost = 1.0f;
    private final Set<SubPathOptions> options;
    private int type;

    public MinetraSubPath() {
        // This set and the one from the XML constructor stay modifiable EnumSets; the other two
        // constructors wrap theirs read-only.
        this.options = EnumSet.noneOf(SubPathOptions.class);
    }

    public MinetraSubPath(SubPathConfigType spt) { // from configuration document
        this.boost = spt.getBoostValue();
        this.type = spt.getType();
        final Set<SubPathOptions> optionsPre = EnumSet.noneOf(SubPathOptions.class);
        for (String opt : spt.getSubPathOption()) {
            // An option name with no matching SubPathOptions constant makes valueOf throw
            // IllegalArgumentException.
            optionsPre.add(SubPathOptions.valueOf(opt));
        }
        this.options = Collections.unmodifiableSet(optionsPre);
    }

    public MinetraSubPath(MinetraSubPathIf sp) { // copy of another subpath
        this.boost = sp.getScoreBoost();
        this.type = sp.getType();
        final Set<SubPathOptions> optionsPre = EnumSet.noneOf(SubPathOptions.class);
        optionsPre.addAll(sp.getOptions());
        this.options = Collections.unmodifiableSet(optionsPre);
    }

    public MinetraSubPath(DomElement elem) { // read from an XML configuration element
        this.boost = elem.executeXQuery(SubPathXmlConfiguration.SubPathElements.BoostValue.toString()).next().asFloat();
        this.type = elem.executeXQuery(SubPathXmlConfiguration.SubPathElements.Type.toString()).next().asInt();
        this.options = EnumSet.noneOf(SubPathOptions.class);
        final EnumSet<SubPathOptions> options2 = EnumSet.allOf(SubPathOptions.class);
        // Every SubPathOptions constant is tried, each with its own query under the options
        // element, and is kept when that query finds a node.
        for (SubPathOptions opt : options2) {
            if (hasOption(elem, opt)) {
                options.add(opt);
            }
        }
    }

    private static boolean hasOption(DomElement elem, SubPathOptions opt) {
        final MinetraXQueryResultIf res = elem.executeXQuery(SubPathXmlConfiguration.SubPathElements.Options + "/" + opt.toString());
        // A null query result counts as the option being absent.
        return (res == null) ? false : res.hasNext();
    }

    @Override
    public float getScoreBoost() {
        return boost;
    }

    @Override
    public Set<SubPathOptions> getOptions() {
        return options;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public void setScoreBoost(float boostFactor) {
        this.boost = boostFactor;
    }

    @Override
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int hash = 17;
        hash = prime * hash + type;
        // floatToIntBits matches the Float.compare used in equals, so 0.0f and -0.0f hash
        // differently and all NaN boosts hash alike.
        hash = prime * hash + Float.floatToIntBits(boost);
        // Set.hashCode is the sum of the element hashes for any Set, so an equal options set from
        // another implementation hashes the same.
        hash = prime * hash + options.hashCode();
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        // Any MinetraSubPathIf with equal type, boost and options is equal, whatever its class.
        if (!(o instanceof MinetraSubPathIf)) {
            return false;
        }

        final MinetraSubPathIf sb = (MinetraSubPathIf) o;
        if (sb.getType() != type) {
            return false;
        }

        // Float.compare is used instead of != so that NaN equals NaN and 0.0f differs from -0.0f,
        // in step with hashCode.
        if (Float.compare(sb.getScoreBoost(), boost) != 0) {
            return false;
        }

        return options.equals(sb.getOptions());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        sb.append("type=" + ValueIndex.typeName(getType()));
        if (options != null && !options.isEmpty()) {
            sb.append(", options=" + options);
        }
        sb.append(", boost=");
        sb.append(boost);
        sb.append("]");
        return sb.toString();
    }
}
