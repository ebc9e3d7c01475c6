/*
 * Holds a single process-wide instance that makes a Lucene index of countries and states
 * available, then hands queries to a WorldInfoSearcher. initService builds the instance once, and
 * its constructor loads the index from sourcePath/_index_. If that folder is empty, it unpacks
 * world.zip from the parent of sourcePath, and failing that it builds the index from two
 * tab-separated files. The static query methods return null until initService has run and again
 * after destroy. One shared analyzer and BM25 similarity are used for both writing and searching,
 * so indexed tokens and query tokens match.
 */
package oracle.maps.suggest.world;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.maps.suggest.util.MGUtil;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.similarities.BM25Similarity;
import org.apache.lucene.search.similarities.Similarity;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.SimpleFSLockFactory;

public class WorldInfoService
{

    /**
     * Each constant's string is both the stored Lucene field name for state documents and the key
     * callers use in returnAttrs and result maps.
     */
    public static enum STATE_ATTRS {

        ID("id"),
        ORIG_NAME("origname"),
        NAME("name"),
        GNID("gnid"),
        COUNTRY_ISO("countryiso");

        private String name;

        private STATE_ATTRS(String name) {
            this.name = name;
        }

        public String getName() {
            return this.name;
        }
    }

    /**
     * Country field names, used the same way as STATE_ATTRS; ISO holds the two-letter code that
     * state documents reference through countryiso.
     */
    public static enum COUNTRY_ATTRS {

        ID("id"),
        ISO("iso"),
        ISO3("iso3"),
        NAME("name"),
        CAPITAL("capital"),
        CONTINENT("continent"),
        GNID("gnid");

        private String name;

        private COUNTRY_ATTRS(String name) {
            this.name = name;
        }

        public String getName() {
            return this.name;
        }
    }

    public static final String COUNTRY = "Country";
    public static final String STATE_PROVINCE = "StateProvince";
    /**
     * Indexed as an unanalyzed StringField, so the searcher's TermQuery must match COUNTRY or
     * STATE_PROVINCE exactly, case included.
     */
    public static final String DOC_TYPE = "doctype";

    public static final String STATES_FILE = "stateInfo.txt";
    public static final String COUNTRIES_FILE = "countryInfo.txt";

    private static final Logger logger = Logger.getLogger("oracle.mapviewer.suggest");
    private static WorldInfoService service;

    private final String sourcePath;
    private final String indexPath;

    /**
     * The empty stop-word set keeps every token, so a name such as "Isle of Man" still matches on
     * "of".
     */
    private static final Analyzer analyzer = new StandardAnalyzer(CharArraySet.EMPTY_SET);
    private final static Similarity similarity = new BM25Similarity();
    private WorldInfoSearcher worldInfoSearcher;

    private WorldInfoService(String sourcePath) {
        this.sourcePath = sourcePath;
        this.indexPath = this.sourcePath + File.separator + "_index_";

        loadIndex();
    }

    /**
     * Synchronized so two concurrent first calls cannot both build an instance. Returns false when
     * one already exists, and the given sourcePath is then ignored.
     */
    public synchronized static boolean initService(String sourcePath) {

        if (service == null) {
            service = new WorldInfoService(sourcePath);

            return true;
        }

        return false;
    }

    /**
     * Clearing the field lets a later initService build a fresh instance, possibly from a
     * different source path.
     */
    public static void destroy() {
        if (service != null) {
            service.getSearcher().closeReader();

            service = null;
        }
    }

    public static List<Map<String, String>> getWorldStates(String countryName, String countryISO2, String countryISO3,
            String returnAttrs) {
        // A null result means the service is not initialized, while an empty list means no matches
        // or a search error.
        if (service != null) {
            return service.getSearcher().getWorldStates(countryName, countryISO2, countryISO3, returnAttrs);
        }
        return null;
    }

