/*
 * The constructor keeps the lists it is given, so later changes to them show through the getters,
 * and nothing here checks row widths.
 */
package oracle.maps.suggest.bi;

import java.util.List;

/**
 * The report data that a request carries: its column names and its rows of string values, one
 * value for each column.
 */
public class BIReport
{
	private final List<String> columnNames;
	private final List<List<String>> rows;
	
	public BIReport( List<String> columnNames, List<List<String>> rows )
	{
		this.columnNames = columnNames;
		this.rows = rows;
	}
	
	public List<String> getColumnNames()
	{
		return this.columnNames;
	}
	
	public List<List<String>> getRows()
	{
		return this.rows;
	}
}
