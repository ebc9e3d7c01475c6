/*
 * Sets up the repositories from the catalogs folder and loads them on one background thread. init
 * starts the world info service, creates the global repository and one per tenant folder, and
 * publishes them at once with status LOADING. It then hands the list to loadRepositories and waits
 * a bounded time. loadRepositories makes each one READY or FAILED in order, starting the
 * introspection service with the global one. destroy interrupts that thread, waits for it, and
 * shuts both services down.
 */
package oracle.maps.suggest.repo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.maps.suggest.MGConfig;
import oracle.maps.suggest.introspection.IntrospectionService;
import oracle.maps.suggest.world.WorldInfoService;

/**
 * Loads the repositories found in the catalogs folder: the global one over catalogs/basemaps and
 * one for each tenant folder in catalogs/tenants, keyed by the folder's name. It also starts the
 * world info service over catalogs/world.
 */
public class RepositoryLoader
{
    private static final Logger logger = Logger.getLogger( "oracle.mapviewer.suggest" );

    private static final String BASEMAPS_FOLDER = "basemaps";
    private static final String TENANTS_FOLDER = "tenants";
    private static final String WORLD_FOLDER = "world";

    /**
     * Written by init and destroy under the class lock and read without it by getGlobalRepository.
     */
    private static TenantRepository globalRepository;

    /**
     * A concurrent map, so getRepository can read it from other threads while init fills it.
     */
    private static final Map<String, TenantRepository> tenantRepositories = new ConcurrentHashMap<>();

    /** Builds the indexes in the background. */
    private static ExecutorService loader;

    /** Seconds to wait for the loading to end, at init and at destroy. */
    private static int initWaitTime;

    /**
     * Starts the world info service, then loads the repositories in the background and waits up to
     * the init wait time for the loading to end.
     * 
     * @param config The configuration, with the catalogs folder.
     * @param overrideInitWaitTime The seconds to wait, used instead of the configured ones when it
     *            is 0 or more.
     */
    public static synchronized void init( MGConfig config, int overrideInitWaitTime )
    {
        String catalogsFolder = config.getCatalogsFolder();
        // Without a catalogs folder nothing starts, not even the world info service, and loader
        // stays null, which destroy checks.
        if ( catalogsFolder == null )
        {
            logger.severe( "No catalogs folder: no repository is loaded." );
            return;
        }

        WorldInfoService.initService( catalogsFolder + File.separator + WORLD_FOLDER );

        TenantRepository global = new TenantRepository( catalogsFolder + File.separator + BASEMAPS_FOLDER );
        // The global repository goes first: a tenant's index is registered with the introspection
        // service that the global one starts.
        List<TenantRepository> repositories = new ArrayList<>();
        repositories.add( global );
        // listFiles returns null when catalogs/tenants is missing or unreadable, so there are no
        // tenants then. Only folders count; plain files there are ignored.
        File[] tenantFolders = new File( catalogsFolder, TENANTS_FOLDER ).listFiles( File::isDirectory );
        if ( tenantFolders != null )
        {
            for ( File tenantFolder : tenantFolders )
            {
                TenantRepository tenant = new TenantRepository( tenantFolder.getPath() );
                // From here on the tenant is found by getRepository, with status LOADING until its
                // index is loaded.
                tenantRepositories.put( tenantFolder.getName(), tenant );
                repositories.add( tenant );
            }
        }
        globalRepository = global;

        // Example: an override of -1 uses the configured value, 60 by default; an override of 0
        // makes init return without waiting.
        initWaitTime = ( overrideInitWaitTime >= 0 ) ? overrideInitWaitTime : config.getInitWaitTime();
        loader = Executors.newSingleThreadExecutor();
        loader.execute( () -> loadRepositories( repositories ) );
        // shutdown accepts no new tasks, so awaitTermination can end as soon as the single task
        // finishes; the task itself keeps running.
        loader.shutdown();
        // A timeout only logs: init returns with the repositories still loading, and callers see
        // that through their status.
        if ( !awaitLoading() )
        {
            logger.log( Level.WARNING, "Repositories still loading after {0} seconds.", initWaitTime );
        }
    }

