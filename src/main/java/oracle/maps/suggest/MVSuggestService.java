/*
 * Sets up one process-wide suggest service and answers match requests with it. The private
 * constructor copies the bundled catalog resources out of the class's own jar into a working
 * folder. It then loads configuration from that folder, starts the repository loader, and logs
 * whether a global repository became available. init must run before getInstance returns anything;
 * destroy stops the repository loader and clears the instance so init can run again.
 * processRequest turns a match request's optional settings into matcher properties, picks a tenant
 * or global repository, and returns a response carrying the request's report only when that
 * repository has a default index.
 */
package oracle.maps.suggest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.maps.suggest.bi.BIReport;
import oracle.maps.suggest.matcher.Matcher;
import oracle.maps.suggest.matcher.MatcherFactory;
import oracle.maps.suggest.repo.RepositoryLoader;
import oracle.maps.suggest.repo.TenantRepository;

public class MVSuggestService {

	private static final Logger log = Logger.getLogger("oracle.mapviewer.suggest");
	

	public static final String MVSUGGEST_CONFIG_FILE = "mvsuggest_config.json";
	private static final String MVSUGGEST_CATALOGS_FOLDER = "catalogs";
	
	private MGConfig mgConfig = null;
	
	private static MVSuggestService service;
	
	private MVSuggestService( String workingFolder, int overrideInitWaitTime)
	{		
		long t1 = System.currentTimeMillis();
		// copyCatalogs returns null when copying fails, and that null is what MGConfig receives
		// here.
		String catalogsFolderStr = copyCatalogs( workingFolder );
		this.mgConfig = new MGConfig( catalogsFolderStr );
		this.mgConfig.loadConfigFile(null);

		// The repository loader is started only after the config file is loaded, since it is
		// handed the loaded MGConfig.
		RepositoryLoader.init( this.mgConfig, overrideInitWaitTime );


		long t2 = System.currentTimeMillis();
		// Success is judged only by whether a global repository exists; the constructor does not
		// throw on failure, so init still returns true in that case.
		if (RepositoryLoader.getGlobalRepository()!=null)
		{
			log.info("MVSuggest service initialized.");
			log.log(Level.FINE, "Time spent initializing MVSuggest service: {0} ms.", t2-t1);
		}
		else
		{
			log.severe("MVSuggest service cannot be initialized.");
		}
	}
	
	/**
	 * Passes -1 as the wait-time override.
	 */
	public static boolean init( String workingFolder )
	{
		return init( workingFolder, -1 );
	}
	
	/**
	 * Synchronized, so concurrent first calls cannot both pass the null check. Returns false if
	 * already initialized or if construction threw; in that case service is left null so a later
	 * init can retry.
	 */
	public static synchronized boolean init( String workingFolder, int overrideInitWaitTime )
	{
		if (service!=null)
		{
			log.warning("MVSuggestService is already initialized!");
			return false;
		}
		
		try
		{
			service = new MVSuggestService( workingFolder, overrideInitWaitTime );
			return true;
		}
		catch (Exception e)
		{
			log.log(Level.SEVERE, "MVSuggestService failed to initialize!", e);
			service=null;
			return false;
		}
	}
	
	/**
	 * Returns the instance that init holds: null before init and after destroy.
	 */
	public static MVSuggestService getInstance()
	{
		return service;
	}
	
	/**
	 * Does nothing when the service was never initialized; the repository loader is shut down
	 * before the reference is dropped.
	 */
	public static void destroy()
	{
		if (service!=null)
		{
			RepositoryLoader.destroy();
			service = null;
		}
	}
	
	/**
	 * Creates the working folder and its catalogs subfolder, then copies the jar's /resources tree
	 * into it when the folder is new or the cached basemaps version is outdated. The jar file
	 * system is closed by the try-with-resources block. For a working folder "/tmp/mv" the result
	 * is the canonical form of "/tmp/mv/catalogs", or null on any error.
	 */
	private static String copyCatalogs( String workingFolderStr )
	{
		File workingFolder = new File( workingFolderStr );
		workingFolder.mkdirs();
		File catalogsFolder = new File( workingFolder, MVSUGGEST_CATALOGS_FOLDER );
		String outputCatalogsFolderStr = null;
		boolean justCreated;
		
		try
		{
			// mkdir returns false when the folder already exists, so the version check alone then
			// decides whether to copy.
			justCreated = catalogsFolder.mkdir();
			outputCatalogsFolderStr = catalogsFolder.getCanonicalPath();
			// Get the jar file
            try (FileSystem fileSystem = getJarFileSystem())
            {
            	if (justCreated || areBaseMapsOld(outputCatalogsFolderStr))
            	{
                    log.info("Copying base catalogs to temp folder...");
                    copyFromJar(fileSystem, "/resources", Paths.get( outputCatalogsFolderStr ) );
            	}
            	else
            	{
            		log.info("Base catalogs in temp folder are current. No copy performed.");
            	}
            }
		}
		catch (Exception e)
		{
			// Only the message is logged at WARNING; the stack trace appears only at FINE.
			log.log(Level.WARNING, "Error copying base catalogs.");
			log.log(Level.FINE, "Error copying base catalogs.", e);
			outputCatalogsFolderStr = null;
		}
		
		return outputCatalogsFolderStr;
	}
	
	//check if basemaps version in classpath, with previously cached
	private static boolean areBaseMapsOld( String catalogsFolderStr ) throws URISyntaxException, FileNotFoundException
	{
		//get cached basemap version
		File versionFile = new File( catalogsFolderStr + File.separator + "basemaps" + File.separator + "version.txt" );
		// A missing cached version.txt means no earlier copy finished, so the catalogs count as
		// old and a copy is forced.
		if (!versionFile.exists())
			return true;
		//get classpath basemap version
		InputStream baseMapsVersionStream = MVSuggestService.class.getResourceAsStream(
				"/resources/basemaps/version.txt" );
		InputStream versionFileStream = new FileInputStream( versionFile );
		// Both the bundled and the cached version streams go to RepositoryLoader for the
		// comparison.
		return RepositoryLoader.areBaseMapsOld( baseMapsVersionStream, versionFileStream );
	}
	