    public static List<Map<String, String>> getWorldCountries(String continent, String returnAttrs) {
        if (service != null) {
            return service.getSearcher().getWorldCountries(continent, returnAttrs);
        }
        return null;
    }

    private WorldInfoSearcher getSearcher() {
        return this.worldInfoSearcher;
    }

    private void loadIndex() {

        this.worldInfoSearcher = new WorldInfoSearcher(analyzer, similarity);

        File indexDirectory = new File(this.indexPath);
        // Creating the folder first makes listFiles return an array rather than null, so an empty
        // result reliably means "no index yet". Any file in the folder counts as an existing
        // index.
        indexDirectory.mkdirs();

        File[] files = indexDirectory.listFiles();

        if (files == null || files.length == 0) {

            File catalogsFolder = new File(this.sourcePath).getParentFile();
            try {
                MGUtil.unzipFile(catalogsFolder.getCanonicalPath() + File.separator + "world.zip",
                        this.indexPath);

                files = indexDirectory.listFiles();
            }
            catch (Exception e) {
                logger.warning("Could not load World Info index from zip file.");
            }
        }

        // Reached when the folder was empty and unpacking the zip either failed or left it empty.
        if (files == null || files.length == 0) {
            createIndex();

            files = indexDirectory.listFiles();
        }

        if (files != null && files.length > 0) {
            try {
                this.worldInfoSearcher.setIndexPath(indexDirectory.getCanonicalPath());

            }
            catch (IOException e) {
                logger.log(Level.WARNING, "Could not add file to world searcher:" + indexDirectory.getName(), e);
            }
        }
        else {
            logger.log(Level.WARNING, "Could not find/create the world index files.");
        }
    }

