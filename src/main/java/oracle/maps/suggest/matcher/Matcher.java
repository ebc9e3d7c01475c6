/*
 * Keeps the report and the matching properties that MatcherFactory gives it. Its constructor is
 * package-private, so other packages get a Matcher only through the factory.
 */
package oracle.maps.suggest.matcher;

import java.util.Properties;

import oracle.maps.suggest.bi.BIReport;

/**
 * The matcher for one report, holding the matching properties of the request that it serves.
 */
public class Matcher
{
	private final BIReport report;
	private Properties matchingProperties;
	
	Matcher( BIReport report )
	{
		this.report = report;
	}
	
	public void setMatchingProperties( Properties matchingProperties )
	{
		this.matchingProperties = matchingProperties;
	}
}
