/*
 * Registers the put command, which parses XML text given on the command line into a new document.
 * The path argument is split into a library part and a document name, and the library part is
 * created when missing. The document is parsed with a parser from the target library, named, then
 * appended there.
 */
package com.minetra.tools;

import com.minetra.anttasks.util.LibraryChildUtils;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLSParserIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

import java.io.StringReader;

import org.w3c.dom.ls.LSInput;

class PutCommand extends SessionTool {

    PutCommand() {
        super("create a document in the database", true, null);
    }

    @Override
    String getCommandName() {
        return "put";
    }

    @Override
    protected void addCommonOptions() {
        super.addCommonOptions();
        addRequiredArgument(ArgumentDeclaration.PATH_ARGUMENT, "file name/path of the new document");
        addRequiredArgument(ArgumentDeclaration.CONTENT_ARGUMENT, "XML content of the new document");
    }

    @Override
    protected void execute(CommandContext context, MinetraSessionIf session) throws Exception {
        MinetraLibraryIf library = context.getLibrary(session);
        String fullPath = context.getRequiredArgument(ArgumentDeclaration.PATH_ARGUMENT);
        // A trailing slash leaves an empty document name, so it is rejected before any library is
        // created.
        if (fullPath.endsWith("/")) {
            throw new MinetraToolException("No file name in " + fullPath);
        }
        // For example, "docs/x/a.xml" creates or reuses the libraries "docs/x" below the context
        // library and names the document "a.xml".
        int slashIdx = fullPath.lastIndexOf('/');
        String name;
        if (slashIdx != -1) {
            String pathPart = fullPath.substring(0, slashIdx);
            name = fullPath.substring(slashIdx + 1);
            // The library variable now points at the deepest library of the path, which receives
            // the new document.
            library = LibraryChildUtils.createLibraries(pathPart, library);
        } else {
            name = fullPath;
        }
        String xml = context.getRequiredArgument(ArgumentDeclaration.CONTENT_ARGUMENT);
        if (xml == null) {
            throw new NullPointerException("missing XML");
        }
        // Parser and input both come from the destination library, and the XML string is supplied
        // as a character stream.
        MinetraLSParserIf parser = library.createLSParser();
        LSInput input = library.createLSInput();
        input.setCharacterStream(new StringReader(xml));
        MinetraDocumentIf doc = parser.parse(input);
        // The name is set before the document is appended to the library.
        doc.setName(name);
        library.appendChild(doc);
    }
}
