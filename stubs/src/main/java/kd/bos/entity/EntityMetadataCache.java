// Stand-in for the platform's metadata cache: the entity types of metadata/entities.txt.
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.KDException;

public class EntityMetadataCache {
    /**
     * Every type is parsed once, when the class loads, where the platform's cache loads each
     * entity's metadata when it is asked for. A bad line or a missing file here fails every
     * lookup, not just one entity's.
     */
    private static final Map<String, MainEntityType> TYPES = load();

    public static MainEntityType getDataEntityType(String entity) {
        MainEntityType type = TYPES.get(entity);
        if (type == null) {
            throw new KDException("No metadata for entity " + entity);
        }
        return type;
    }

    /** Every entity of the metadata, in file order. */
    public static Map<String, MainEntityType> getAll() {
        return TYPES;
    }

    private static Map<String, MainEntityType> load() {
        Map<String, MainEntityType> types = new LinkedHashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                EntityMetadataCache.class.getResourceAsStream("/metadata/entities.txt"), StandardCharsets.UTF_8))) {
            MainEntityType entity = null;
            EntityType entry = null;
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                String[] words = line.trim().split(" ");
                if (!line.startsWith(" ")) {
                    entity = words.length > 1
                            ? new QueryEntityType(words[0], types.get(words[1].substring("query:".length())))
                            : new BasedataEntityType(words[0]);
                    types.put(words[0], entity);
                } else if (line.startsWith("    ")) {
                    entry.addProperty(property(words, entry));
                } else {
                    DynamicProperty property = property(words, entity);
                    entity.addProperty(property);
                    entry = property instanceof EntryProp ? ((EntryProp) property).getItemType() : null;
                }
            }
        } catch (IOException e) {
            throw new KDException("Cannot read the entity metadata", e);
        }
        return types;
    }

    private static DynamicProperty property(String[] words, EntityType owner) {
        String name = words[0];
        String[] type = words[1].split(":", 2);
        DynamicProperty property;
        // Only these property kinds exist here, and any other type word becomes a plain String
        // field, where the platform has many more property types.
        switch (type[0]) {
            case "long": property = new FieldProp(name, Long.class); break;
            case "integer": property = new FieldProp(name, Integer.class); break;
            case "decimal": property = new DecimalProp(name, Integer.parseInt(type[1])); break;
            case "boolean": property = new BooleanProp(name); break;
            case "date": property = new DateTimeProp(name); break;
            case "time": property = new TimeProp(name); break;
            case "combo": property = new ComboProp(name, items(type[1])); break;
            case "ref": property = new BasedataProp(name, type[1]); break;
            case "creator": property = new CreaterProp(name); break;
            case "modifier": property = new ModifierProp(name); break;
            case "createdate": property = new CreateDateProp(name); break;
            case "modifydate": property = new ModifyDateProp(name); break;
            case "entry": property = new EntryProp(name, new EntityType(name)); break;
            case "mref":
                EntityType rows = new EntityType(owner.getName() + "_" + name);
                rows.addProperty(new BasedataProp("fbasedataid", type[1]));
                property = new MulBasedataProp(name, rows);
                break;
            default: property = new FieldProp(name, String.class);
        }
        for (int i = 2; i < words.length; i++) {
            if ("must".equals(words[i])) {
                property.setMustInput(true);
            } else if (words[i].startsWith("default=")) {
                ((FieldProp) property).setDefValue(property.convert(words[i].substring("default=".length())));
            }
        }
        return property;
    }

    private static Map<String, String> items(String spec) {
        Map<String, String> items = new LinkedHashMap<>();
        for (String item : spec.split(",")) {
            String[] valueAndName = item.split("=", 2);
            items.put(valueAndName[0], valueAndName[1]);
        }
        return items;
    }
}
