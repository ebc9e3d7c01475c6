/*
 * Gives the path of the config folder inside a layers folder, where MGUtil's ontology readers look
 * for their JSON files.
 */
package oracle.maps.suggest.repo;

import java.io.File;

/**
 * Where a layers folder keeps its configuration.
 */
public class RepositoryConfig
{
    /** The name of the configuration folder inside a layers folder. */
    private static final String CONFIG_FOLDER = "config";

    /**
     * @param rootFolder A layers folder: the base maps, or one tenant's.
     * @return The folder with that layers folder's configuration.
     */
    public static String getConfigFolderFor( String rootFolder )
    {
        return rootFolder + File.separator + CONFIG_FOLDER;
    }
}
