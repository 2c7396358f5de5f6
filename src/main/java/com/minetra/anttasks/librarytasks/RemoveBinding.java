package com.minetra.anttasks.librarytasks;

import com.minetra.dom.interfaces.MinetraLibraryIf;

/**
* allows you to remove a binding from a library.
* @ant.task category="common"
*/
public class RemoveBinding extends LibraryBindingTask {
   @Override
   public void bindingExecute(MinetraLibraryIf library, String nodename) {
       library.removeBinding(nodename);
       log(20260, new String[] {library.getFullPath(), nodename});
   }
}
