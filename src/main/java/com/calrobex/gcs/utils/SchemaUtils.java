/*
 * Builds a Cloud Search schema and sends it to a datasource. createSchema turns a fixed-layout CSV
 * into a Schema holding one object definition: rows one to six carry object-level settings (name,
 * display label, up to three metalines, freshness), and each row from the ninth on becomes one
 * property definition whose cells are located by the index constants. The path-based updateSchema
 * parses a local JSON file into a Schema and hands it to the Schema overload. That overload
 * submits the update, then polls the returned long-running operation once a second until it
 * reports done, logs the outcome and turns an error outcome into an IOException.
 * getOperationResult only formats that outcome for the log and the exception message.
 */
package com.calrobex.gcs.utils;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.cloudsearch.v1.CloudSearch;
import com.google.api.services.cloudsearch.v1.model.BooleanOperatorOptions;
import com.google.api.services.cloudsearch.v1.model.BooleanPropertyOptions;
import com.google.api.services.cloudsearch.v1.model.DateOperatorOptions;
import com.google.api.services.cloudsearch.v1.model.DatePropertyOptions;
import com.google.api.services.cloudsearch.v1.model.DisplayedProperty;
import com.google.api.services.cloudsearch.v1.model.DoubleOperatorOptions;
import com.google.api.services.cloudsearch.v1.model.DoublePropertyOptions;
import com.google.api.services.cloudsearch.v1.model.EnumOperatorOptions;
import com.google.api.services.cloudsearch.v1.model.EnumPropertyOptions;
import com.google.api.services.cloudsearch.v1.model.EnumValuePair;
import com.google.api.services.cloudsearch.v1.model.FreshnessOptions;
import com.google.api.services.cloudsearch.v1.model.HtmlOperatorOptions;
import com.google.api.services.cloudsearch.v1.model.HtmlPropertyOptions;
import com.google.api.services.cloudsearch.v1.model.IntegerOperatorOptions;
import com.google.api.services.cloudsearch.v1.model.IntegerPropertyOptions;
import com.google.api.services.cloudsearch.v1.model.Metaline;
import com.google.api.services.cloudsearch.v1.model.ObjectDefinition;
import com.google.api.services.cloudsearch.v1.model.ObjectDisplayOptions;
import com.google.api.services.cloudsearch.v1.model.ObjectOptions;
import com.google.api.services.cloudsearch.v1.model.Operation;
import com.google.api.services.cloudsearch.v1.model.PropertyDefinition;
import com.google.api.services.cloudsearch.v1.model.PropertyDisplayOptions;
import com.google.api.services.cloudsearch.v1.model.RetrievalImportance;
import com.google.api.services.cloudsearch.v1.model.Schema;
import com.google.api.services.cloudsearch.v1.model.TextOperatorOptions;
import com.google.api.services.cloudsearch.v1.model.TextPropertyOptions;
import com.google.api.services.cloudsearch.v1.model.TimestampOperatorOptions;
import com.google.api.services.cloudsearch.v1.model.TimestampPropertyOptions;
import com.google.api.services.cloudsearch.v1.model.UpdateSchemaRequest;
import com.google.enterprise.cloudsearch.sdk.InvalidConfigurationException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang.StringUtils;

/**
 * Utility class to intialize schema for data source
 *
 */
public class SchemaUtils {
  private static final Logger logger = Logger.getLogger(SchemaUtils.class.getName());

  /**
   * One Jackson-backed factory and parser are shared by every call that reads a local schema file.
   */
  private static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();
  private static final JsonObjectParser JSON_PARSER = new JsonObjectParser(JSON_FACTORY);

  /**
   * Zero-based column indices within property rows, which start at row nine. DISPLAY_LABEL, column
   * 1, also holds the value on header rows one, two and six.
   */
  public final static int PROPERTY_NAME = 0;
  public final static int DISPLAY_LABEL = 1;
  public final static int IS_RETURNABLE = 2;
  public final static int IS_REPEATABLE = 3;
  public final static int IS_FACETABLE = 4;
  public final static int IS_SORTABLE = 5;
  public final static int TYPE = 6;
  public final static int RETRIEVAL_IMPORTANCE = 7;
  public final static int EXACT_MATCH_WITH_OPERATOR = 8;
  public final static int OPERATOR_NAME = 9;
  public final static int LESS_THAN_OPERATOR_NAME = 10;
  public final static int GREATER_THAN_OPERATOR_NAME = 11;
  public final static int ORDERED_RANKING = 12;
  public final static int MINIMUM_VALUE = 13;
  public final static int MAXIMUM_VALUE = 14;
  public final static int POSSIBLE_VALUES = 15;

