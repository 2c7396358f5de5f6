/*
 * Runs one XQuery against each library or document that LibraryChildTask passes to
 * libraryChildExecute, after binding the nested param values as variables. Ant configures the task
 * first: outputFile and outputProperty exclude each other, at most one nested query is allowed,
 * and params accumulate in order. On each call the query is built from the query body or file. The
 * result then goes to the output property if set, else to the output file, else line by line to
 * the info log. ResultReader turns the result values into a character stream for the log branch.
 */
package com.minetra.anttasks.librarychildtasks;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.query.interfaces.MinetraXQueryResultIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.util.FileUtils;

/**
 * Executes an XQuery against libraries or documents and writes the result to a
 * property, a file or the log.
 */
public class XQueryTask extends LibraryChildTask {

    /**
     * Target of the file output branch; null unless the outputfile attribute was set.
     */
    private File outputFile;
    private Query query;

    /**
     * Property name that receives the concatenated result; setting it and outputFile fails on
     * whichever setter runs second.
     */
    private String outputProperty;

    /**
     * Nested param elements in declaration order, applied to every query built, which means once
     * per library child.
     */
    private final Vector<Param> parameters = new Vector<Param>();

    public XQueryTask() {
        super();
    }

    public String getOutputProperty() {
        return outputProperty;
    }

    public void setOutputProperty(final String outputProperty) {
        if ( this.outputFile != null ) {
            throw new BuildException("Can only have either outputfile or outputproperty");
        }
        this.outputProperty = outputProperty;
    }

    public void setOutputFile(final File outputFile) {
        if ( this.outputProperty != null ) {
            throw new BuildException("Can only have either outputfile or outputproperty");
        }
        this.outputFile = outputFile;
    }

    public File getOutputFile() {
        return this.outputFile;
    }

    /**
     * Task can specify one and only one query
     * @param qry the query to add.
     */
    public void addQuery(final Query qry) {
        // A second nested query element fails the build instead of replacing the first.
        if ( this.query != null ) {
            throw new BuildException("can only have one nested query element");
        } else {
            this.query = qry;
        }
    }

    public void addParam(final Param param) {
        parameters.add(param);
    }

