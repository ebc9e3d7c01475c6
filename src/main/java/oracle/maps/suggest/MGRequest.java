/*
 * Plain bean: every field starts null, and each setter stores its argument without checks.
 */
package oracle.maps.suggest;

import oracle.maps.suggest.bi.BIReport;

/**
 * A request to the suggest service: the action, the report data, the tenant whose repository
 * answers it (null for the global one) and the matching options that override the global ones.
 */
public class MGRequest
{
	private Action action;
	private BIReport formattedData;
	/**
	 * The folder name under catalogs/tenants that RepositoryLoader.getRepository looks up; an
	 * unknown name finds no repository there.
	 */
	private String tenantId;
	/**
	 * This field and the ones below it are kept exactly as the caller set them; nothing in this
	 * class splits or validates them.
	 */
	private String matchLayer;
	private String skipLayer;
	private String matchCountry;
	private String geoNameColumns;
	private String geoNameIdColumn;
	private String countryColumn;
	private String lonLatColumns;
	
	public Action getAction()
	{
		return this.action;
	}
	
	public void setAction( Action action )
	{
		this.action = action;
	}
	
	public BIReport getFormattedData()
	{
		return this.formattedData;
	}
	
	public void setFormattedData( BIReport formattedData )
	{
		this.formattedData = formattedData;
	}
	
	public String getTenantId()
	{
		return this.tenantId;
	}
	
	public void setTenantId( String tenantId )
	{
		this.tenantId = tenantId;
	}
	
	public String getMatchLayer()
	{
		return this.matchLayer;
	}
	
	public void setMatchLayer( String matchLayer )
	{
		this.matchLayer = matchLayer;
	}
	
	public String getSkipLayer()
	{
		return this.skipLayer;
	}
	
	public void setSkipLayer( String skipLayer )
	{
		this.skipLayer = skipLayer;
	}
	
	public String getMatchCountry()
	{
		return this.matchCountry;
	}
	
	public void setMatchCountry( String matchCountry )
	{
		this.matchCountry = matchCountry;
	}
	
	public String getGeoNameColumns()
	{
		return this.geoNameColumns;
	}
	
	public void setGeoNameColumns( String geoNameColumns )
	{
		this.geoNameColumns = geoNameColumns;
	}
	
	public String getGeoNameIdColumn()
	{
		return this.geoNameIdColumn;
	}
	
	public void setGeoNameIdColumn( String geoNameIdColumn )
	{
		this.geoNameIdColumn = geoNameIdColumn;
	}
	
	public String getCountryColumn()
	{
		return this.countryColumn;
	}
	
	public void setCountryColumn( String countryColumn )
	{
		this.countryColumn = countryColumn;
	}
	
	public String getLonLatColumns()
	{
		return this.lonLatColumns;
	}
	
	public void setLonLatColumns( String lonLatColumns )
	{
		this.lonLatColumns = lonLatColumns;
	}
}
