package com.minetra.messages;

import com.minetra.error.MinetraExceptionResourceBundle;

/** This class contains messages which might get returned on any request.
 *
 */
public class MinetraGeneralErrorResources
    extends MinetraExceptionResourceBundle {

    public Object[][] getContents() {
        return CO;
    }

    /**
     * Keys come from the MinetraGeneralError codes through asString. A code with no entry here makes
     * MinetraResources return null instead of text.
     */
    private static final Object[][] CO = {
        {asString(MinetraGeneralError.FILE_NOT_FOUND_1),
         "Could not find file or resolve URL {0}" },
        {asString(MinetraGeneralError.RENAME_FAILED_2),
         "Could not rename {0} to {1}" },
        { asString(MinetraGeneralError.FILE_EXISTS_1),
         "File {0} already exists" },
        {asString(MinetraGeneralError.NO_PATH_ATTRIBUTE),
         "No path attribute found" },
        {asString(MinetraGeneralError.COULD_NOT_CREATE),
         "Could not create {0}" },
        {asString(MinetraGeneralError.COULD_NOT_DELETE),
         "Could not delete {0}" }
    };
}

/*end of MinetraGeneralErrorResources.java */
