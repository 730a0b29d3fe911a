/*
 * Keeps a per-key record of content hashes between runs so callers can tell new, changed and
 * vanished items apart. loadStateStore reads the map from a text file of "key|hex" lines, addHash
 * and setStillExists update it as items are seen, removeDeletedAssets prunes it, and
 * persistStateStore writes it back and then empties it. Loaded entries start with stillExists
 * false, so the order that works is: load, mark every item seen, remove deleted, persist. Entries
 * still unmarked at removal count as deleted.
 */
package com.calrobex.gcs.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;

public class StateStore {
  private final Logger logger = Logger.getLogger(StateStore.class.getName());

  private final Path stateStorePath;
  /**
   * Maps each key to its last hash and a seen-in-this-run flag. loadStateStore and freeMemory
   * replace the map rather than clear it.
   */
  private HashMap<String, Hash> hashes = new HashMap<String,Hash>();

  public StateStore(Path stateStorePath) {
    this.stateStorePath = stateStorePath;
  }

  public void loadStateStore() throws Exception {
    logger.info("Loading StateStore from " + stateStorePath);
    // Earlier in-memory content is discarded even when the file is missing, which leaves an empty
    // store.
    hashes = new HashMap<String, Hash>();

    File stateFile = stateStorePath.toFile();
    if (stateFile.exists()) {
      logger.info(stateStorePath + " exists, loading from file.");

      BufferedReader in = null;

      try {
        in = new BufferedReader(new FileReader(stateFile));
        String s = null;

        // each line is "key|hexHash"
        while ((s = in.readLine()) != null) {
          // Splits at the first "|", so keys must not contain "|". A line with no "|" gives the
          // whole line as the key and an empty hash.
          String key = StringUtils.substringBefore(s, "|");
          Hash hash = new Hash();
          // The new Hash's flag stays false until the item is seen again in this run.
          hash.fromPersistString(StringUtils.substringAfter(s, "|"));
          hashes.put(key, hash);
        }
      } finally {
        if (in != null) {
          in.close();
        }
      }
    } else {
      logger.info(stateStorePath + " does not exists.  Using empty StateStore.");
    }
  }

  public void persistStateStore() throws IOException {
    logger.info("Saving StateStore to file.");
    BufferedWriter out = null;

    if (stateStorePath != null) {
      File storeFile = stateStorePath.toFile();

      // createNewFile only covers a missing file. FileWriter below truncates an existing one, so
      // the file is rewritten from scratch each time.
      if (!storeFile.exists()) {
        storeFile.createNewFile();
      }

      try {
        out = new BufferedWriter(new FileWriter(storeFile));

        // Only the key and hash are written, not stillExists, so every entry in memory is saved,
        // including unmarked ones not removed beforehand.
        for (Map.Entry<String, Hash> entry : hashes.entrySet()) {
          out.write(entry.getKey());
          out.write("|");

          out.write(entry.getValue().toPersistString());

          out.newLine();
        }
      } finally {
        if (out != null) {
          out.flush();
          out.close();
        }
      }
    }

    // Memory is cleared even when the path is null and nothing was written, so loadStateStore must
    // run again before further use.
    freeMemory();
    logger.info("StateStore has been saved to file.");
  }

  public void freeMemory() {
    logger.info("Clearing StateStore from memory.");
    hashes = new HashMap<String, Hash>();
  }

  /**
   * Adds or updates the hash for a key and marks it as still existing.
   *
   * @return true if the key is new or its hash changed
   */
  public boolean addHash(String key, byte[] newHash) {
    // Example: stored bytes {1,2} and newHash {1,2} marks the entry seen and returns false. {1,3}
    // replaces the hash and returns true, as does an unknown key.
    Hash hash = hashes.get(key);
    if (hash != null) {
      //  hash exists, set stillExists to true
      hash.setStillExists(true);

      if (Arrays.equals(hash.getHash(), newHash)) {
        return false;
      }
    } else {
      hash = new Hash();
    }

    // The caller's array is stored by reference.
    hash.setHash(newHash);
    hash.setStillExists(true);
    hashes.put(key, hash);
    return true;
  }

  /**
   * Get list of keys not marked as still existing.
   */
  public List<String> getDeletedKeys() {
    List<String> deletedKeys = new ArrayList<String>();
    for (Map.Entry<String, Hash> entry : hashes.entrySet()) {
      // Keys not marked since the last load count as deleted.
      if (!entry.getValue().stillExists()) {
        deletedKeys.add(entry.getKey());
      }
    }
    return deletedKeys;
  }

  /**
   * Remove key from StateStore.
   */
  public void removeKey(String key) {
    hashes.remove(key);
  }

  /**
   * Removes assets if they are marked as not existing anymore.
   */
  public void removeDeletedAssets() {
    logger.info("Removing keys from StateStore that are not marked as \"still exist\"");

    List<String> deletedKeys = getDeletedKeys();
    // Keys are collected first so the map is not changed while its entries are being iterated.
    for (String key : deletedKeys) {
      removeKey(key);
    }
  }

  /**
   * Set stillExists to true for given primaryKey
   */
  public void setStillExists(String primaryKey) {
    Hash hash = hashes.get(primaryKey);
    // An unknown key is ignored; no entry is created for it.
    if (hash != null) {
      hash.setStillExists(true);
    }
  }

  public class Hash implements Serializable {
    private byte[] hash;
    private boolean stillExists;

    public byte[] getHash() {
      return hash;
    }

    public void setHash(byte[] hash) {
      this.hash = hash;
    }

    public boolean stillExists() {
      return stillExists;
    }

    public void setStillExists(boolean stillExists) {
      this.stillExists = stillExists;
    }

    public String toPersistString() {
      return Hex.encodeHexString(getHash());
    }

    public void fromPersistString(String persistString) {
      try {
        // Hex text that fails to decode, such as an odd-length string, becomes an empty hash, so
        // the next addHash for that key reports a change unless the new hash is empty too.
        setHash(Hex.decodeHex(persistString.toCharArray()));
      } catch (DecoderException e) {
        setHash("".getBytes());
      }
    }
  }
}
