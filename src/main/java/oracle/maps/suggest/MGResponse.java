/*
 * Holds one report; a new response has none, so getReport returns null until setReport is called.
 */
package oracle.maps.suggest;

import oracle.maps.suggest.bi.BIReport;

/**
 * The answer to a match request. It carries the report that the request was made with.
 */
public class MGResponse
{
	private BIReport report;
	
	public BIReport getReport()
	{
		return this.report;
	}
	
	public void setReport( BIReport report )
	{
		this.report = report;
	}
}
