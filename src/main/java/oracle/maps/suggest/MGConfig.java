/*
 * Holds the catalogs folder and the settings from the JSON config file. loadConfigFile fills them
 * in, and until it runs, or when it fails, the getters give the defaults. Only initWaitTime is
 * read from the file.
 */
package oracle.maps.suggest;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The suggest configuration: the catalogs folder and the settings read from its JSON config file.
 * Settings that the file lacks keep their defaults.
 */
public class MGConfig
{
	private static final Logger log = Logger.getLogger("oracle.mapviewer.suggest");
	
	/** Seconds that init waits for the repositories to load. */
	private static final int DEFAULT_INIT_WAIT_TIME = 60;
	
	private final String catalogsFolder;
	
	/**
	 * Stays at 60 unless loadConfigFile reads another value.
	 */
	private int initWaitTime = DEFAULT_INIT_WAIT_TIME;
	
	/**
	 * @param catalogsFolder the catalogs folder, or null when the catalogs could not be copied
	 */
	public MGConfig( String catalogsFolder )
	{
		this.catalogsFolder = catalogsFolder;
	}
	
	/**
	 * Reads the JSON config file. A missing or unreadable file is logged, and the defaults stay.
	 * 
	 * @param configFile the file, or null for the catalogs folder's mvsuggest_config.json
	 */
	public void loadConfigFile( String configFile )
	{
		if (configFile==null)
		{
			// With no path given and no catalogs folder, there is no file to read.
			if (this.catalogsFolder==null)
			{
				log.warning("No catalogs folder; the default configuration is used.");
				return;
			}
			configFile = this.catalogsFolder + File.separator + MVSuggestService.MVSUGGEST_CONFIG_FILE;
		}
		
		try
		{
			// A missing initWaitTime field yields the default through path(...).asInt(default). A
			// file that is absent or is not valid JSON throws an IOException into the catch below.
			this.initWaitTime = new ObjectMapper().readTree( new File( configFile ) )
					.path("initWaitTime").asInt( DEFAULT_INIT_WAIT_TIME );
		}
		catch (IOException e)
		{
			// The warning names only the file; the stack trace goes to FINE.
			log.log(Level.WARNING, "Could not read the config file {0}; the defaults are used.", configFile);
			log.log(Level.FINE, "Could not read the config file.", e);
		}
	}
	
	public String getCatalogsFolder()
	{
		return this.catalogsFolder;
	}
	
	public int getInitWaitTime()
	{
		return this.initWaitTime;
	}
}
