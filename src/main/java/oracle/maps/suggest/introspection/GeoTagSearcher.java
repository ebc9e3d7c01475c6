/*
 * Labels each column of candidate strings with a geo tag by searching Lucene indexes, one per geo
 * tag. addIndexPath fills the map from geo tag to searcher, and getGeoTags walks the columns. For
 * each column, getBestGeoTag averages over the values the best top-hit score that score gives any
 * of the value's query strings. A tenant's searcher is scored the same way, and its winner can
 * replace the base one. After closeAllReaders empties the map, every column gets null.
 */
package oracle.maps.suggest.introspection;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.similarities.Similarity;
import org.apache.lucene.store.FSDirectory;

/**
 * Searches the geo tag indexes of one layers folder, one index a geo tag, to find the geo tag that
 * fits each column of values best.
 */
public class GeoTagSearcher
{
    private static final Logger logger = Logger.getLogger( "oracle.mapviewer.suggest" );

    private final Analyzer analyzer;

    /**
     * Set on every searcher opened here, so all indexes score with the same similarity.
     */
    private final Similarity similarity;

    /** The searcher of each geo tag's index, by geo tag. */
    private final Map<String, IndexSearcher> searchers = new HashMap<>();

    public GeoTagSearcher( Analyzer analyzer, Similarity similarity )
    {
        this.analyzer = analyzer;
        this.similarity = similarity;
    }

    /**
     * Opens the index of one geo tag. Its documents hold one field, named after the geo tag.
     * 
     * @param indexPath The index folder.
     * @param geoTag The geo tag.
     * @throws IOException If the index cannot be opened.
     */
    public void addIndexPath( String indexPath, String geoTag ) throws IOException
    {
        // The reader opened here stays open until closeAllReaders reaches it through
        // getIndexReader.
        IndexSearcher searcher = new IndexSearcher( DirectoryReader.open( FSDirectory.open( Paths.get( indexPath ) ) ) );
        searcher.setSimilarity( this.similarity );
        this.searchers.put( geoTag, searcher );
    }

    /**
     * Closes the readers of all indexes, logging failures.
     */
    public void closeAllReaders()
    {
        for ( Map.Entry<String, IndexSearcher> searcher : this.searchers.entrySet() )
        {
            try
            {
                // A failed close is logged and the loop goes on, so the other readers still close.
                searcher.getValue().getIndexReader().close();
            }
            catch ( IOException e )
            {
                logger.log( Level.WARNING, "Error closing the index reader of " + searcher.getKey(), e );
            }
        }
        // The map is cleared even when a close failed, so this searcher then has no geo tags.
        this.searchers.clear();
    }

    /**
     * The same as the five-argument call with an average threshold of 0.
     */
    public List<String> getGeoTags( List<List<List<String>>> columns, GeoTagSearcher tenantSearcher,
            boolean preferLocalTags )
    {
        return getGeoTags( columns, tenantSearcher, preferLocalTags, 0 );
    }

    /**
     * Finds the geo tag of each column. A column's score for a geo tag is the average over its
     * values of each value's best P-C-F string score.
     * 
     * @param columns The columns; each a list of values, each value a list of P-C-F query strings.
     * @param tenantSearcher A tenant's searcher, scored the same way; can be null.
     * @param preferLocalTags Whether the tenant's best geo tag wins over a higher base maps one.
     * @param averageThreshold The average that a geo tag must be above.
     * @return One entry a column: its best geo tag, or null when no geo tag is above the threshold.
     */
    public List<String> getGeoTags( List<List<List<String>>> columns, GeoTagSearcher tenantSearcher,
            boolean preferLocalTags, float averageThreshold )
    {
        List<String> geoTags = new ArrayList<>();

        for ( List<List<String>> column : columns )
        {
            Map.Entry<String, Float> best = getBestGeoTag( column, averageThreshold );
            Map.Entry<String, Float> local = ( tenantSearcher != null )
                    ? tenantSearcher.getBestGeoTag( column, averageThreshold ) : null;

            // Example: base best "city" at 2.5, tenant best "custom1" at 1.8. With preferLocalTags
            // the tenant's tag wins; without it the base tag stays. At equal averages the base tag
            // also stays, because the comparison is strict.
            if ( local != null && ( preferLocalTags || best == null || local.getValue() > best.getValue() ) )
            {
                best = local;
            }
            // A column with no geo tag above the threshold still takes a slot, as null, so the
            // result lines up with the columns by index.
            geoTags.add( ( best != null ) ? best.getKey() : null );
        }

        return geoTags;
    }

    /**
     * @return The geo tag with the highest average above the threshold, with that average; null
     *         when none is above it.
     */
    private Map.Entry<String, Float> getBestGeoTag( List<List<String>> column, float averageThreshold )
    {
        Map.Entry<String, Float> best = null;

        // HashMap order is unspecified, and only a strictly higher average replaces the best, so
        // between tied geo tags whichever is seen first wins.
        for ( Map.Entry<String, IndexSearcher> searcher : this.searchers.entrySet() )
        {
            float total = 0;
            for ( List<String> value : column )
            {
                float valueScore = 0;
                for ( String queryString : value )
                {
                    // A value scores as its best query string: for ["nowhere", "toronto"] scoring
                    // 0 and 3.1, the value counts 3.1.
                    valueScore = Math.max( valueScore, score( searcher.getValue(), searcher.getKey(), queryString ) );
                }
                total += valueScore;
            }

            // Example: three values scoring 2.0, 1.0 and 0 give 3.0 / 3 = 1.0, which passes a
            // threshold of 0 but not one of 1.0. An empty column gives 0 / 0 = NaN, which fails
            // every comparison, so it gets no geo tag.
            float average = total / column.size();
            if ( average > averageThreshold && ( best == null || average > best.getValue() ) )
            {
                best = Map.entry( searcher.getKey(), average );
            }
        }

        return best;
    }

    /**
     * @return The top hit's score for the query string on the geo tag's field; 0 for no hit or a
     *         parse error.
     */
    private float score( IndexSearcher searcher, String geoTag, String queryString )
    {
        try
        {
            // The query searches the field named after the geo tag. Only one hit is fetched, since
            // only the top score is used.
            TopDocs docs = searcher.search( new QueryParser( geoTag, this.analyzer ).parse( queryString ), 1 );

            return ( docs.scoreDocs.length > 0 ) ? docs.scoreDocs[0].score : 0;
        }
        catch ( ParseException e )
        {
            // A query string the parser rejects scores 0 and is logged only at FINE, while a
            // search failure below is logged as a warning.
            logger.log( Level.FINE, "Could not parse query string: " + queryString, e );
        }
        catch ( IOException e )
        {
            logger.log( Level.WARNING, "Error searching the " + geoTag + " index.", e );
        }

        return 0;
    }
}
