/*
 * Holds one indexed element as its path of steps, its text and the tokens taken from that text,
 * and offers static factories that build these entries, path steps and text tokens behind the
 * analyzer's interfaces. Callers build steps with createPathStep and tokens with createTextToken,
 * then pass them to createElementEntry; the private constructors leave these factories as the only
 * way to create entries and tokens. Each object keeps the references it is given and returns them
 * from its getters without checks.
 */
package com.minetra.lucene.interfaces;

import com.minetra.index.interfaces.PathStep;
import com.minetra.index.interfaces.MinetraIndexWithPathsAnalyzer;
import com.minetra.xquery.pathexpr.PathStepImpl;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Implementation of com.minetra.index.interfaces.MinetraIndexWithPathsAnalyzer.ElementEntry.
 */
public final class ElementEntryImpl implements MinetraIndexWithPathsAnalyzer.ElementEntry, Serializable {

    private static final long serialVersionUID = -4285478772350434190L;

    private final List<PathStep> path;
    private final String text;
    private final Collection<MinetraIndexWithPathsAnalyzer.TextToken> tokens;

    private ElementEntryImpl(List<PathStep> path, String text, Collection<MinetraIndexWithPathsAnalyzer.TextToken> tokens) {
        this.path = path;
        this.text = text;
        this.tokens = tokens;
    }

    public static MinetraIndexWithPathsAnalyzer.ElementEntry createElementEntry(List<PathStep> path, String text,
            Collection<MinetraIndexWithPathsAnalyzer.TextToken> tokens) {
        return new ElementEntryImpl(path, text, tokens);
    }

    public static PathStep createPathStep(QName name, PathStep.PathNodeType pathNodeType) {
        return new PathStepImpl(name, pathNodeType);
    }

    public static PathStep createPathStep(QName name, PathStep.PathNodeType pathNodeType, int position) {
        return new PathStepImpl(name, pathNodeType, position);
    }

    public static MinetraIndexWithPathsAnalyzer.TextToken createTextToken(String token, int position) {
        return new TextTokenImpl(token, position);
    }

    public List<PathStep> getPath() {
        return this.path;
    }

    public String getText() {
        return this.text;
    }

    public Collection<MinetraIndexWithPathsAnalyzer.TextToken> getTokens() {
        return this.tokens;
    }

    @Override
    public String toString() {
        // With text "hi" and tokens [hi@0] the result reads {<path>, "hi", [hi@0]}; the text is
        // wrapped in quotes but not escaped.
        return "{" + this.path + ", \"" + this.text + "\", " + this.tokens + '}';
    }

    private static final class TextTokenImpl implements MinetraIndexWithPathsAnalyzer.TextToken {

        private static final long serialVersionUID = -8911426282363723331L;

        private final String token;
        private final int position;

        private TextTokenImpl(String token, int position) {
            this.token = token;
            this.position = position;
        }

        @Override
        public String getToken() {
            return this.token;
        }

        @Override
        public int getPosition() {
            return this.position;
        }

        @Override
        public int getActualPosition() {
            // No separate actual position is stored, so this reports the same value as
            // getPosition.
            return getPosition();
        }

        @Override
        public String toString() {
            // Token "abc" at position 2 prints as abc@2.
            return this.token + '@' + this.position;
        }

        @Override
        public int hashCode() {
            // Mixes position first, then token, with a null token counting as 0; position 2 and a
            // null token give 31*(31*1+2)+0 = 1023.
            final int prime = 31;
            int result = 1;
            result = prime * result + this.position;
            result = prime * result + ((this.token == null) ? 0 : this.token.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Any TextToken implementation can compare equal, since the checks below read the
            // other side through its getters.
            if (!(obj instanceof MinetraIndexWithPathsAnalyzer.TextToken)) {
                return false;
            }
            MinetraIndexWithPathsAnalyzer.TextToken other = (MinetraIndexWithPathsAnalyzer.TextToken)obj;
            if (this.position != other.getPosition()) {
                return false;
            }
            // Two null tokens at the same position count as equal; a null on only one side does
            // not.
            if (this.token == null) {
                if (other.getToken() != null) {
                    return false;
                }
            } else if (!this.token.equals(other.getToken())) {
                return false;
            }
            return true;
        }
    }
}
