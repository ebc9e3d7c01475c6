/*
 * Runs the suggest service once from start to shutdown. It calls init on the working folder in
 * args[0], then makes one geo tag lookup, two world info lookups and one MATCH request, and prints
 * each answer. destroy comes last because every query uses the services that init starts.
 */
import java.util.List;

import oracle.maps.suggest.Action;
import oracle.maps.suggest.MGRequest;
import oracle.maps.suggest.MGResponse;
import oracle.maps.suggest.MVSuggestService;
import oracle.maps.suggest.bi.BIReport;
import oracle.maps.suggest.introspection.IntrospectionService;
import oracle.maps.suggest.world.WorldInfoService;

/**
 * Starts the suggest service on a working folder, asks each service once and prints the answers.
 * Usage: SuggestExample workingFolder [tenantId]
 */
public class SuggestExample
{
	public static void main( String[] args )
	{
		// args[0] is required; with no arguments this line throws before anything starts.
		if (!MVSuggestService.init( args[0] ))
			throw new IllegalStateException("The service did not start.");
		
		// Each column is a list of values; each value a list of query strings.
		List<List<List<String>>> columns = List.of(
				List.of( List.of("paris"), List.of("berlin"), List.of("toronto") ),
				List.of( List.of("france"), List.of("germany"), List.of("canada") ),
				List.of( List.of("widget"), List.of("gadget") ) );
		System.out.println("Geo tags: " + IntrospectionService.getGeoTags( columns ));
		
		System.out.println("Countries of EU: " + WorldInfoService.getWorldCountries( "EU", "iso,capital" ));
		System.out.println("States of US: " + WorldInfoService.getWorldStates( null, "US", null, "id" ));
		
		MGRequest request = new MGRequest();
		request.setAction( Action.MATCH );
		// Without a second argument the tenant ID stays null.
		request.setTenantId( args.length > 1 ? args[1] : null );
		request.setFormattedData( new BIReport( List.of("City", "Country"),
				List.of( List.of("Paris", "France"), List.of("Berlin", "Germany") ) ) );
		// processRequest can answer null, which the next line prints as "No response.".
		MGResponse response = MVSuggestService.getInstance().processRequest( request );
		System.out.println(response == null ? "No response." : "Response report: "
				+ response.getReport().getColumnNames() + " " + response.getReport().getRows());
		
		MVSuggestService.destroy();
	}
}
