package com.calrobex.gcs.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SynonymBidirectionUtilsTest {

  @Test
  void eachFileGetsItsOwnBidirectionalFile(@TempDir Path dir) throws IOException {
    Files.write(dir.resolve("a.csv"), "car,auto,automobile\ncar,vehicle\n".getBytes(StandardCharsets.UTF_8));
    Files.write(dir.resolve("b.csv"), "tv,television\n".getBytes(StandardCharsets.UTF_8));
    new SynonymBidirectionUtils(dir);

    Map<String, Set<String>> a = read(dir.resolve("a_bidirectional.csv"));
    assertEquals(4, a.size());
    assertEquals(set("auto", "automobile", "vehicle"), a.get("car"));
    assertEquals(set("car", "automobile"), a.get("auto"));
    assertEquals(set("car"), a.get("vehicle"));
    Map<String, Set<String>> b = read(dir.resolve("b_bidirectional.csv"));
    assertEquals(2, b.size());
    assertEquals(set("television"), b.get("tv"));
    assertEquals(set("tv"), b.get("television"));
  }

  private static Map<String, Set<String>> read(Path file) throws IOException {
    Map<String, Set<String>> terms = new HashMap<>();
    for (String line : Files.readAllLines(file)) {
      List<String> row = Arrays.asList(line.split(","));
      terms.put(row.get(0), new HashSet<>(row.subList(1, row.size())));
    }
    return terms;
  }

  private static Set<String> set(String... terms) {
    return new HashSet<>(Arrays.asList(terms));
  }
}