	private static FileSystem getJarFileSystem() throws URISyntaxException, IOException
	{
		// getResource("") gives the location of this class's package; that URI is opened as a zip
		// file system.
		URI resource = MVSuggestService.class.getResource("").toURI();
		resource = fixZipResources( resource );
	    return FileSystems.newFileSystem(
	         resource,
	         Collections.<String, Object>emptyMap()
	    );
	}
	
	/**
	 * Only URIs whose text starts with "zip" change: the first "zip" becomes "jar:file", so
	 * "zip:/a/b.jar!/x/" becomes "jar:file:/a/b.jar!/x/".
	 */
	private static URI fixZipResources( URI resource ) throws URISyntaxException
	{
		String resourceStr = resource.toString();
		if (resourceStr.startsWith("zip"))
		{
			resourceStr = resourceStr.replaceFirst("zip", "jar:file");
			return new URI ( resourceStr );
		}
		return resource;
	}
	
	/**
	 * Walks the tree under source and mirrors it under target, overwriting existing files; for
	 * example "/resources/basemaps/version.txt" lands at target/basemaps/version.txt.
	 */
	private static void copyFromJar(final FileSystem fileSystem, final String source, final Path target) throws URISyntaxException, IOException 
	{
	    log.log(Level.INFO, "Copying from: {0}, to: {1}", new Object[]{source, target});
	    final Path jarPath = fileSystem.getPath(source);
	    Files.walkFileTree(jarPath, new SimpleFileVisitor<Path>() {

	        private Path currentTarget;

	        @Override
	        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
	            // The relative path is converted to a string before resolving, because zip file
	            // system paths cannot be resolved directly against default file system paths.
	            currentTarget = target.resolve(jarPath.relativize(dir).toString());
	            Files.createDirectories(currentTarget);
	            return FileVisitResult.CONTINUE;
	        }

	        @Override
	        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
	            Files.copy(file, target.resolve(jarPath.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
	            return FileVisitResult.CONTINUE;
	        }
	    });
	}
	
	/**
	 * Processes a match request against the tenant or global repository.
	 * 
	 * @param mgr the request
	 * @return the response, or null if the request is not a match request or no repository is ready
	 */
	public MGResponse processRequest( MGRequest mgr )
	{
		// Any other action returns null before any work is done.
		if (mgr.getAction() != Action.MATCH)
			return null;
		
		long t1 = System.currentTimeMillis();
		
		BIReport report = mgr.getFormattedData();
						
		//create matching config for this particular format and request
		Properties matchProps = new Properties();
		// Each property key is set only when the request supplies a value; absent values leave the
		// key unset in matchProps.
		if (mgr.getMatchLayer()!=null)
		{
			//add this to override global property
			matchProps.setProperty("oracle.maps.suggest.matcher.PROP_MATCH_LAYER", mgr.getMatchLayer());
		}
		if (mgr.getSkipLayer()!=null)
		{
			//add this to override global property
			matchProps.setProperty("oracle.maps.suggest.matcher.PROP_SKIP_LAYER", mgr.getSkipLayer());
		}
		if (mgr.getMatchCountry()!=null)
		{
			matchProps.setProperty("oracle.maps.suggest.matcher.PROP_MATCH_COUNTRY", mgr.getMatchCountry());
		}
		if (mgr.getGeoNameColumns()!=null)
		{
			matchProps.setProperty("oracle.maps.suggest.matcher.PROP_GEONAME_COLUMNS", mgr.getGeoNameColumns());
		}
		if (mgr.getGeoNameIdColumn()!=null)
		{
			matchProps.setProperty("oracle.maps.suggest.matcher.PROP_GEONAMEID_COLUMN", mgr.getGeoNameIdColumn());
		}
		if (mgr.getCountryColumn()!=null)
		{
			matchProps.setProperty("oracle.maps.suggest.matcher.PROP_COUNTRY_COLUMN", mgr.getCountryColumn());
		}
		if (mgr.getLonLatColumns()!=null)
		{
			matchProps.setProperty("oracle.maps.suggest.matcher.PROP_LONLAT_COLUMNS", mgr.getLonLatColumns());
		}
		Matcher matcher = MatcherFactory.getMatcher(report, matchProps);
		matcher.setMatchingProperties(matchProps);
		
		//get  the repository
		TenantRepository tenantRepo;
		// A tenant id selects that tenant's repository; without one, the global repository is
		// used.
		if (mgr.getTenantId()!=null)
			tenantRepo = RepositoryLoader.getRepository(mgr.getTenantId());
		else
			tenantRepo = RepositoryLoader.getGlobalRepository();
		if (tenantRepo==null)
		{
			log.severe("Could not find a suitable repository for input request!");
			return null;
		}
		// The repository exists but its default index is not built yet, so its status is logged
		// instead.
		if (tenantRepo.getDefaultRepository()==null)
		{
			//must have index request
			log.log(Level.SEVERE, "Index not ready for input request. Status: {0}", tenantRepo.getRepositoryStatus());
			return null;
		}
		
		// The response carries the same report object that was taken from the request.
		MGResponse resp = new MGResponse();
		resp.setReport(report);
		
		long t2 = System.currentTimeMillis();
		log.log(Level.FINEST, "Time spent on the current matching request: {0} ms.", t2-t1);
		
		return resp;
	}

}
