package com.calrobex.gcs.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StateStoreTest {

  @Test
  void hashesSurvivePersistAndUnseenKeysAreDeleted(@TempDir Path dir) throws Exception {
    Path file = dir.resolve("state.txt");
    StateStore store = new StateStore(file);
    store.loadStateStore();
    assertTrue(store.getDeletedKeys().isEmpty());
    assertTrue(store.addHash("a", new byte[] {1}));
    assertTrue(store.addHash("b", new byte[] {2}));
    assertTrue(store.addHash("c", new byte[] {3}));
    assertFalse(store.addHash("a", new byte[] {1}));
    assertTrue(store.addHash("b", new byte[] {(byte) 0xff}));
    store.persistStateStore();
    assertTrue(Files.readAllLines(file).contains("b|ff"));

    store.loadStateStore();
    assertEquals(Arrays.asList("a", "b", "c"), sorted(store.getDeletedKeys()));
    assertFalse(store.addHash("a", new byte[] {1}));
    assertTrue(store.addHash("b", new byte[] {2}));
    store.setStillExists("d");
    assertEquals(Arrays.asList("c"), store.getDeletedKeys());
    store.removeDeletedAssets();
    assertTrue(store.getDeletedKeys().isEmpty());
    store.persistStateStore();

    store.loadStateStore();
    store.setStillExists("b");
    assertEquals(Arrays.asList("a"), store.getDeletedKeys());
  }

  private static List<String> sorted(List<String> keys) {
    Collections.sort(keys);
    return keys;
  }
}
