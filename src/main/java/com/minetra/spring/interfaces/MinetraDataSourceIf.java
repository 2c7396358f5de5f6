/*
 * Declares access to a driver and to sessions, a way to give a session back, and a destroy call.
 */
package com.minetra.spring.interfaces;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;

public interface MinetraDataSourceIf {

    public MinetraDriverIf getDriver();

    public MinetraSessionIf getSession();

    public void returnSession(MinetraSessionIf session);

    public void destroy();

}
