package oracle.maps.suggest.introspection;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.maps.suggest.ontology.OntologyMappingsForLayer;
import oracle.maps.suggest.repo.RepositoryConfig;
import oracle.maps.suggest.util.MGUtil;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.similarities.BM25Similarity;
import org.apache.lucene.search.similarities.Similarity;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.SimpleFSLockFactory;

/**
 * This class implements a service that can build Lucene indexes out of GeoJSON feature collections.
 * Each geo tag outputs its own Lucene index, so there will be several of them on disk.
 * 
 * To use this Introspection Service, build or get the introspection index somehow. Call
 * buildTenantIntrospectionFolder/getGeoTags methods as required.
 * 
 * After initializing, it will generate or search the default index. It's possible to add several
 * indexes that are separately searchable if needed. Initialize the service using initService
 * method; be sure to specify the paths correctly. Only one instance is initialized at a time.
 */
public class IntrospectionService {

    /** Geo tags considered relevant. */
    public static final List<String> INFLUENCE_GEOTAGS = Arrays.asList("airport", "city", "continent", "country",
            "county", "stateprovince", "worldregion");

    /**
     * This is the same logger name as MVSuggestService's, so both classes log through one Logger.
     */
    private static final Logger logger = Logger.getLogger("oracle.mapviewer.suggest");

    /** The singleton instance of this service. */
    private static IntrospectionService service;

    /** This is set to the base maps path when the service initializes. */
    private final String baseMapsPath;

    /** This is set to the folder where the base maps indexes are generated. */
    private final String outputPath;

    /** Holds the GeoTagSearcher for the base maps. */
    private GeoTagSearcher searcher;

    /**
     * Holds a list of IDs to GeoTagSearcher. This may/may not be linked to tenant repos' IDs; they
     * should only care about these searchers when they need to do search operations.
     */
    private Map<String, GeoTagSearcher> tenantSearchers;

    /** This constructor will setup the base maps repo. */
    private IntrospectionService( String baseMapsPath, String outputPath )
    {
        // Base maps are loaded with unzipFile true, so a shipped introspection.zip is tried before
        // building an index from the layer files.
        this.baseMapsPath = baseMapsPath;
        this.outputPath = outputPath;

        this.searcher = loadIndexes( baseMapsPath, outputPath, true );
        // Synchronized, as tenant searchers are added and removed while other threads search.
        this.tenantSearchers = Collections.synchronizedMap( new HashMap<>() );
    }

    // Initialization and destruction methods.

    /**
     * Creates the static instance for the service. Only one instance should ever exist at any given
     * time.
     * 
     * @param baseMapsPath Path to the root folder for base maps.
     * @param outputPath The path for outputting indexes.
     * @return True if the instance was created; false if it already existed.
     */
    public static synchronized boolean initService( String baseMapsPath, String outputPath )
    {
        // Synchronized only here. destroy, getGeoTags and the folder methods read service without
        // locking.
        if ( service == null )
        {
            service = new IntrospectionService( baseMapsPath, outputPath );
            return true;
        }

        return false;
    }

    /**
     * Destroys this service, closing all readers on the service's searchers.
     */
    public static void destroy()
    {
        // The instance is cleared once its readers are closed, so initService can build a new one.
        if ( service != null )
        {
            service.getSearcher().closeAllReaders();

            for ( GeoTagSearcher currentSearcher : service.tenantSearchers.values() )
            {
                currentSearcher.closeAllReaders();
            }

            service.tenantSearchers.clear();
            service = null;
        }
    }

    // Static methods for searching-related stuff.

    /**
     * Determines the geo tag for the given feature collections and searches for possible
     * locations using the base maps index alone.
     * 
     * @param columns A query to convert into P-C-F strings. The inner-most arrays contain the
     *            P-C-F querystrings.
     * @return List of matching strings from the repository.
     */
    public static List<String> getGeoTags( List<List<List<String>>> columns )
    {
        // A null helper ID finds no tenant searcher, so only the base maps index is used.
        return getGeoTags( columns, null, false );
    }