    private void createIndex() {
        logger.info("Creating World Info index...");

        try {
            File indexDir = new File(this.indexPath);

            // Any partial contents are removed so that CREATE_OR_APPEND starts from an empty
            // index.
            if (indexDir.exists()) {
                MGUtil.deleteDirectory(indexDir);
            }
            indexDir.mkdirs();

            // Closing the writer at the end of this block commits the documents, which is what
            // makes them visible to the reader opened afterwards.
            try (IndexWriter writer = getIndexWriter(indexDir)) {

                readAndWriteStates(writer);

                readAndWriteCountries(writer);
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Error creating world index!", e);
        }
    }

    private void readAndWriteStates(IndexWriter writer) {
        File statesFile = new File(this.sourcePath, WorldInfoService.STATES_FILE);

        if (statesFile.exists()) {
            try (CSVParser records = getFileRecords(statesFile)) {

                for (CSVRecord record : records) {

                    if (record.get(0).startsWith("#")) {
                        continue;
                    }

                    // The first column has the form country-code.state-id, for example "AB.01"
                    // gives countryiso "AB" and id "01". The assertions are checked only when
                    // assertions are enabled. Otherwise, a value with no period makes id[1] throw,
                    // which stops the loop, though documents already added remain in the index.
                    String[] id = record.get(0).split("\\.");

                    assert id.length == 2;
                    assert record.size() == 4;

                    // index doc
                    Document doc = new Document();

                    TextField isoField = new TextField(WorldInfoService.STATE_ATTRS.COUNTRY_ISO.getName(), id[0],
                            Field.Store.YES);
                    doc.add(isoField);

                    TextField idField = new TextField(WorldInfoService.STATE_ATTRS.ID.getName(), id[1],
                            Field.Store.YES);
                    doc.add(idField);

                    StringField typeField = new StringField(WorldInfoService.DOC_TYPE, WorldInfoService.STATE_PROVINCE,
                            Field.Store.YES);
                    doc.add(typeField);

                    TextField origNameField = new TextField(WorldInfoService.STATE_ATTRS.ORIG_NAME.getName(),
                            record.get(1), Field.Store.YES);
                    doc.add(origNameField);

                    TextField nameField = new TextField(WorldInfoService.STATE_ATTRS.NAME.getName(), record.get(2),
                            Field.Store.YES);
                    doc.add(nameField);

                    TextField gnidField = new TextField(WorldInfoService.STATE_ATTRS.GNID.getName(), record.get(3),
                            Field.Store.YES);
                    doc.add(gnidField);

                    writer.addDocument(doc);
                }
            }
            catch (Exception ex) {
                logger.log(Level.WARNING, "Error writing World's States index.", ex);
            }
        }
        else {
            logger.info("World's States Info not found.");
        }
    }

    private void readAndWriteCountries(IndexWriter writer) {
        File countriesFile = new File(this.sourcePath, WorldInfoService.COUNTRIES_FILE);

        if (countriesFile.exists()) {
            try (CSVParser records = getFileRecords(countriesFile)) {

                for (CSVRecord record : records) {

                    if (record.get(0).startsWith("#")) {
                        continue;
                    }

                    // Only columns 0, 1, 2, 4, 5, 8 and 16 are indexed and the rest are ignored. A
                    // row with fewer than 17 columns throws at get(16), which ends the loop after
                    // the documents already written.
                    assert record.size() >= 17;

                    // index doc
                    Document doc = new Document();

                    TextField isoField = new TextField(WorldInfoService.COUNTRY_ATTRS.ISO.getName(), record.get(0),
                            Field.Store.YES);
                    doc.add(isoField);

                    TextField iso3Field = new TextField(WorldInfoService.COUNTRY_ATTRS.ISO3.getName(), record.get(1),
                            Field.Store.YES);
                    doc.add(iso3Field);

                    TextField idField = new TextField(WorldInfoService.COUNTRY_ATTRS.ID.getName(), record.get(2),
                            Field.Store.YES);
                    doc.add(idField);

                    StringField typeField = new StringField(WorldInfoService.DOC_TYPE, WorldInfoService.COUNTRY,
                            Field.Store.YES);
                    doc.add(typeField);

                    TextField nameField = new TextField(WorldInfoService.COUNTRY_ATTRS.NAME.getName(), record.get(4),
                            Field.Store.YES);
                    doc.add(nameField);

                    TextField capitalField = new TextField(WorldInfoService.COUNTRY_ATTRS.CAPITAL.getName(),
                            record.get(5), Field.Store.YES);
                    doc.add(capitalField);

                    TextField continentField = new TextField(WorldInfoService.COUNTRY_ATTRS.CONTINENT.getName(),
                            record.get(8), Field.Store.YES);
                    doc.add(continentField);

                    TextField gnidField = new TextField(WorldInfoService.COUNTRY_ATTRS.GNID.getName(), record.get(16),
                            Field.Store.YES);
                    doc.add(gnidField);

                    writer.addDocument(doc);
                }
            }
            catch (Exception ex) {
                logger.log(Level.WARNING, "Error writing World's Countries index.", ex);
            }
        }
        else {
            logger.info("World's Countries Info not found.");
        }
    }

    private CSVParser getFileRecords(File file) throws Exception {

        FileInputStream fis = new FileInputStream(file);
        // The BOM wrapper strips a leading byte-order mark, which would otherwise become part of
        // the first column of the first record and break the "#" check and the country code.
        InputStreamReader reader = new InputStreamReader(new BOMInputStream(fis), "UTF-8");

        // TDF is the tab-delimited format.
        // Closing the parser closes the reader and the file.
        return CSVFormat.TDF.parse(reader);
    }

    private IndexWriter getIndexWriter(File path) throws IOException {
        IndexWriterConfig config = new IndexWriterConfig(analyzer);
        config.setSimilarity(similarity);
        // Together with the folder cleanup in createIndex, this always produces a fresh index
        // here. The file-based lock factory places a lock file inside the index folder while the
        // writer is open.
        config.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);

        return new IndexWriter(FSDirectory.open(path.toPath(), SimpleFSLockFactory.INSTANCE), config);
    }
}
