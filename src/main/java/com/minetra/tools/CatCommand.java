/*
 * Implements the "cat" command, writing each target resolved by PathCommand to the context's
 * output stream. Documents are written as XML followed by a line break, and blobs are copied byte
 * for byte. A library target stops the command with an error, and other node types are skipped.
 */
package com.minetra.tools;

import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.util.interfaces.IterableIterator;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;

import org.w3c.dom.Node;

class CatCommand extends PathCommand {

    CatCommand() {
        super("prints a file", false, false);
    }

    @Override
    String getCommandName() {
        return "cat";
    }

    @Override
    protected void processTargets(final CommandContext context, final IterableIterator<MinetraLibraryChildIf> targets) throws Exception {
        final PrintStream out = context.getOut();

        for (MinetraLibraryChildIf target : targets) {
            switch (target.getNodeType()) {
            case MinetraNodeIf.LIBRARY_NODE: // library
                // Throwing ends the loop, so targets listed after a library are not printed.
                throw new MinetraToolException(target.getFullPath() + " is a library");
            case Node.DOCUMENT_NODE: // document
                // Flushing rather than closing this per-document writer sends its buffered
                // characters out but leaves the shared stream open for later targets.
                OutputStreamWriter writer = new OutputStreamWriter(out);
                try {
                    target.toXml(writer, true);
                } finally {
                    writer.flush();
                }
                out.println();
                continue;
            case MinetraNodeIf.BLOB_NODE: // blob
                MinetraBlobNodeIf blob = (MinetraBlobNodeIf) target;
                InputStream reader = blob.getContents();
                // Copies 4096 bytes at a time until read returns -1, writing only the number of
                // bytes actually read.
                byte[] buffer = new byte[4096];
                int count;
                try {

                    while ((count = reader.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.flush();
                }
                continue;
            default:
                continue;
            }
        }
    }

}