    /**
     * Determines the geo tag for the given feature collections and searches for possible
     * locations using both the base maps index and a specific tenant index.
     * 
     * @param columns A query to convert into P-C-F strings. The inner-most arrays contain the
     *            P-C-F querystrings.
     * @param searchHelperId Uses this ID to access a searcher for searching. Can be null if none.
     * @param preferLocalTags Whether to prefer tenant-specific geo tags over base maps geo tags.
     * @return List of matching strings from the repository.
     */
    public static List<String> getGeoTags( List<List<List<String>>> columns, String searchHelperId,
            boolean preferLocalTags )
    {
        // Returns null, not an empty list, when the service was never initialized.
        if ( service != null )
        {
            return service.getSearcher().getGeoTags( columns, service.getSearcher( searchHelperId ),
                    preferLocalTags );
        }
        else
        {
            return null;
        }
    }

    /**
     * Determines the geo tag for the given feature collections and searches for possible
     * locations using both the base maps index and a specific tenant index.
     * 
     * @param columns A query to convert into P-C-F strings. The inner-most arrays contain the
     *            P-C-F querystrings.
     * @param searchHelperId Uses this ID to access a searcher for searching. Can be null if none.
     * @param preferLocalTags Whether to prefer tenant-specific geo tags over base maps geo tags.
     * @param averageThreshold Cutoff for average score of P-C-F querystrings when finding geo tags.
     * @return List of matching strings from the repository.
     */
    public static List<String> getGeoTags( List<List<List<String>>> columns, String searchHelperId,
            boolean preferLocalTags, float averageThreshold )
    {
        if ( service != null )
        {
            return service.getSearcher().getGeoTags( columns, service.getSearcher( searchHelperId ),
                    preferLocalTags, averageThreshold );
        }
        else
        {
            return null;
        }
    }

    // Static methods for creating, removing, and retrieving, indexes.

    /**
     * Build a merged introspection folder for the given tenant folder. The merged index will be
     * read and stored in the given outputPath, so calling this method everytime an application
     * starts is acceptable.
     * 
     * @param rootFolder The tenant folder that contains all layer JSON files for the tenant.
     * @param outputPath The preferred output path for that tenant; also used as the searcher ID.
     * @return True if the tenant's searcher was built and registered; false if the service is not
     *         initialized.
     */
    public static boolean buildTenantIntrospectionFolder( String rootFolder, String outputPath )
    {
        boolean indexCreated = false;

        if ( service != null )
        {
            // The searcher is registered under outputPath. Any searcher already under that ID is
            // closed and replaced.
            GeoTagSearcher searcher = loadIndexes( rootFolder, outputPath, false );

            if ( searcher != null )
            {
                service.addSearchHelper( outputPath, searcher );
                indexCreated = true;
            }
        }

        return indexCreated;
    }

    /**
     * Request to remove the introspection folder. This removes and closes the helper entry.
     * 
     * @param id The ID of the folder to close.
     */
    public static void removeIntrospectionFolder( String id )
    {
        if ( service != null )
            service.removeSearchHelper( id );
    }

    /**
     * @return The service's base maps searcher.
     */
    private GeoTagSearcher getSearcher()
    {
        return this.searcher;
    }

    /**
     * @param id The ID of the searcher to retrieve.
     * @return The service's tenant helper. Can be null if helper was not found.
     */
    private GeoTagSearcher getSearcher( String id )
    {
        return this.tenantSearchers.get( id );
    }

