/*
 * Stores one layer's mapping from property field to ontology fields, with the keys lowercased once
 * in the constructor. Lookups match only lowercased names, so callers must lowercase the field
 * before calling getOntologyMapping.
 */
package oracle.maps.suggest.ontology;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One layer's ontology mappings: each property field of the layer, lowercased, maps to the
 * ontology fields (geo tags) that its values feed.
 */
public class OntologyMappingsForLayer
{
    private final Map<String, List<String>> mappings = new HashMap<>();

    /**
     * @param mappings The layer's property fields, in any case, with their ontology fields.
     */
    public OntologyMappingsForLayer( Map<String, List<String>> mappings )
    {
        for ( Map.Entry<String, List<String>> mapping : mappings.entrySet() )
        {
            // Two keys that differ only in case collapse into one, and whichever the iteration
            // puts last wins.
            this.mappings.put( mapping.getKey().toLowerCase(), mapping.getValue() );
        }
    }

    /**
     * @return The number of mapped property fields.
     */
    public int size()
    {
        return this.mappings.size();
    }

    /**
     * @param field A lowercased property field.
     * @return The ontology fields that the property field feeds, or null when it is unmapped.
     */
    public List<String> getOntologyMapping( String field )
    {
        return this.mappings.get( field );
    }
}