  /**
   * Updates the datasource schema from a local JSON schema file and waits until the update is
   * complete.
   */
  public static void updateSchema(CloudSearch service, String datasourceId, String localSchemaPath)
      throws IOException, InterruptedException {
    // Reads the JSON schema as UTF-8, the encoding of JSON files.
    Path localSchema = Paths.get(localSchemaPath);

    // The existence check comes first so that a wrong path fails with a configuration error naming
    // the path, instead of an I/O error from opening the stream.
    if (!Files.exists(localSchema)) {
      throw new InvalidConfigurationException(
          "Local schema file " + localSchemaPath + " does not exist");
    }

    // The stream is opened through the file's URL. parseAndClose below closes the reader, so no
    // separate close is needed here.
    InputStreamReader inputStreamReader =
        new InputStreamReader(localSchema.toUri().toURL().openStream(), Charset.forName("UTF-8"));

    Schema schema = JSON_PARSER.parseAndClose(inputStreamReader, Schema.class);
    updateSchema(service, datasourceId, schema);
  }

  public static void updateSchema(CloudSearch service, String datasourceId, Schema schema)
      throws IOException, InterruptedException {
    // The bare datasource id is prefixed to form the resource name, e.g. "abc" becomes
    // "datasources/abc". validateOnly false asks for the schema to be applied, not just checked.
    CloudSearch.Indexing.Datasources.UpdateSchema updateSchema =
        service.indexing().datasources().updateSchema("datasources/" + datasourceId,
            new UpdateSchemaRequest().setSchema(schema).setValidateOnly(false));

    // execute returns a long-running operation whose name is used below to poll for its outcome.
    Operation updateSchemaOperation = updateSchema.execute();

    // poll the operation once a second until it is done
    while (true) {
      // Each pass fetches a fresh copy of the operation by name. There is no cap on the number of
      // passes: the loop ends only when done is true or when a call throws.
      Operation updateSchemaOperationResult =
          service.operations().get(updateSchemaOperation.getName()).execute();
      // Boolean.TRUE.equals treats a missing (null) done flag as not done instead of failing on
      // unboxing.
      if (Boolean.TRUE.equals(updateSchemaOperationResult.getDone())) {
        String operationResult = getOperationResult(updateSchemaOperationResult);
        logger.log(Level.INFO, operationResult);
        // An error result is thrown, so callers can tell a failed update from a successful one.
        if (updateSchemaOperationResult.getError() != null) {
          throw new IOException("Schema update failed: " + operationResult);
        }
        break;
      }

      // An interrupt during the sleep throws InterruptedException, which ends polling and
      // propagates to the caller.
      TimeUnit.SECONDS.sleep(1);
    }
  }

