/*
 * Helpers that build test data on disk: copyCatalog copies a folder tree from the test classpath,
 * and zip packs a folder's regular files into one zip. WorldInfoServiceTest uses both helpers to
 * build a world catalog and then a world.zip made from its _index_ folder.
 */
package suggesttests;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test data: copies of the shipped catalogs, and zip files.
 */
final class TestFiles
{
    /** Copies the shipped catalog folder /resources/name into target. */
    static Path copyCatalog( String name, Path target ) throws IOException, URISyntaxException
    {
        // Turning the resource URI into a Path works only when the resource is a plain folder on
        // disk, because Paths.get on a jar URI needs an open zip file system.
        Path source = Paths.get( TestFiles.class.getResource( "/resources/" + name ).toURI() );
        try ( Stream<Path> paths = Files.walk( source ) )
        {
            // Files.walk gives each folder before its contents, so directories exist before their
            // files are copied. The root itself maps to target, since relativizing it gives an
            // empty path, so target must not exist yet or Files.copy throws
            // FileAlreadyExistsException.
            for ( Path path : (Iterable<Path>) paths::iterator )
            {
                Files.copy( path, target.resolve( source.relativize( path ).toString() ) );
            }
        }
        return target;
    }

    /** Zips every file below folder, with paths relative to it. */
    static void zip( Path folder, Path zipFile ) throws IOException
    {
        List<Path> files;
        try ( Stream<Path> paths = Files.walk( folder ) )
        {
            // Only regular files are kept, so the zip holds no folder entries and empty folders
            // are not packed.
            files = paths.filter( Files::isRegularFile ).toList();
        }
        try ( ZipOutputStream zip = new ZipOutputStream( Files.newOutputStream( zipFile ) ) )
        {
            for ( Path file : files )
            {
                zip.putNextEntry( new ZipEntry( folder.relativize( file ).toString() ) );
                Files.copy( file, zip );
                // Each entry is closed before the next putNextEntry starts another one.
                zip.closeEntry();
            }
        }
    }
}
