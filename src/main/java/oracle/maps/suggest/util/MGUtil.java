/*
 * Static file helpers. unzipFile and deleteDirectory manage folders, and openFile reads either a
 * plain file or the first entry of a zip. The two ontology readers turn the JSON files in a layers
 * folder's config folder into OntologyMappingsForLayer objects through readConfigFile. Both
 * readers give null when the file or the layer's entry is absent, and they throw when the file
 * cannot be parsed.
 */
package oracle.maps.suggest.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import oracle.maps.suggest.ontology.OntologyMappingsForLayer;

import org.apache.commons.io.FileUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * File helpers shared by the services: zip files, folders and the ontology configuration files.
 */
public class MGUtil
{
    /** In a layers folder's config folder: {"layer": {"field": ["geo tag", ...]}}. */
    private static final String ONTOLOGY_MAPPINGS_FILE = "ontology_mappings.json";

    /** In a layers folder's config folder: {"layer": ["field", ...]}. */
    private static final String CUSTOM_ONTOLOGIES_FILE = "custom_ontologies.json";

    /** The prefix of the geo tags that custom ontologies give, followed by their number. */
    private static final String CUSTOM_ONTOLOGY_PREFIX = "custom";

    /**
     * Extracts every entry of the zip file into the output folder.
     * 
     * @param zipFile The zip file.
     * @param outputFolder The folder to extract into; it is created if needed.
     * @throws IOException If the zip file is missing or cannot be read.
     */
    public static void unzipFile( String zipFile, String outputFolder ) throws IOException
    {
        // The zip file is closed after the loop, even when an entry fails.
        try ( ZipFile zip = new ZipFile( zipFile ) )
        {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while ( entries.hasMoreElements() )
            {
                ZipEntry entry = entries.nextElement();
                // Entry names are resolved relative to the output folder.
                File target = new File( outputFolder, entry.getName() );
                if ( entry.isDirectory() )
                {
                    target.mkdirs();
                }
                else
                {
                    target.getParentFile().mkdirs();
                    try ( InputStream in = zip.getInputStream( entry ) )
                    {
                        // Files.copy without options throws FileAlreadyExistsException when the
                        // target exists, so extracting over earlier output fails at the first
                        // clash.
                        Files.copy( in, target.toPath() );
                    }
                }
            }
        }
    }

    /**
     * Deletes the folder with all that it holds.
     * 
     * @param directory The folder.
     * @throws IOException If something cannot be deleted.
     */
    public static void deleteDirectory( File directory ) throws IOException
    {
        FileUtils.deleteDirectory( directory );
    }

    /**
     * Opens a file. For a path ending in ".zip", the stream is that of the archive's first entry.
     * 
     * @param path The file's path.
     * @return The stream to read; the caller closes it.
     * @throws IOException If the file cannot be opened.
     */
    public static InputStream openFile( String path ) throws IOException
    {
        InputStream in = new FileInputStream( path );
        // The suffix test is case-sensitive, so a path ending in ".ZIP" comes back as the raw file
        // stream.
        if ( path.endsWith( ".zip" ) )
        {
            ZipInputStream zipIn = new ZipInputStream( in );
            // getNextEntry positions the stream on the first entry, and reads end at that entry's
            // end; later entries are never reached through this stream.
            if ( zipIn.getNextEntry() == null )
            {
                // Closing the zip stream also closes the file stream beneath it.
                zipIn.close();
                throw new IOException( "Empty zip file: " + path );
            }
            return zipIn;
        }
        return in;
    }

    /**
     * @param layerName The layer's name, its file name up to ".json".
     * @param configPath The config folder of the layer's folder.
     * @return The layer's entry in ontology_mappings.json; null without the file or the entry.
     * @throws IOException If the file cannot be read.
     */
    public static OntologyMappingsForLayer getOntologyMappings( String layerName, String configPath )
            throws IOException
    {
        Map<String, Map<String, List<String>>> layers = readConfigFile( configPath, ONTOLOGY_MAPPINGS_FILE,
                new TypeReference<Map<String, Map<String, List<String>>>>() {} );
        // Both a missing file and a layer absent from it give null here.
        if ( layers == null || layers.get( layerName ) == null )
            return null;

        // The OntologyMappingsForLayer constructor lowercases the property field keys.
        return new OntologyMappingsForLayer( layers.get( layerName ) );
    }

    /**
     * Maps the layer's custom ontology fields to the geo tags custom&lt;N&gt;, numbered on from
     * customOntologyCount in the order of the layer's entry.
     * 
     * @param layerName The layer's name, its file name up to ".json".
     * @param configPath The config folder of the layer's folder.
     * @param customOntologyCount The number of custom ontologies given to the layers before.
     * @return The layer's entry in custom_ontologies.json; null without the file or the entry.
     * @throws IOException If the file cannot be read.
     */
    public static OntologyMappingsForLayer getCustomOntologies( String layerName, String configPath,
            int customOntologyCount ) throws IOException
    {
        Map<String, List<String>> layers = readConfigFile( configPath, CUSTOM_ONTOLOGIES_FILE,
                new TypeReference<Map<String, List<String>>>() {} );
        if ( layers == null || layers.get( layerName ) == null )
            return null;

        Map<String, List<String>> mappings = new HashMap<>();
        // Example: with customOntologyCount 3 and the entry ["brand", "city"], brand maps to
        // custom3 and city to custom4, so the next layer's count starts at 5.
        int count = customOntologyCount;
        for ( String field : layers.get( layerName ) )
        {
            // A field listed twice is overwritten but still uses up a number.
            mappings.put( field, List.of( CUSTOM_ONTOLOGY_PREFIX + count++ ) );
        }
        return new OntologyMappingsForLayer( mappings );
    }

    /**
     * @return The config file's content, or null when the file does not exist.
     */
    private static <T> T readConfigFile( String configPath, String fileName, TypeReference<T> type )
            throws IOException
    {
        File file = new File( configPath, fileName );
        // Only absence is checked here; a file that exists but is not valid JSON makes readValue
        // throw.
        if ( !file.exists() )
            return null;

        // The TypeReference carries the generic type, so the nested maps and lists come back
        // typed.
        return new ObjectMapper().readValue( file, type );
    }
}