    /**
     * Builds or opens each repository's index, in order, and sets its status.
     */
    private static void loadRepositories( List<TenantRepository> repositories )
    {
        for ( TenantRepository repository : repositories )
        {
            // Set by shutdownNow in destroy; repositories not reached yet keep status LOADING.
            if ( Thread.currentThread().isInterrupted() )
                return;

            boolean loaded;
            try
            {
                // Only the first entry goes through initService; every later one goes through
                // buildTenantIntrospectionFolder.
                if ( repository == repositories.get( 0 ) )
                    loaded = IntrospectionService.initService( repository.getLayersFolder(), repository.getIndexFolder() );
                else
                    loaded = IntrospectionService.buildTenantIntrospectionFolder( repository.getLayersFolder(),
                            repository.getIndexFolder() );
            }
            catch ( RuntimeException e )
            {
                // A runtime failure marks only this repository FAILED, and the loop moves on, so a
                // failed global repository does not stop the tenants from being tried.
                logger.log( Level.SEVERE, "Error loading repository " + repository.getLayersFolder(), e );
                loaded = false;
            }
            repository.setRepositoryStatus(
                    loaded ? TenantRepository.RepositoryStatus.READY : TenantRepository.RepositoryStatus.FAILED );
            logger.log( Level.INFO, "Repository {0}: {1}",
                    new Object[] { repository.getLayersFolder(), repository.getRepositoryStatus() } );
        }
    }

    /**
     * @return True if the loading ended within the init wait time.
     */
    private static boolean awaitLoading()
    {
        try
        {
            return loader.awaitTermination( initWaitTime, TimeUnit.SECONDS );
        }
        catch ( InterruptedException e )
        {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * @return The repository over the base maps; null before init and when the catalogs are
     *         missing.
     */
    public static TenantRepository getGlobalRepository()
    {
        return globalRepository;
    }

    /**
     * @param tenantId The name of the tenant's folder in catalogs/tenants.
     * @return The tenant's repository, or null for an unknown ID.
     */
    public static TenantRepository getRepository( String tenantId )
    {
        return tenantRepositories.get( tenantId );
    }

    /**
     * Stops the loading, destroys the introspection and world info services and forgets the
     * repositories.
     */
    public static synchronized void destroy()
    {
        if ( loader != null )
        {
            // shutdownNow interrupts the loading thread, which stops before its next repository;
            // awaitLoading then waits up to initWaitTime for it.
            loader.shutdownNow();
            awaitLoading();
            loader = null;
        }
        // Runs even when init returned early or was never called.
        IntrospectionService.destroy();
        WorldInfoService.destroy();
        globalRepository = null;
        tenantRepositories.clear();
    }

    /**
     * Compares dotted version numbers part by part as numbers, so 1.9 is lower than 1.10. Both
     * streams are closed.
     * 
     * @param classpathVersion The version of the base maps on the classpath.
     * @param cachedVersion The version of the base maps copied before.
     * @return True when the cached version is lower, or when either cannot be read.
     */
    public static boolean areBaseMapsOld( InputStream classpathVersion, InputStream cachedVersion )
    {
        // Try-with-resources closes both streams on every path and accepts a null stream. Reading
        // a null stream then throws a NullPointerException, which the catch below handles as a
        // RuntimeException.
        try ( InputStream current = classpathVersion; InputStream cached = cachedVersion )
        {
            String[] currentParts = readVersion( current );
            String[] cachedParts = readVersion( cached );

            // Example: cached "1.9" against current "1.10" split into [1,9] and [1,10]. Part 0
            // ties at 1, then 9 against 10 gives a negative comparison, so the cached maps are
            // old. "2" against "2.0" ties at every part and gives false.
            for ( int i = 0; i < Math.max( currentParts.length, cachedParts.length ); i++ )
            {
                // A part that is not a number, including the empty text of a blank file, throws a
                // NumberFormatException, so the cached maps then count as old.
                int comparison = Integer.compare( versionPart( cachedParts, i ), versionPart( currentParts, i ) );
                if ( comparison != 0 )
                    return comparison < 0;
            }
            return false;
        }
        catch ( IOException | RuntimeException e )
        {
            logger.warning( "Could not compare the base maps versions; the cached ones count as old." );
            logger.log( Level.FINE, "Could not compare the base maps versions.", e );
            return true;
        }
    }

    private static String[] readVersion( InputStream stream ) throws IOException
    {
        // trim drops a trailing newline before the split on literal dots.
        return new String( stream.readAllBytes(), StandardCharsets.UTF_8 ).trim().split( "\\." );
    }

    /**
     * @return The part as a number; a missing part counts as 0.
     */
    private static int versionPart( String[] parts, int index )
    {
        return ( index < parts.length ) ? Integer.parseInt( parts[index] ) : 0;
    }
}
