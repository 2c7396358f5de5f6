package com.minetra.query.interfaces;

import com.minetra.core.interfaces.MinetraSessionIf;

/**
 * Interface with additional information of parallel jobs
 */
public interface MinetraXQueryParallelJobIf {
    
    /**
     * Get {@link MinetraSessionIf} for this job
     * @return session 
     */
    public MinetraSessionIf getSession();
    
    /**
     * Get parent {@link MinetraSessionIf} for this job.
     * 
     * @return session
     */
    public MinetraSessionIf getParentSession();
    
}
