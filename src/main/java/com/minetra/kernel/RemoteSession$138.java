/*
 * Checked call that asks the session for the configuration of the external index given by one
 * descriptor. It returns a MinetraExternalIndexConfigurationIf, which execute hands back as an
 * Object.
 */
package com.minetra.kernel;

import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;

class RemoteSession$138 extends RemoteSession.CheckedCall
{
    
    RemoteSession$138(final RemoteSession session, final ExternalIndexDescriptor descriptor)
    {
        // Binds the enclosing session required by the inner CheckedCall superclass.
        session.super();
        this.session = session;
        this.descriptor = descriptor;
    }
    
    MinetraExternalIndexConfigurationIf getExternalIndexConfig()
        throws IOException
    {
        return this.session.requestExternalIndexConfig(this.descriptor);
    }
    
    @Override
    Object execute()
        throws IOException
    {
        return this.getExternalIndexConfig();
    }

    final RemoteSession session;
    private final ExternalIndexDescriptor descriptor;
}