    /**
     * Loads the index folders found in the output path, creating them first if none exist.
     * 
     * @param rootFolder The root folder.
     * @param outputPath The output path.
     * @param unzipFile Whether to try unzipping the introspection zip file first.
     * @return The searcher over the indexes.
     */
    private static GeoTagSearcher loadIndexes( String rootFolder, String outputPath,
            boolean unzipFile )
    {
        // Indexes are built and searched with the same static analyzer and similarity. Those
        // fields are declared at the end of the class but set during class initialization, before
        // any call can reach this line.
        GeoTagSearcher searcher = new GeoTagSearcher( analyzer, similarity );
        File directory = new File( outputPath );
        // mkdir creates only the last folder level, and a failure is not reported. listFiles then
        // returns null, which the checks below treat as "no indexes".
        directory.mkdir();

        FileFilter filter = new FileFilter()
        {
            @Override
            public boolean accept( File file )
            {
                return file.isDirectory();
            }
        };
        // Each subfolder is one index, named after its geo tag by writeIndex. Plain files in
        // outputPath are ignored.
        File[] files = directory.listFiles( filter );

        // Try loading the introspection zip file.
        if ( unzipFile && ( files == null || files.length == 0 ) )
        {
            // The zip is looked up next to rootFolder. For example, with rootFolder
            // "/w/catalogs/basemaps" the path is "/w/catalogs/introspection.zip".
            File catalogsFolder = new File( rootFolder ).getParentFile();

            try
            {
                MGUtil.unzipFile( catalogsFolder.getCanonicalPath() + File.separator + "introspection.zip", outputPath );
                files = directory.listFiles( filter );
            }
            catch ( Exception e )
            {
                // The cause is not logged. The method falls through to building the index from the
                // layer files.
                logger.log( Level.WARNING, "Could not load introspection index from zip file." );
            }
        }

        // If files still cannot be loaded, then it's time to generate a new index.
        if ( files == null || files.length == 0 )
        {
            // The result of createIndex is ignored. Re-listing the folder decides whether anything
            // was produced.
            createIndex( rootFolder, outputPath );
            files = directory.listFiles( filter );
        }

        if ( files == null || files.length == 0 )
        {
            logger.log( Level.INFO, "Could not find/create the introspection index files. Empty folder?" );
        }
        else
        {
            for ( File file : files )
            {
                try
                {
                    // The folder name becomes the searcher's key for that geo tag. One unreadable
                    // folder skips only itself.
                    searcher.addIndexPath( file.getCanonicalPath(), file.getName() );
                }
                catch ( IOException e )
                {
                    logger.log( Level.WARNING, "Could not add file to introspection searcher:" + file.getName(), e );
                }
            }
        }

        return searcher;
    }

    /**
     * Adds this tenant helper to the internal structure of this service.
     * 
     * @param id The ID of the helper.
     * @param helper The helper to add.
     */
    private void addSearchHelper( String id, GeoTagSearcher helper )
    {
        // The previous helper's readers are closed before replacing it, so reusing an ID does not
        // leave readers open.
        removeSearchHelper( id );
        this.tenantSearchers.put( id, helper );
    }

    /**
     * Removes this tenant helper if it is currently in use.
     * 
     * @param id The ID of the helper to remove.
     */
    private void removeSearchHelper( String id )
    {
        GeoTagSearcher currentHelper = this.tenantSearchers.remove( id );

        if ( currentHelper != null )
            currentHelper.closeAllReaders();
    }

    // Index creation methods.

    /**
     * Loads the layer ontologies and custom ontologies and writes the index. Takes the path to a
     * directory containing all layers in geojson format
     * 
     * @param rootFolder The directory containing all of the layers in geoJSON format
     * @param outputPath The path to output the generated index.
     * @return True if the index was created; false if an error occurred.
     */
    private static boolean createIndex( String rootFolder, String outputPath )
    {
        logger.info( "Creating introspection index..." );

        try
        {
            // Maps each lowercased ontology field to its distinct values. Each key becomes one
            // index folder.
            Map<String, List<String>> mappings = new HashMap<>();

            // Loop over the jsonLayerFile and perform parseLayer over it, writes to each
            // Map pointed to
            String[] files = getLayerFileNames( rootFolder );
            int customOntologyCount = 0;
            // The count is carried from file to file so each layer's custom ontologies continue
            // where the previous layer's ended. The order of File.list is unspecified, so the
            // numbering depends on listing order.
            for ( String file : files )
            {
                customOntologyCount = parseLayer( rootFolder, file, mappings, customOntologyCount );
            }

            // Writing starts only after every layer parsed. One failing layer aborts the whole
            // index.
            writeIndex( mappings, outputPath );

            return true;
        }
        catch ( Exception e )
        {
            logger.log( Level.SEVERE, "Error creating introspection index!", e );
            return false;
        }
    }

    /**
     * Writes the index for the given data.
     * 
     * @param mappings Mappings of data to index.
     * @param outputPath Output path to output the index.
     */
    private static void writeIndex( Map<String, List<String>> mappings, String outputPath )
    {
        // Each tag is written on its own. A failure is logged, and the remaining tags are still
        // written.
        for ( String ontologyTag : mappings.keySet() )
        {
            // Create a subdir for each geo tag
            try
            {
                List<String> values = mappings.get( ontologyTag );
                // For example, outputPath "/out" and tag "city" give "/out/city". loadIndexes
                // later uses the folder name "city" as the index name.
                String path = outputPath + File.separator + ontologyTag;
                File pathFile = new File( path );

                // Closing the writer at the end of the try commits the added documents.
                try ( IndexWriter writer = getIndexWriter( pathFile ) )
                {
                    for ( String name : values )
                    {
                        // Create a document
                        Document doc = new Document();
                        // The field name equals the tag, so each index holds a single field. The
                        // value is tokenized by the shared analyzer and also stored.
                        TextField textField = new TextField( ontologyTag, name, Field.Store.YES );
                        doc.add( textField );
                        writer.addDocument( doc );

                    }
                }
            }
            catch ( Exception e )
            {
                logger.log( Level.SEVERE, "Error writing introspection index!", e );
            }
        }
    }

