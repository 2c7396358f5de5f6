/*
 * Adds an element name index, either over all elements or over a comma-separated list of element
 * names. Both entry points go through addElementIndex, which is possible because
 * MinetraIndexAdderIf is accepted wherever MinetraIndexListIf is.
 */
package com.minetra.anttasks.librarychildtasks.indextasks;

import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

import java.util.StringTokenizer;

public class AntElementIndexTask extends AddIndexTask {

    private String elements;

    public String getElements() {
        return elements;
    }

    public void setElements(final String elements) {
        this.elements = elements;
    }

    @Override
    protected void addIndexMinetraExecute(final MinetraIndexListIf indexList) {
        addElementIndex(indexList);
    }

    private void addElementIndex(final MinetraIndexListIf indexList) {
        require(getName(), "name");
        if ( getElements() == null ) {
            final MinetraIndexIf index = indexList.addElementNameIndex(getName(), getOptions());
            logIndexAddition("element name index", index);
        } else {
            // Empty tokens are skipped and each name is trimmed, so "a, b,,c " yields
            // {"a","b","c"}; countTokens sizes the array before the loop fills it.
            final StringTokenizer tokenizer = new StringTokenizer(getElements(), ",");
            final int countTokens = tokenizer.countTokens();
            final String[] elementNames = new String[countTokens];
            int i = 0;
            while ( tokenizer.hasMoreTokens() ) {
                elementNames[i] = tokenizer.nextToken().trim();
                i++;
            }
            final MinetraIndexIf index = indexList.addElementNameIndex(getName(), elementNames, getOptions());
            logIndexAddition("selected element name index (" + getElements() + ")", index);
        }
    }

    @Override
    protected void addIndexToIndexAdder(final MinetraIndexAdderIf indexAdder) {
        addElementIndex(indexAdder);
    }
}
