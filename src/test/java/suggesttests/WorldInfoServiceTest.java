/*
 * Tests the static WorldInfoService API on a copy of the shipped world catalog in a temporary
 * folder. They cover listing countries by continent with extra fields, and listing states by
 * country name, 2-letter code or 3-letter code. They also check restarting after destroy and
 * starting from a world.zip. startOnWorld must run before any query, and destroy after each test
 * clears the static state.
 */
package suggesttests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.maps.suggest.world.WorldInfoService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldInfoServiceTest
{
    /**
     * The two states the catalog holds for Canada, the set each of the three state lookups must
     * return.
     */
    private static final Set<String> CANADA_STATES = Set.of( "Ontario", "Quebec" );

    @TempDir
    Path temp;

    @AfterEach
    void destroy()
    {
        WorldInfoService.destroy();
    }

    private Path startOnWorld() throws Exception
    {
        // The copy goes into a subfolder that does not exist yet, because copyCatalog needs an
        // absent target.
        Path world = TestFiles.copyCatalog( "world", temp.resolve( "world" ) );
        assertTrue( WorldInfoService.initService( world.toString() ) );
        return world;
    }

    private static Set<String> names( List<Map<String, String>> places )
    {
        // Collecting into a set ignores order and duplicates, so only the set of names is checked.
        return places.stream().map( place -> place.get( "name" ) ).collect( Collectors.toSet() );
    }

    @Test
    void listsTheCountriesOfAContinent() throws Exception
    {
        // Before initService runs, the query returns null instead of throwing.
        assertNull( WorldInfoService.getWorldCountries( "EU", null ) );
        startOnWorld();

        // The second argument lists extra fields separated by commas; France's map must equal
        // exactly name, gnid and the requested iso and capital.
        List<Map<String, String>> countries = WorldInfoService.getWorldCountries( "EU", "iso,capital" );

        assertEquals( Set.of( "France", "Germany", "Spain", "Italy" ), names( countries ) );
        Map<String, String> france = countries.stream().filter( c -> c.get( "name" ).equals( "France" ) )
                .findFirst().get();
        assertEquals( Map.of( "name", "France", "gnid", "3017382", "iso", "FR", "capital", "Paris" ), france );
    }

    @Test
    void listsTheStatesOfACountry() throws Exception
    {
        startOnWorld();

        // The country can be given by 2-letter code, 3-letter code or name, in the second, third
        // and first parameters.
        assertEquals( CANADA_STATES, names( WorldInfoService.getWorldStates( null, "CA", null, null ) ) );
        assertEquals( CANADA_STATES, names( WorldInfoService.getWorldStates( null, null, "CAN", null ) ) );
        assertEquals( CANADA_STATES, names( WorldInfoService.getWorldStates( "Canada", null, null, null ) ) );
        // An unknown country gives the states of all countries.
        assertEquals( 13, WorldInfoService.getWorldStates( "Atlantis", null, null, null ).size() );
    }

    @Test
    void startsAgainAfterDestroy() throws Exception
    {
        Path world = startOnWorld();
        WorldInfoService.destroy();

        // The same folder starts the service again after destroy, and init reports true.
        assertTrue( WorldInfoService.initService( world.toString() ) );
        assertEquals( 4, WorldInfoService.getWorldCountries( "EU", null ).size() );
    }

    @Test
    void unpacksTheWorldZipInsteadOfBuilding() throws Exception
    {
        Path world = startOnWorld();
        WorldInfoService.destroy();
        Path catalogs = Files.createDirectory( temp.resolve( "catalogs" ) );
        // The zip is placed beside the empty world folder, and the test expects initService to
        // find and unpack it from there.
        TestFiles.zip( world.resolve( "_index_" ), catalogs.resolve( "world.zip" ) );
        // No country or state files here: the countries can only come from the zip.
        Path emptyWorld = Files.createDirectory( catalogs.resolve( "world" ) );

        assertTrue( WorldInfoService.initService( emptyWorld.toString() ) );
        assertEquals( 4, WorldInfoService.getWorldCountries( "EU", null ).size() );
    }
}