    /**
     * Gets all JSON file names within the given root folder, excluding config files.
     * 
     * @param rootFolder The root folder to filter by.
     * @return A list of all filtered JSON files.
     */
    private static String[] getLayerFileNames( String rootFolder )
    {
        File f = new File( rootFolder );

        String files[] = f.list( new FilenameFilter()
        {
            @Override
            public boolean accept( File dir, String name )
            {
                // Accepts any name that contains ".json" anywhere, such as "a.json.bak", and
                // rejects any name that contains "config.json", such as "mvsuggest_config.json".
                int idx = name.lastIndexOf( ".json" );
                if ( idx < 0 )
                    return false;
                idx = name.indexOf( "config.json" );
                return ( idx < 0 );
            }
        } );
        return files;
    }

    /**
     * Parses a geoJSON layer and adds the property values mapped by the layer's ontology (or its
     * custom ontologies) to the mappings.
     * 
     * @param rootFolder The root folder
     * @param layer The layer to parse
     * @param mappings A map of ontology fields to text values
     * @param customOntologyCount - The index into the custom ontology file (the count from the
     *            beginning of this file processing)
     * @return The new custom ontology count
     * @throws IOException Thrown if an IO error occurs
     */
    private static int parseLayer( String rootFolder, String layer, Map<String, List<String>> mappings,
            int customOntologyCount ) throws IOException
    {
        // Use a stream here instead of the file name, this allows zip files as well
        InputStream fis = null;
        JsonParser jp = null;
        int customOntologies = customOntologyCount;

        try
        {
            String configPath = RepositoryConfig.getConfigFolderFor( rootFolder );

            // Parse any ontology mappings which may have been specified for this layer
            int idx = layer.indexOf( ".json" );
            String layerName = layer.substring( 0, idx );
            OntologyMappingsForLayer ontology = MGUtil.getOntologyMappings( layerName, configPath );
            // Custom ontologies are consulted only when the layer has no regular mappings. Only
            // their size advances the running count.
            if ( ontology == null || ontology.size() == 0 )
            {
                // no ontology mappings found for this layer, so try checking for custom ontologies
                ontology = MGUtil.getCustomOntologies( layerName, configPath, customOntologyCount );
                if ( ontology != null )
                {
                    customOntologies += ontology.size();
                }
            }

            // Open the layer file
            fis = MGUtil.openFile( rootFolder + File.separator + layer );

            jp = new JsonFactory().createJsonParser( new InputStreamReader( fis, "UTF-8" ) );
            if ( jp.nextToken() != JsonToken.START_OBJECT )
            {
                throw new IOException( "Malformed JSON: Invalid start of data" );
            }

            // Walks the top-level fields. Only "features", matched case-insensitively, is read;
            // every other value is skipped whole.
            while ( jp.nextToken() != JsonToken.END_OBJECT )
            {
                String fieldName = jp.getCurrentName();
                jp.nextToken();

                if ( "features".equalsIgnoreCase( fieldName ) )
                {
                    int numFeatures = 0;

                    // Each element is a feature
                    while ( jp.nextToken() != JsonToken.END_ARRAY )
                    {
                        // Handle a single feature - When a new JSON object begins, all of the
                        // remaining data are related to this feature
                        // Each feature is an object with nested properties (fields, values), and a
                        // geometry object

                        while ( jp.nextToken() != JsonToken.END_OBJECT )
                        {
                            String featFieldName = jp.getCurrentName();
                            jp.nextToken();
                            if ( "properties".equalsIgnoreCase( featFieldName ) )
                            {
                                // asString gives "null" for a JSON null token, so "properties":
                                // null is passed over without entering the loop.
                                if ( jp.getCurrentToken() != null
                                        && !"null".equalsIgnoreCase( jp.getCurrentToken().asString() ) )
                                {
                                    // Within each item, there is a set of properties (normally
                                    // city/country/continent/worldregion) which needs to be added to
                                    // the corresponding constructs
                                    while ( jp.nextToken() != JsonToken.END_OBJECT )
                                    {
                                        // Within a single feature, each field may contain a string
                                        // value, an object or an array. For now a nested object or
                                        // array is skipped as expanding this value would have
                                        // limited lexical use
                                        String propField = jp.getCurrentName();

                                        if ( propField != null )
                                        {
                                            // Field names are trimmed and lowercased before the
                                            // ontology lookup below.
                                            propField = propField.trim().toLowerCase();
                                        }

                                        // Handle a single element within the properties object (i.e
                                        // name : value)
                                        JsonToken next = jp.nextToken();
                                        if ( next.isStructStart() )
                                        {
                                            // skip to the corresponding end object or array,
                                            // over any nesting inside it, and save nothing
                                            // this is used to catch any of the metadata which
                                            // may cause data corruption if saved as values
                                            jp.skipChildren();
                                            continue;
                                        }

                                        // Get the value for the current property field
                                        String propValue = jp.getText().trim().toLowerCase();

                                        // Simple check - make sure this field is a valid field,
                                        // and get the array list of fields to add this value to
                                        if ( ontology != null
                                                && ontology.getOntologyMapping( propField ) != null )
                                        {
                                            // Handle a single client - ontology field
                                            addOntologyValues( propValue,
                                                    ontology.getOntologyMapping( propField ),
                                                    mappings );
                                        }
                                    }
                                }
                            }
                            else
                            {
                                jp.skipChildren();
                            }
                        }
                        numFeatures++;
                    }

                    logger.log( Level.FINE, "Parsed {0} features for layer: {1}",
                            new Object[] { numFeatures, layer } );
                }
                else
                {
                    jp.skipChildren();
                }
            }

        }
        catch ( IOException ex )
        {
            // IOExceptions propagate to createIndex. The finally block still closes the stream,
            // and a failure to close is only logged.
            throw ex;
        }
        finally
        {
            if ( fis != null )
            {
                try
                {
                    fis.close();
                }
                catch ( IOException ex )
                {
                    logger.log( Level.WARNING, "Error closing input stream.", ex );
                }
            }
        }

        return customOntologies;
    }

