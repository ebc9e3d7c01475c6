/*
 * Builds a Matcher for the report and sets its properties before handing it out.
 */
package oracle.maps.suggest.matcher;

import java.util.Properties;

import oracle.maps.suggest.bi.BIReport;

/**
 * Makes the matcher for a report.
 */
public class MatcherFactory
{
	public static Matcher getMatcher( BIReport report, Properties matchProps )
	{
		Matcher matcher = new Matcher( report );
		matcher.setMatchingProperties( matchProps );
		return matcher;
	}
}