  /**
   * Creates a schema with a single object definition from a CSV description.
   */
  public static Schema createSchema(Reader schemaCsv) throws IOException {

    // Only one object definition is produced, held in a single-element list; all display,
    // freshness and property settings below hang off it.
    Schema schema = new Schema();
    ObjectDefinition objectDefinition = new ObjectDefinition();
    schema.setObjectDefinitions(Collections.singletonList(objectDefinition));

    ObjectOptions objectOptions = new ObjectOptions();
    objectDefinition.setOptions(objectOptions);

    ObjectDisplayOptions objectDisplayOptions = new ObjectDisplayOptions();
    objectOptions.setDisplayOptions(objectDisplayOptions);

    // Metalines are gathered in their own list and attached only at the end, and only if at least
    // one was filled.
    List<Metaline> metalines = new ArrayList<Metaline>();

    FreshnessOptions freshnessOptions = new FreshnessOptions();
    objectOptions.setFreshnessOptions(freshnessOptions);


    List<PropertyDefinition> propertyDefinitions = new ArrayList<PropertyDefinition>();
    objectDefinition.setPropertyDefinitions(propertyDefinitions);

    // RFC4180 means comma-separated, double-quoted fields with no header handling, so the row
    // count below starts at the first physical record.
    CSVParser parser = new CSVParser(schemaCsv, CSVFormat.RFC4180);

    // row is one-based, so row 1 is the first record. Rows 7 and 8 match no branch and are read
    // but ignored.
    int row = 0;
    for (CSVRecord record : parser) {
      row++;
      if (row == 1) { // object definition name
        // Column 0 of the header rows is not read; the value sits in column 1.
        objectDefinition.setName(record.get(DISPLAY_LABEL));
      } else if (row == 2) { // schema label
        if (StringUtils.isNotBlank(record.get(DISPLAY_LABEL))) {
          objectDisplayOptions.setObjectDisplayLabel(record.get(DISPLAY_LABEL));
        }
      } else if (row >= 3 && row <= 5) { // metalines
        // Rows 3 to 5 each give at most one metaline. Column 0 is skipped, and non-blank cells
        // from column 1 on are taken in order until five are kept. Example: the row
        // "Title,a,,b,c,d,e,f" gives a, b, c, d and e; the blank cell is skipped and f is dropped
        // by the limit.
        Metaline metaline = new Metaline();
        List<DisplayedProperty> displayedProperties = new ArrayList<>();
        metaline.setProperties(displayedProperties);

        for (int i = 1; i < record.size(); i++) {
          if (displayedProperties.size() < 5 && StringUtils.isNotBlank(record.get(i))) {
            displayedProperties.add(new DisplayedProperty().setPropertyName(record.get(i)));
          }
        }

        // A row with no non-blank names adds no metaline, so between zero and three metalines
        // result.
        if (displayedProperties.size() > 0) {
          metalines.add(metaline);
        }
      } else if (row == 6) { // freshness property and duration
        // Row 6 takes the freshness property from column 1 and the duration from column 3. A blank
        // cell leaves that option unset.
        if (StringUtils.isNotBlank(record.get(DISPLAY_LABEL))) {
          freshnessOptions.setFreshnessProperty(record.get(DISPLAY_LABEL));
        }
        if (StringUtils.isNotBlank(record.get(3))) {
          freshnessOptions.setFreshnessDuration(record.get(3));
        }
      } else if (row > 8) {
        // Every later row becomes one property definition, named from column 0. Each column this
        // row reads must exist: a shorter record makes record.get throw, which aborts the whole
        // schema.
        PropertyDefinition propertyDefinition = new PropertyDefinition();
        propertyDefinition.setName(record.get(PROPERTY_NAME));
        if (StringUtils.isNotBlank(record.get(DISPLAY_LABEL))) {
          propertyDefinition
              .setDisplayOptions(new PropertyDisplayOptions().setDisplayLabel(record.get(DISPLAY_LABEL)));
        }
        // A flag is true only when its cell is "x" in either case. A blank cell or any other text
        // yields false.
        propertyDefinition.setIsReturnable(StringUtils.equalsIgnoreCase(record.get(IS_RETURNABLE), "x"));
        propertyDefinition.setIsRepeatable(StringUtils.equalsIgnoreCase(record.get(IS_REPEATABLE), "x"));
        propertyDefinition.setIsFacetable(StringUtils.equalsIgnoreCase(record.get(IS_FACETABLE), "x"));
        propertyDefinition.setIsSortable(StringUtils.equalsIgnoreCase(record.get(IS_SORTABLE), "x"));
        // The type cell is matched case-insensitively, e.g. "Text" or "TEXT" selects the text
        // branch. A type outside the listed ones falls to default and leaves the property without
        // any type options.
        switch (record.get(TYPE).toLowerCase()) {
          case "text": {
            TextPropertyOptions textPropertyOptions = new TextPropertyOptions();
            // The importance cell is passed on as written, with no check against a list of allowed
            // values.
            textPropertyOptions.setRetrievalImportance(
                new RetrievalImportance().setImportance(record.get(RETRIEVAL_IMPORTANCE)));
            if (StringUtils.isNotBlank(record.get(OPERATOR_NAME))) {
              // The exact-match flag is read only for text, and only when an operator name is
              // present.
              textPropertyOptions.setOperatorOptions(new TextOperatorOptions()
                  .setOperatorName(record.get(OPERATOR_NAME)).setExactMatchWithOperator(StringUtils.equalsIgnoreCase(record.get(EXACT_MATCH_WITH_OPERATOR), "x")));
            }
            propertyDefinition.setTextPropertyOptions(textPropertyOptions);
            break;
          }
          case "html": {
            HtmlPropertyOptions htmlPropertyOptions = new HtmlPropertyOptions();
            htmlPropertyOptions.setRetrievalImportance(
                new RetrievalImportance().setImportance(record.get(RETRIEVAL_IMPORTANCE)));
            if (StringUtils.isNotBlank(record.get(OPERATOR_NAME))) {
              htmlPropertyOptions.setOperatorOptions(
                  new HtmlOperatorOptions().setOperatorName(record.get(OPERATOR_NAME)));
            }
            propertyDefinition.setHtmlPropertyOptions(htmlPropertyOptions);
            break;
          }
          case "integer": {
            IntegerPropertyOptions integerPropertyOptions = new IntegerPropertyOptions();
            // Operator options are built when any of the three operator names is given. Blank
            // names become null rather than empty strings, so a row with only a less-than name
            // gives options holding just that one name.
            if (StringUtils.isNotBlank(record.get(OPERATOR_NAME)) || StringUtils.isNotBlank(record.get(LESS_THAN_OPERATOR_NAME))
                || StringUtils.isNotBlank(record.get(GREATER_THAN_OPERATOR_NAME))) {
              IntegerOperatorOptions integerOperatorOptions = new IntegerOperatorOptions();
              integerOperatorOptions.setOperatorName(StringUtils.defaultIfBlank(record.get(OPERATOR_NAME), null));
              integerOperatorOptions.setLessThanOperatorName(StringUtils.defaultIfBlank(record.get(LESS_THAN_OPERATOR_NAME), null));
              integerOperatorOptions.setGreaterThanOperatorName(StringUtils.defaultIfBlank(record.get(GREATER_THAN_OPERATOR_NAME), null));
              integerPropertyOptions.setOperatorOptions(integerOperatorOptions);
            }
            // A blank ordered-ranking cell also becomes null.
            integerPropertyOptions.setOrderedRanking(StringUtils.defaultIfBlank(record.get(ORDERED_RANKING),null));
            if (StringUtils.isNotBlank(record.get(MINIMUM_VALUE))) {
              // Bounds are parsed as long. Non-numeric text throws NumberFormatException and stops
              // schema creation.
              integerPropertyOptions.setMinimumValue(Long.parseLong(record.get(MINIMUM_VALUE)));
            }
            if (StringUtils.isNotBlank(record.get(MAXIMUM_VALUE))) {
              integerPropertyOptions.setMaximumValue(Long.parseLong(record.get(MAXIMUM_VALUE)));
            }
            propertyDefinition.setIntegerPropertyOptions(integerPropertyOptions);
            break;
          }
          case "double": {
            DoublePropertyOptions doublePropertyOptions = new DoublePropertyOptions();
            // Double properties take only a plain operator name; no range operator names, bounds
            // or ranking are read.
            if (StringUtils.isNotBlank(record.get(OPERATOR_NAME))) {
              doublePropertyOptions.setOperatorOptions(
                  new DoubleOperatorOptions().setOperatorName(record.get(OPERATOR_NAME)));
            }
            propertyDefinition.setDoublePropertyOptions(doublePropertyOptions);
            break;
          }
          case "date": {
            DatePropertyOptions datePropertyOptions = new DatePropertyOptions();
            // Same rule as for integers: options exist when any operator name is non-blank, and
            // blank names become null. Dates read no bounds or ranking.
            if (StringUtils.isNotBlank(record.get(OPERATOR_NAME)) || StringUtils.isNotBlank(record.get(LESS_THAN_OPERATOR_NAME))
                || StringUtils.isNotBlank(record.get(GREATER_THAN_OPERATOR_NAME))) {
              DateOperatorOptions dateOperatorOptions = new DateOperatorOptions();
              dateOperatorOptions.setOperatorName(StringUtils.defaultIfBlank(record.get(OPERATOR_NAME), null));
              dateOperatorOptions.setLessThanOperatorName(StringUtils.defaultIfBlank(record.get(LESS_THAN_OPERATOR_NAME), null));
              dateOperatorOptions.setGreaterThanOperatorName(StringUtils.defaultIfBlank(record.get(GREATER_THAN_OPERATOR_NAME), null));
              datePropertyOptions.setOperatorOptions(dateOperatorOptions);
            }
            propertyDefinition.setDatePropertyOptions(datePropertyOptions);
            break;
          }
          case "timestamp": {
            TimestampPropertyOptions timestampPropertyOptions = new TimestampPropertyOptions();
            // Timestamps follow the date rule, with the same three operator names and no bounds or
            // ranking.
            if (StringUtils.isNotBlank(record.get(OPERATOR_NAME)) || StringUtils.isNotBlank(record.get(LESS_THAN_OPERATOR_NAME))
                || StringUtils.isNotBlank(record.get(GREATER_THAN_OPERATOR_NAME))) {
              TimestampOperatorOptions timestampOperatorOptions = new TimestampOperatorOptions();
              timestampOperatorOptions.setOperatorName(StringUtils.defaultIfBlank(record.get(OPERATOR_NAME), null));
              timestampOperatorOptions.setLessThanOperatorName(StringUtils.defaultIfBlank(record.get(LESS_THAN_OPERATOR_NAME), null));
              timestampOperatorOptions.setGreaterThanOperatorName(StringUtils.defaultIfBlank(record.get(GREATER_THAN_OPERATOR_NAME), null));
              timestampPropertyOptions.setOperatorOptions(timestampOperatorOptions);
            }
            propertyDefinition.setTimestampPropertyOptions(timestampPropertyOptions);
            break;
          }
          case "boolean": {
            BooleanPropertyOptions booleanPropertyOptions = new BooleanPropertyOptions();
            // Booleans, like doubles, take only a plain operator name.
            if (StringUtils.isNotBlank(record.get(OPERATOR_NAME))) {
              booleanPropertyOptions.setOperatorOptions(
                  new BooleanOperatorOptions().setOperatorName(record.get(OPERATOR_NAME)));
            }
            propertyDefinition.setBooleanPropertyOptions(booleanPropertyOptions);
            break;
          }
          case "enum": {
            EnumPropertyOptions enumPropertyOptions = new EnumPropertyOptions();
            if (StringUtils.isNotBlank(record.get(OPERATOR_NAME))) {
              enumPropertyOptions.setOperatorOptions(
                  new EnumOperatorOptions().setOperatorName(record.get(OPERATOR_NAME)));
            }
            // The ordered ranking is read for enums as for integers, with a blank cell becoming
            // null.
            enumPropertyOptions.setOrderedRanking(StringUtils.defaultIfBlank(record.get(ORDERED_RANKING),null));
            // possible values are comma separated, each optionally as "string|integer"
            String[] possibleValues = StringUtils.split(record.get(POSSIBLE_VALUES), ",");
            EnumValuePair enumValuePair;
            List<EnumValuePair> enumValuePairs = new ArrayList<EnumValuePair>();
            String sPossibleValue = "";
            String sIntegerValue = "";
            // StringUtils.split drops empty tokens, so "a,,b" gives two values. Each value is
            // trimmed and then split at its first "|". Example: " Low|1, High|2,Medium" yields
            // (Low,1), (High,2) and Medium with no integer. The parts on either side of "|" are
            // not trimmed again, so "Low | 1" keeps the string "Low " and fails to parse " 1".
            for (String possibleValue : possibleValues) {
              enumValuePair = new EnumValuePair();
              possibleValue = possibleValue.trim();
              sPossibleValue = possibleValue;
              if (sPossibleValue.contains("|")) {
                sPossibleValue = StringUtils.substringBefore(possibleValue, "|");
                sIntegerValue = StringUtils.substringAfter(possibleValue, "|");
                enumValuePair.setStringValue(sPossibleValue).setIntegerValue(Integer.parseInt(sIntegerValue));
              } else {
                enumValuePair.setStringValue(sPossibleValue);
              }
              enumValuePairs.add(enumValuePair);
            }
            // The possible-values list is set only when it is non-empty.
            if (enumValuePairs.size() > 0) {
              enumPropertyOptions.setPossibleValues(enumValuePairs);
            }
            propertyDefinition.setEnumPropertyOptions(enumPropertyOptions);
            break;
          }
          default:
            break;
        }
        // The definition is added whatever its type, including one that matched no case.
        propertyDefinitions.add(propertyDefinition);
      }
    }
    if (metalines.size() > 0) {
      objectDisplayOptions.setMetalines(metalines);
    }

    return schema;
  }

  /**
   * An error takes precedence over a response. If neither is set, the text reports only the done
   * flag, e.g. "Done: true".
   */
  private static String getOperationResult(Operation operation) {
    if (operation.getError() != null) {
      return operation.getError().toString();
    } else if (operation.getResponse() != null) {
      return operation.getResponse().toString();
    }
    return "Done: " + operation.getDone();
  }
}
