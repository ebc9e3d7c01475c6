/*
 * Unit test of RepositoryLoader.areBaseMapsOld, which reads a version from each of two streams. It
 * returns true when the first version is greater than the second, and also when the first stream
 * is null. Equal versions give false, and a trailing newline is ignored.
 */
package suggesttests;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import oracle.maps.suggest.repo.RepositoryLoader;

import org.junit.jupiter.api.Test;

class RepositoryLoaderTest
{
    private static InputStream version( String version )
    {
        return new ByteArrayInputStream( version.getBytes() );
    }

    @Test
    void comparesBaseMapsVersionsPartByPartAsNumbers()
    {
        assertTrue( RepositoryLoader.areBaseMapsOld( version( "2\n" ), version( "1" ) ) );
        // "1" and "1\n" count as equal, so trailing whitespace must not affect the comparison.
        assertFalse( RepositoryLoader.areBaseMapsOld( version( "1" ), version( "1\n" ) ) );
        assertFalse( RepositoryLoader.areBaseMapsOld( version( "1" ), version( "2" ) ) );
        // Each dot-separated part compares as a number, so 10 > 9 makes "1.10" newer, whereas
        // comparing the strings would put "1.10" before "1.9".
        assertTrue( RepositoryLoader.areBaseMapsOld( version( "1.10" ), version( "1.9" ) ) );
        assertFalse( RepositoryLoader.areBaseMapsOld( version( "1.9" ), version( "1.10" ) ) );
        // A version that cannot be read counts as old.
        assertTrue( RepositoryLoader.areBaseMapsOld( null, version( "1" ) ) );
    }
}
