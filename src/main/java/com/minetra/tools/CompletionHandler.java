package com.minetra.tools;

import jline.console.completer.CandidateListCompletionHandler;

/**
 * Completion handler of the shell: completes the common prefix of the candidates and lists them
 * when there are several.
 */
class CompletionHandler extends CandidateListCompletionHandler {
}
