/*
 * JUnit tests of IntrospectionService over a copy of the basemaps test catalog in a temporary
 * folder. Each test starts the service itself and @AfterEach destroys it, so no test inherits the
 * service's static state. The tests expect the three column fixtures to be tagged city, country
 * and nothing.
 */
package suggesttests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import oracle.maps.suggest.introspection.IntrospectionService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class IntrospectionServiceTest
{
    /**
     * The third value has two query strings, so it scores by the better of the two.
     */
    private static final List<List<String>> CITIES = List.of( List.of( "paris" ), List.of( "berlin" ),
            List.of( "nowhere", "toronto" ) );

    private static final List<List<String>> COUNTRIES = List.of( List.of( "france" ), List.of( "germany" ) );

    /**
     * The tests expect this column to get no geo tag from the base maps.
     */
    private static final List<List<String>> NOTHING = List.of( List.of( "widget" ), List.of( "gadget" ) );

    @TempDir
    Path temp;

    @AfterEach
    void destroy()
    {
        IntrospectionService.destroy();
    }

    private Path startOnBaseMaps() throws Exception
    {
        Path baseMaps = TestFiles.copyCatalog( "basemaps", temp.resolve( "basemaps" ) );
        // The index goes into _index_ inside the copied layers folder, the same place
        // TenantRepository uses.
        assertTrue( IntrospectionService.initService( baseMaps.toString(), baseMaps.resolve( "_index_" ).toString() ) );
        return baseMaps;
    }

    @Test
    void findsTheGeoTagOfEachColumn() throws Exception
    {
        startOnBaseMaps();

        assertEquals( Arrays.asList( "city", "country", null ),
                IntrospectionService.getGeoTags( List.of( CITIES, COUNTRIES, NOTHING ) ) );
        // A threshold of 1000 is above any average these tests expect, so even the city column
        // gets null.
        assertEquals( Arrays.asList( (String) null ),
                IntrospectionService.getGeoTags( List.of( CITIES ), null, false, 1000f ) );
    }

    @Test
    void startsAgainAfterDestroy() throws Exception
    {
        Path baseMaps = startOnBaseMaps();
        IntrospectionService.destroy();

        // A second init after destroy, on the same folders, must succeed and answer as before.
        assertTrue( IntrospectionService.initService( baseMaps.toString(), baseMaps.resolve( "_index_" ).toString() ) );
        assertEquals( List.of( "city" ), IntrospectionService.getGeoTags( List.of( CITIES ) ) );
    }

    @Test
    void unpacksTheIntrospectionZipInsteadOfBuilding() throws Exception
    {
        Path baseMaps = startOnBaseMaps();
        IntrospectionService.destroy();
        Path catalogs = Files.createDirectory( temp.resolve( "catalogs" ) );
        // The built index is zipped as catalogs/introspection.zip, next to the layers folder.
        TestFiles.zip( baseMaps.resolve( "_index_" ), catalogs.resolve( "introspection.zip" ) );
        // No layer files here: the tags can only come from the zip.
        Path emptyLayers = Files.createDirectory( catalogs.resolve( "basemaps" ) );

        assertTrue( IntrospectionService.initService( emptyLayers.toString(),
                emptyLayers.resolve( "_index_" ).toString() ) );
        assertEquals( List.of( "country" ), IntrospectionService.getGeoTags( List.of( COUNTRIES ) ) );
    }

    @Test
    // A nested value that is not skipped whole used to hang the parse.
    @Timeout( value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD )
    void buildsSearchesAndRemovesATenantIndex() throws Exception
    {
        startOnBaseMaps();
        // getParent of tenant/config gives the tenant folder, whose config folder already exists.
        Path tenant = Files.createDirectories( temp.resolve( "tenant/config" ) ).getParent();
        // Brand and city become custom0 and custom1, numbered from 0 in list order. The
        // stores_config key matches the stores_config.json file written below.
        Files.writeString( tenant.resolve( "config/custom_ontologies.json" ),
                "{\"stores\": [\"brand\", \"city\"], \"stores_config\": [\"brand\"]}" );
        Path layer = Files.createDirectory( temp.resolve( "layer" ) );
        // The Meta property nests an object and an array. The Brand and City keys are mixed case,
        // while custom_ontologies.json uses lowercase.
        Files.writeString( layer.resolve( "stores.json" ), "{\"type\": \"FeatureCollection\", \"features\": ["
                + "{\"type\": \"Feature\", \"properties\": {\"Meta\": {\"Source\": {\"Brand\": 1}, \"Tags\": [\"a\"]},"
                + " \"Brand\": \"Widget\", \"City\": \"Paris\"}},"
                + "{\"type\": \"Feature\", \"properties\": {\"Brand\": \"Gadget\", \"City\": \"Berlin\"}}]}" );
        // The layer is read from stores.json.zip, whose first entry is stores.json.
        TestFiles.zip( layer, tenant.resolve( "stores.json.zip" ) );
        // A config file is not a layer, so its values are not indexed.
        Files.writeString( tenant.resolve( "stores_config.json" ), "{\"type\": \"FeatureCollection\", \"features\": ["
                + "{\"type\": \"Feature\", \"properties\": {\"brand\": \"Gizmo\"}}]}" );
        String id = tenant.resolve( "_index_" ).toString();

        // The tenant index path doubles as the searcher ID passed to getGeoTags below.
        assertTrue( IntrospectionService.buildTenantIntrospectionFolder( tenant.toString(), id ) );
        List<List<String>> stores = CITIES.subList( 0, 2 );
        // Expected: widget and gadget match custom0 (brand). Paris and berlin match custom1
        // (city), which is preferred over the base maps' city. Gizmo appears only in the config
        // file, so its column gets null.
        assertEquals( Arrays.asList( "custom0", "custom1", null ), IntrospectionService
                .getGeoTags( List.of( NOTHING, stores, List.of( List.of( "gizmo" ) ) ), id, true ) );
        // Without the preference the base maps' higher score wins.
        assertEquals( List.of( "custom0", "city" ),
                IntrospectionService.getGeoTags( List.of( NOTHING, stores ), id, false ) );

        // After removal the ID adds no tenant searcher, so NOTHING is scored against the base maps
        // alone, which give null.
        IntrospectionService.removeIntrospectionFolder( id );
        assertEquals( Arrays.asList( (String) null ), IntrospectionService.getGeoTags( List.of( NOTHING ), id, true ) );
    }
}