    @Override
    public void libraryChildExecute(final MinetraLibraryChildIf libraryChild) {
        require(query, "query");

        final MinetraXQueryQueryIf xq;
        // Non-blank body text wins over the file when both are present. Only body text gets Ant property
        // expansion. File contents are used as read, decoded as UTF-8.
        if ( query.text != null && (query.file == null || query.text.trim().length() > 0) ) {
            // A whitespace-only body still wins when no file is set, so text "  " with no file
            // builds a blank query rather than reaching the missing-query error below.
            xq = libraryChild.createXQuery(getProject().replaceProperties(query.text));
        } else if ( query.file != null ) {
            try {
                InputStreamReader in = new InputStreamReader(new FileInputStream(query.file),"UTF-8");
                // safeReadFully returns the whole file as one string; the file is read again for
                // each library child.
                xq = libraryChild.createXQuery(FileUtils.safeReadFully(in));
            } catch ( final IOException e ) {
                throw new BuildException(getResource(20301, "failed to read query file " + query.file), e);
            }
        } else {
            // Reached only when the body is null and no file was set.
            throw new BuildException(getResource(20000, "query"));
        }

        // set parameters
        for ( final Param param : parameters ) {
            // Only the value gets property expansion; namespace and name are passed as written, so
            // a value of "${dir}" becomes that property's current text.
            final String propertyValue = getProject().replaceProperties(param.value);
            xq.setVariable(param.namespace, param.name, propertyValue);
        }

        if ( outputProperty != null ) {
            // Values are joined with no separator, so results "a" and "b" give the property "ab".
            final MinetraXQueryResultIf res = xq.execute();
            final StringBuilder result = new StringBuilder();
            for ( final MinetraXQueryValueIf value : res ) {
                result.append(value.toString());
            }
            getProject().setProperty(outputProperty, result.toString());
        } else if ( outputFile != null ) {
          final MinetraXQueryResultIf res = xq.execute();
          BufferedWriter out = null;
          try {
            // Opening the stream truncates the file, so each library child processed overwrites
            // the output of the one before.
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile),"UTF-8"));
            for ( final MinetraXQueryValueIf value : res ) {
              out.append(value.toString());
            }
            out.flush();
          } catch (IOException e) {
            throw new BuildException(e);
          } finally {
            // The close in finally also runs after a write failure; if close fails as well, its
            // BuildException replaces the one from the write.
            if ( out != null ) {
              try {
                out.close();
              } catch (IOException e) {
                throw new BuildException(e);
              }
            }
          }
        } else {
            final MinetraXQueryResultIf res = xq.execute();
            // Lines are split on the joined text, not per value: values "a" and "b\nc" log "ab"
            // and then "c".
            final BufferedReader in = new BufferedReader(new ResultReader(res));
            String line;
            try {
                while ( (line = in.readLine()) != null ) {
                    log(line, Project.MSG_INFO);
                }
                in.close();
            } catch ( final IOException e ) {
                throw new BuildException(getResource(20301, "failed to read XQuery result"), e);
            }
        }
    }

    /**
     * Reader that streams each result value's toString text in turn; after close, or once the
     * values run out, every read returns -1.
     */
    static class ResultReader extends Reader {

        private MinetraXQueryResultIf result;

        /**
         * Text of the value being drained, with offset as the next index to copy; it is set to
         * null once fully copied so the next read pulls a new value.
         */
        private String currentText;
        int offset;

        ResultReader(final MinetraXQueryResultIf result) {
            this.result = result;
        }

        @Override
        public void close() throws IOException {
            result = null;
        }

        @Override
        public int read(final char[] cbuf, final int off, int len) throws IOException {
            if ( result == null ) {
                return -1;
            }
            while ( true ) {
                if ( currentText != null ) {
                    final int remaining = currentText.length() - offset;
                    final int toread = (remaining > len) ? len : remaining;
                    // The second argument also moves offset to the end of the copy: with "hello",
                    // offset 0 and len 3 it copies "hel" and leaves offset 3, and the next call
                    // copies "lo" and clears currentText.
                    currentText.getChars(offset, offset += toread, cbuf, off);

                    if ( offset == currentText.length() ) {
                        currentText = null;
                    }

                    /* return the actual number of characters read */
                    return toread;
                }
                // The loop repeats only after loading a new value; at the end of the results the
                // reader marks itself done so later calls return -1 at once.
                if ( !result.hasNext() ) {
                    result = null;
                    return -1;
                }

                currentText = result.next().toString();
                offset = 0;
            }
        }
    }

    /**
     * Nested param element: namespace and name identify the XQuery variable, and value is its
     * text, expanded against project properties when the query runs.
     */
    public static class Param {

        private String namespace;
        private String name;
        private String value;

        public Param() {
            super();
        }

        public String getNamespace() {
            return namespace;
        }

        public void setNamespace(final String uri) {
            this.namespace = uri;
        }

        public String getName() {
            return name;
        }

        public void setName(final String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(final String value) {
            this.value = value;
        }

    }

    /**
     * Nested query element holding a file or body text; each setter rejects its source once the
     * other source is present and the body is non-blank.
     */
    public static class Query {

        private File file;
        private String text;

        public Query() {
            super();
        }

        public void setFile(final File xQuery) {
            if ( this.text != null && text.trim().length() > 0 ) {
                throw new BuildException("Cannot have both file attribute and XQuery in body.");
            }
            this.file = xQuery;
        }

        public File getFile() {
            return this.file;
        }

        /**
         * Repeated calls are appended; whitespace-only text is accepted even when a file is set,
         * so layout whitespace around the element does not fail the build.
         */
        public void addText(final String query) {
            if ( this.file != null && query.trim().length() > 0 ) {
                throw new BuildException("Cannot have both file attribute and XQuery in body.");
            }
            if ( this.text == null ) {
                text = query;
            } else {
                text += query;
            }
        }
    }

}
