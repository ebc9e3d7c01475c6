/*
 * Pairs a layers folder with the index folder inside it and tracks the load status.
 * RepositoryLoader, in the same package, creates instances and sets the status; other packages can
 * only read the status and getDefaultRepository.
 */
package oracle.maps.suggest.repo;

import java.io.File;

/**
 * One layers folder, the base maps or one tenant's, and its introspection index at
 * layersFolder/_index_. RepositoryLoader builds the index and sets the status.
 */
public class TenantRepository
{
    public static enum RepositoryStatus
    {
        LOADING, READY, FAILED
    }

    /** The name of the index folder inside a layers folder. */
    private static final String INDEX_FOLDER = "_index_";

    private final String layersFolder;

    private final String indexFolder;

    /**
     * Volatile because the loading thread writes it and request threads read it.
     */
    private volatile RepositoryStatus status = RepositoryStatus.LOADING;

    TenantRepository( String layersFolder )
    {
        this.layersFolder = layersFolder;
        this.indexFolder = layersFolder + File.separator + INDEX_FOLDER;
    }

    String getLayersFolder()
    {
        return this.layersFolder;
    }

    String getIndexFolder()
    {
        return this.indexFolder;
    }

    void setRepositoryStatus( RepositoryStatus status )
    {
        this.status = status;
    }

    /**
     * @return LOADING while the index is built, then READY or FAILED.
     */
    public RepositoryStatus getRepositoryStatus()
    {
        return this.status;
    }

    /**
     * @return The index folder's path, which is also the introspection searcher's ID, once the
     *         index is built and registered; null while loading and after a failure.
     */
    public String getDefaultRepository()
    {
        // A tenant that is still loading or has failed gives null, so callers get no searcher ID
        // for it.
        return ( this.status == RepositoryStatus.READY ) ? this.indexFolder : null;
    }
}
