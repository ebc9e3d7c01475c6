/*
 * Answers lookups against a Lucene index that holds country and state/province documents, told
 * apart by the doctype field. setIndexPath must run first: it opens the reader and searcher that
 * every query method uses. getWorldStates turns whichever country identifier it can resolve into a
 * two-letter code, then runs a doctype-filtered search. getWorldCountries does the same with an
 * optional continent. Each hit becomes a map of the requested stored fields, and closeReader
 * releases the reader when the searcher is no longer needed.
 */
package oracle.maps.suggest.world;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.similarities.Similarity;
import org.apache.lucene.store.FSDirectory;

public class WorldInfoSearcher
{

    private static final Logger logger = Logger.getLogger("oracle.mapviewer.suggest");

    /**
     * Stays null until setIndexPath succeeds; a search before that throws inside the query
     * methods' catch blocks, which log the error and return an empty list.
     */
    private IndexSearcher indexSearcher;
    private final Analyzer analyzer;
    private final Similarity similarity;

    public WorldInfoSearcher(Analyzer analyzer, Similarity similarity) {
        this.analyzer = analyzer;
        this.similarity = similarity;
    }

    public List<Map<String, String>> getWorldStates(String countryName, String countryISO2, String countryISO3,
            String returnAttrs) {
        List<Map<String, String>> states = new ArrayList<>();
        try {
            // Only the 5000 best-scoring states are read; any further matches are dropped
            // silently.
            TopDocs docs = this.indexSearcher.search(buildWorldStatesQuery(countryName, countryISO2, countryISO3), 5000);

            for (int docCount = 0; docCount < docs.scoreDocs.length; docCount++) {
                ScoreDoc sd = docs.scoreDocs[docCount];
                Document doc = this.indexSearcher.doc(sd.doc);

                // The attribute list depends only on returnAttrs, so every state map asks for the
                // same keys; name and gnid are always included.
                List<String> attrs = parseAttrsWithDefaultValues(returnAttrs,
                        WorldInfoService.STATE_ATTRS.NAME.getName(), WorldInfoService.STATE_ATTRS.GNID.getName());

                Map<String, String> fields = new HashMap<String, String>();
                for (String attrName : attrs) {
                    String attrValue = doc.get(attrName);

                    // Fields the document does not store are left out rather than mapped to null,
                    // so maps can differ in size.
                    if (attrValue != null) {
                        fields.put(attrName, attrValue);
                    }
                }

                states.add(fields);
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Error searching World Info Index.", e);
        }

        return states;
    }

    /**
     * Splits a comma-separated list and appends each default not already present. For example,
     * ("capital,name", "name", "gnid") gives [capital, name, gnid]. Entries are not trimmed, so
     * "capital, name" yields " name", which is not the same as "name". A null or empty returnAttrs
     * gives only the defaults.
     */
    public List<String> parseAttrsWithDefaultValues(String returnAttrs, String... defaultValues) {

        List<String> attrs = new ArrayList<String>();

        if (returnAttrs != null && !returnAttrs.isEmpty()) {
            attrs.addAll(Arrays.asList(returnAttrs.split(",")));
        }

        if (defaultValues != null) {
            for (String defValue : defaultValues) {
                if (!attrs.contains(defValue)) {
                    attrs.add(defValue);
                }
            }
        }

        return attrs;
    }

    private Query buildWorldStatesQuery(String countryName, String countryISO2, String countryISO3) {

        // Resolution order is ISO2 first, then ISO3, then country name; the later lookups each
        // cost an extra index search.
        String countryiso = countryISO2;

        if (countryiso == null) {
            countryiso = getCountryISOFromISO3(countryISO3);
        }

        if (countryiso == null) {
            countryiso = getCountryISOFromCountryName(countryName);
        }

        if (countryiso != null) {
            Query q = parseName(countryiso, WorldInfoService.STATE_ATTRS.COUNTRY_ISO.getName());
            if (q != null) {
                return addDocTypeFilter(q, WorldInfoService.STATE_PROVINCE);
            }
        }

        // Reached when no country resolves or the code fails to parse, so the result is every
        // state in the index.
        return getFilterQuery(WorldInfoService.STATE_PROVINCE);
    }

    private String getCountryISOFromISO3(String countryISO3) {
        if (countryISO3 != null) {
            Query q = parseName(countryISO3, WorldInfoService.COUNTRY_ATTRS.ISO3.getName());
            if (q != null) {
                Query countryQ = addDocTypeFilter(q, WorldInfoService.COUNTRY);

                return getCountryISO2FromQuery(countryQ);
            }
        }
        return null;
    }

    private String getCountryISOFromCountryName(String countryName) {
        if (countryName != null) {
            Query q = parseName(countryName, WorldInfoService.COUNTRY_ATTRS.NAME.getName());
            if (q != null) {
                Query countryQ = addDocTypeFilter(q, WorldInfoService.COUNTRY);

                return getCountryISO2FromQuery(countryQ);
            }
        }
        return null;
    }

    /**
     * Only the top-scoring country is used, so a loose name match picks the single best hit.
     * Returns null when nothing matches or the search fails, and callers treat that as unresolved.
     */
    private String getCountryISO2FromQuery(Query q) {
        String countryISO2 = null;

        try {
            TopDocs docs = this.indexSearcher.search(q, 1);
            if (docs.scoreDocs.length > 0) {
                ScoreDoc sd = docs.scoreDocs[0];
                Document doc = this.indexSearcher.doc(sd.doc);
                countryISO2 = doc.get(WorldInfoService.COUNTRY_ATTRS.ISO.getName());

            }
            else {
                logger.log(Level.INFO, "No country found for query: " + q.toString());
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Error searching World Info Index: " + q.toString(), e);
        }

        return countryISO2;
    }

    /**
     * Input goes through classic QueryParser syntax, so "New Zealand" becomes two optional term
     * clauses on searchField. Input that is not valid syntax makes the method return null instead
     * of throwing.
     */
    private Query parseName(String name, String searchField) {
        try {
            QueryParser parser = new QueryParser(searchField, this.analyzer);

            return parser.parse(name);
        }
        catch (Exception e) {
            logger.warning("Error parsing name.");
        }

        return null;
    }

    private Query addDocTypeFilter(Query q, String docType) {

        BooleanQuery.Builder filteredQuery = new BooleanQuery.Builder();
        // MUST makes the parsed query drive scoring, while the FILTER clause only restricts hits
        // to one doctype without affecting scores.
        filteredQuery.add(q, BooleanClause.Occur.MUST);
        filteredQuery.add(getFilterQuery(docType), BooleanClause.Occur.FILTER);

        return filteredQuery.build();
    }

    /**
     * Builds an exact, unanalyzed term match on doctype. A null type yields null.
     */
    private Query getFilterQuery(String type) {
        TermQuery query = null;

        if (type != null) {
            query = new TermQuery(new Term(WorldInfoService.DOC_TYPE, type));
        }

        return query;
    }

    public List<Map<String, String>> getWorldCountries(String continent, String returnAttrs) {
        List<Map<String, String>> countries = new ArrayList<>();
        try {
            // Capped at 500 countries, a far lower limit than the one used for states.
            TopDocs docs = this.indexSearcher.search(buildWorldCountriesQuery(continent), 500);

            for (int docCount = 0; docCount < docs.scoreDocs.length; docCount++) {
                ScoreDoc sd = docs.scoreDocs[docCount];
                Document doc = this.indexSearcher.doc(sd.doc);

                List<String> attrs = parseAttrsWithDefaultValues(returnAttrs,
                        WorldInfoService.COUNTRY_ATTRS.NAME.getName(),
                        WorldInfoService.COUNTRY_ATTRS.GNID.getName());

                Map<String, String> fields = new HashMap<String, String>();
                for (String attrName : attrs) {
                    String attrValue = doc.get(attrName);

                    if (attrValue != null) {
                        fields.put(attrName, attrValue);
                    }
                }

                countries.add(fields);
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Error searching World Info Index.", e);
        }

        return countries;
    }

    private Query buildWorldCountriesQuery(String continent) {
        if (continent != null) {
            Query q = parseName(continent, WorldInfoService.COUNTRY_ATTRS.CONTINENT.getName());
            if (q != null) {
                return addDocTypeFilter(q, WorldInfoService.COUNTRY);
            }
        }

        return getFilterQuery(WorldInfoService.COUNTRY);
    }

    /**
     * Wraps the open failure in a new IOException with its own message and keeps the original as
     * the cause. The similarity set here must be the one the index was written with for scores to
     * be consistent.
     */
    public void setIndexPath(String indexDir) throws IOException {
        try {
            IndexReader reader = DirectoryReader.open(FSDirectory.open(new File(indexDir).toPath()));
            this.indexSearcher = new IndexSearcher(reader);
            this.indexSearcher.setSimilarity(this.similarity);
        }
        catch (IOException e) {
            throw new IOException("Index not found!", e);
        }
    }

    /**
     * Closing the reader leaves indexSearcher set, so searches made afterwards fail inside the
     * query methods and return empty lists.
     */
    public void closeReader() {
        if (indexSearcher != null) {
            try {
                indexSearcher.getIndexReader()
                        .close();
            }
            catch (Exception e) {
                logger.severe("Error closing WorldInfoSearcher's index readers.");
            }
        }
    }
}
