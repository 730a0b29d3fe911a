package com.calrobex.gcs.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calrobex.gcs.stubs.GoogleApiStub;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.cloudsearch.v1.CloudSearch;
import com.google.api.services.cloudsearch.v1.model.EnumValuePair;
import com.google.api.services.cloudsearch.v1.model.IntegerPropertyOptions;
import com.google.api.services.cloudsearch.v1.model.ObjectDefinition;
import com.google.api.services.cloudsearch.v1.model.PropertyDefinition;
import com.google.api.services.cloudsearch.v1.model.Schema;
import com.google.api.services.cloudsearch.v1.model.TextPropertyOptions;
import com.google.enterprise.cloudsearch.sdk.InvalidConfigurationException;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SchemaUtilsTest {

  static final String SCHEMA_CSV = "Object,movie\n"
      + "Label,Movie\n"
      + "Metaline 1,title,year\n"
      + "Metaline 2,,\n"
      + "Metaline 3,genre\n"
      + "Freshness,updated,Duration,86400s\n"
      + "name,label,returnable,repeatable,facetable,sortable,type,importance,exact,operator,less,greater,ranking,min,max,values\n"
      + ",,,,,,,,,,,,,,,\n"
      + "title,Title,x,,,X,TEXT,HIGHEST,x,title,,,,,,\n"
      + "body,,x,,,,html,LOW,,,,,,,,\n"
      + "year,Year,x,,x,,integer,,,,before,after,ASCENDING,1900,2100,\n"
      + "rating,,x,,,,double,,,rating,,,,,,\n"
      + "released,,x,,,,date,,,released,,,,,,\n"
      + "updated,,x,,,,timestamp,,,,,,,,,\n"
      + "color,,x,,,,boolean,,,color,,,,,,\n"
      + "priority,,x,x,x,,enum,,,priority,,,DESCENDING,,,\"High|3, Low\"\n"
      + "blob,,x,,,,binary,,,,,,,,,\n";

  @Test
  void createSchemaReadsHeaderRowsAndEachPropertyType() throws IOException {
    Schema schema = SchemaUtils.createSchema(new StringReader(SCHEMA_CSV));
    ObjectDefinition object = schema.getObjectDefinitions().get(0);
    assertEquals("movie", object.getName());
    assertEquals("Movie", object.getOptions().getDisplayOptions().getObjectDisplayLabel());
    assertEquals(2, object.getOptions().getDisplayOptions().getMetalines().size());
    assertEquals("year", object.getOptions().getDisplayOptions().getMetalines().get(0).getProperties().get(1).getPropertyName());
    assertEquals("updated", object.getOptions().getFreshnessOptions().getFreshnessProperty());
    assertEquals("86400s", object.getOptions().getFreshnessOptions().getFreshnessDuration());

    List<PropertyDefinition> properties = object.getPropertyDefinitions();
    assertEquals(9, properties.size());
    PropertyDefinition title = properties.get(0);
    assertEquals("Title", title.getDisplayOptions().getDisplayLabel());
    assertTrue(title.getIsReturnable() && title.getIsSortable());
    assertFalse(title.getIsRepeatable() || title.getIsFacetable());
    TextPropertyOptions text = title.getTextPropertyOptions();
    assertEquals("HIGHEST", text.getRetrievalImportance().getImportance());
    assertEquals("title", text.getOperatorOptions().getOperatorName());
    assertTrue(text.getOperatorOptions().getExactMatchWithOperator());

    assertNull(properties.get(1).getDisplayOptions());
    assertEquals("LOW", properties.get(1).getHtmlPropertyOptions().getRetrievalImportance().getImportance());
    IntegerPropertyOptions integer = properties.get(2).getIntegerPropertyOptions();
    assertNull(integer.getOperatorOptions().getOperatorName());
    assertEquals("before", integer.getOperatorOptions().getLessThanOperatorName());
    assertEquals("ASCENDING", integer.getOrderedRanking());
    assertEquals(1900L, integer.getMinimumValue());
    assertEquals(2100L, integer.getMaximumValue());
    assertEquals("rating", properties.get(3).getDoublePropertyOptions().getOperatorOptions().getOperatorName());
    assertEquals("released", properties.get(4).getDatePropertyOptions().getOperatorOptions().getOperatorName());
    assertNull(properties.get(5).getTimestampPropertyOptions().getOperatorOptions());
    assertEquals("color", properties.get(6).getBooleanPropertyOptions().getOperatorOptions().getOperatorName());

    List<EnumValuePair> values = properties.get(7).getEnumPropertyOptions().getPossibleValues();
    assertEquals("DESCENDING", properties.get(7).getEnumPropertyOptions().getOrderedRanking());
    assertEquals("High", values.get(0).getStringValue());
    assertEquals(3, values.get(0).getIntegerValue());
    assertEquals("Low", values.get(1).getStringValue());
    assertNull(values.get(1).getIntegerValue());

    PropertyDefinition blob = properties.get(8);
    assertEquals("blob", blob.getName());
    assertNull(blob.getTextPropertyOptions());
    assertNotNull(blob.getIsReturnable());
  }

  @Test
  void updateSchemaStoresTheSchemaForTheDataSource(@TempDir Path dir) throws Exception {
    try (GoogleApiStub stub = GoogleApiStub.start()) {
      CloudSearch service = new CloudSearch.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(), null)
          .setRootUrl(stub.rootUrl()).setApplicationName("test").build();
      Schema schema = SchemaUtils.createSchema(new StringReader(SCHEMA_CSV));
      SchemaUtils.updateSchema(service, "ds1", schema);
      assertEquals(schema, stub.schema("ds1"));

      Path json = dir.resolve("schema.json");
      Files.write(json, JacksonFactory.getDefaultInstance().toString(schema).getBytes(StandardCharsets.UTF_8));
      SchemaUtils.updateSchema(service, "ds2", json.toString());
      assertEquals(schema, stub.schema("ds2"));

      assertThrows(InvalidConfigurationException.class,
          () -> SchemaUtils.updateSchema(service, "ds3", dir.resolve("missing.json").toString()));
      assertNull(stub.schema("ds3"));

      Schema unnamed = new Schema().setObjectDefinitions(Collections.singletonList(new ObjectDefinition()));
      assertThrows(IOException.class, () -> SchemaUtils.updateSchema(service, "ds4", unnamed));
      assertNull(stub.schema("ds4"));
    }
  }
}
