/*
 * Integration tests for the static MVSuggestService lifecycle, run in a temporary working folder.
 * init copies the catalogs out of the jar only when they are missing or older than the shipped
 * version. The tests also check how processRequest answers match requests for the global
 * repository, a known tenant, an unknown tenant and a request without an action. Every test calls
 * init on the @TempDir folder, and destroy runs after each test to reset the service's shared
 * static state, so the next init starts fresh.
 */
package suggesttests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import oracle.maps.suggest.Action;
import oracle.maps.suggest.MGRequest;
import oracle.maps.suggest.MVSuggestService;
import oracle.maps.suggest.bi.BIReport;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs against the packaged jar (Failsafe), since the catalogs are copied out of it. This package
 * stays outside oracle.maps.suggest so that the jar's folder is the one the service finds.
 */
class MVSuggestServiceIT
{
    /**
     * JUnit gives each test a fresh empty folder, so every test begins with no cached catalogs.
     */
    @TempDir
    Path working;

    @AfterEach
    void destroy()
    {
        // The service is held statically, so without this a later test's init would return false,
        // as the second init in the first test does.
        MVSuggestService.destroy();
    }

    private static MGRequest matchRequest( String tenantId, BIReport report )
    {
        // A null tenant id addresses the global repository, as the second test shows.
        MGRequest request = new MGRequest();
        request.setAction( Action.MATCH );
        request.setTenantId( tenantId );
        request.setFormattedData( report );
        return request;
    }

    @Test
    void copiesTheCatalogsOnceAndStartsAgainAfterDestroy() throws Exception
    {
        Path cities = working.resolve( "catalogs/basemaps/cities.json" );
        Path version = working.resolve( "catalogs/basemaps/version.txt" );

        // The first init on an empty folder returns true and copies the catalogs, and a second
        // init while the service runs returns false.
        assertTrue( MVSuggestService.init( working.toString() ) );
        assertTrue( Files.exists( cities ) );
        assertFalse( MVSuggestService.init( working.toString() ) );

        MVSuggestService.destroy();
        assertNull( MVSuggestService.getInstance() );
        // version.txt is left in place, so the restart must judge the cache by its version, not by
        // whether cities.json exists.
        Files.delete( cities );
        assertTrue( MVSuggestService.init( working.toString() ) );
        assertFalse( Files.exists( cities ), "the cached catalogs are current: no copy" );

        MVSuggestService.destroy();
        // Writing "0" makes the cached version older than the shipped one, which the last
        // assertion expects to be "1".
        Files.writeString( version, "0" );
        assertTrue( MVSuggestService.init( working.toString() ) );
        assertTrue( Files.exists( cities ), "the cached catalogs are old: copied again" );
        assertEquals( "1", Files.readString( version ).trim() );
    }

    @Test
    void answersMatchRequestsOfTheGlobalAndTenantRepositories() throws Exception
    {
        // Creating this folder with one empty FeatureCollection is what makes "acme" a known
        // tenant.
        Path tenant = Files.createDirectories( working.resolve( "catalogs/tenants/acme" ) );
        Files.writeString( tenant.resolve( "stores.json" ), "{\"type\": \"FeatureCollection\", \"features\": []}" );
        BIReport report = new BIReport( List.of( "City" ), List.of( List.of( "Paris" ) ) );
        assertTrue( MVSuggestService.init( working.toString() ) );
        MVSuggestService service = MVSuggestService.getInstance();

        // assertSame requires the response to carry the very report object passed in.
        assertSame( report, service.processRequest( matchRequest( null, report ) ).getReport() );
        assertSame( report, service.processRequest( matchRequest( "acme", report ) ).getReport() );
        // An unknown tenant and a null action both give a null response.
        assertNull( service.processRequest( matchRequest( "unknown", report ) ) );
        MGRequest notMatch = matchRequest( null, report );
        notMatch.setAction( null );
        assertNull( service.processRequest( notMatch ) );
    }
}
