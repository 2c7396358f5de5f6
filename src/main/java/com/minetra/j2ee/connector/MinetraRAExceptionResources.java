package com.minetra.j2ee.connector;

import java.util.ListResourceBundle;

public class MinetraRAExceptionResources extends ListResourceBundle {

	@Override
	public Object[][] getContents() {
		return messages;
	}

    /**
     * ResourceBundle looks entries up by String key, so the int ids are stored as their decimal
     * text.
     */
    private static String asString(int integer) {
        return String.valueOf(integer);
    }

	/**
	 * Every MinetraRAExceptionUtil id with a message needs an entry here. Key 0 is the fallback for
	 * ids that have none.
	 */
	static final Object[][] messages = {

	// Key zero. This must contain the fall-back message.

			{ asString(MinetraRAExceptionUtil.NO_MESSAGE_AVAILABLE),
					"{0}"
			},

	/* non-supported methods */

			{ asString(MinetraRAExceptionUtil.NON_SUPP_CREATEINTERACTION),
					"createInteraction not supported in Connection"
			},

			{ asString(MinetraRAExceptionUtil.NON_SUPP_GETRESULTSETINFO),
					"getResultSetInfo not supported in Connection"
			},

			{ asString(MinetraRAExceptionUtil.NON_SUPP_GETXARESOURCE),
					"getXAResource not supported"
			},

			{ asString(MinetraRAExceptionUtil.NON_SUPP_GETRECORDFACTORY),
					"getRecordFactory not supported"
			},

			{ asString(MinetraRAExceptionUtil.NON_SUPP_NULLCONNECTIONMANAGER),
					"ManagedConnectionFactory without ConnectionManager not supported"
			},

	/* warnings */

			{ asString(MinetraRAExceptionUtil.CONNECTION_CLOSED),
					"Connection closed"
			},

	};
}