    /**
     * Handles a single client - ontology field value. The value is added to the specified ontology
     * field arraylist within the ontology map.
     * 
     * @param propValue The value to add
     * @param ontologyFields The ontology fields to add the value to. Do a lookup to find the array
     *            list to write to from this field
     * @param mappings The mappings data.
     */
    private static void addOntologyValues( String propValue, List<String> ontologyFields,
            Map<String, List<String>> mappings )
    {
        List<String> names;

        for ( String ontologyField : ontologyFields )
        {
            // Lowercasing the key makes fields that differ only in case share one list and one
            // index folder.
            String fieldName = ontologyField.toLowerCase();
            // Lookup the arraylist for this field
            if ( mappings.containsKey( fieldName ) )
            {
                // An array set is already present, so retrieve that arraylist
                names = mappings.get( fieldName );
            }
            else
            {
                // Create a new set and add to mappings
                names = new ArrayList<>();
                mappings.put( fieldName, names );
            }

            if ( !names.contains( propValue ) )
            {
                names.add( propValue );
            }
        }
    }

    /**
     * Gets an index writer.
     * 
     * @param path The index folder.
     * @return IndexWriter
     * @throws IOException If the index cannot be opened.
     */
    private static IndexWriter getIndexWriter( File path ) throws IOException
    {
        path.mkdirs();
        IndexWriterConfig config = new IndexWriterConfig( analyzer );
        config.setSimilarity( similarity );
        // CREATE_OR_APPEND adds to an existing index in the folder, so writing into a folder that
        // already holds an index adds duplicate documents. loadIndexes builds only when no index
        // folders exist.
        config.setOpenMode( IndexWriterConfig.OpenMode.CREATE_OR_APPEND );
        // SimpleFSLockFactory keeps a lock file in the index folder while the writer is open.
        return new IndexWriter(
                FSDirectory.open( path.toPath(), SimpleFSLockFactory.INSTANCE ), config );
    }

    // Analyzer and similarity for all threads.
    private static final Analyzer analyzer = new StandardAnalyzer( CharArraySet.EMPTY_SET );
    private static final Similarity similarity = new BM25Similarity();
}
