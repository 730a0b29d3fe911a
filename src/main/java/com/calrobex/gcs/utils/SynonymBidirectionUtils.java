/*
 * Expands synonym CSV files so that every term of a row lists all the other terms of that row. The
 * constructor does the whole job. For each .csv file directly in the given folder, it parses all
 * rows as UTF-8, merges each term's expansions across rows into one map, and writes one line per
 * term to a sibling file whose name ends in "_bidirectional.csv". Example: the rows "car,auto" and
 * "car,vehicle" give the lines "car,auto,vehicle", "auto,car" and "vehicle,car", in HashMap order.
 */
package com.calrobex.gcs.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class SynonymBidirectionUtils {
  private static final Logger logger = Logger.getLogger(SynonymBidirectionUtils.class.getName());

  /**
   * Writes a "_bidirectional.csv" file next to each synonym CSV file, where every term of a row
   * maps to all other terms of that row.
   */
  public SynonymBidirectionUtils(Path synonymFilesPath) throws IOException {

    // Only the folder itself is scanned, not its subfolders.
    Collection<File> synonymFiles =
        FileUtils.listFiles(synonymFilesPath.toFile(), new String[] {"csv"}, false);

    for (File synonymFile : synonymFiles) {
      // outputs of an earlier run are not read as synonym files
      if (synonymFile.getName().endsWith("_bidirectional.csv")) {
        continue;
      }
      // The map is rebuilt for each file, so terms never merge across files.
      HashMap<String, HashMap<String, String>> hmMasterSynonymMap =
          new HashMap<String, HashMap<String, String>>();
      String synonymFileName = StringUtils.substringBefore(synonymFile.getName(), ".csv");
      String sOutputFolder = synonymFilesPath.toString();
      System.out.println(
          "File " + sOutputFolder + File.separator + synonymFileName + "_bidirectional.csv");
      Writer fw = null;
      CSVParser parser = null;
      try {
        // The output is opened before parsing and overwrites any earlier file of that name.
        fw = new OutputStreamWriter(new FileOutputStream(
            new File(sOutputFolder + File.separator + synonymFileName + "_bidirectional.csv")), Charset.forName("UTF-8"));
        // Synonym files are read and written as UTF-8.
        parser = CSVParser.parse(synonymFile, Charset.forName("UTF-8"), CSVFormat.RFC4180);
        String sSynonymTerm = "";
        String sExpansionTerm = "";

        HashMap<String, String> hmCurrentExpansionTerms;
        for (CSVRecord csvRecord : parser) {
          int nSize = csvRecord.size();
          for (int nOuterLoop = 0; nOuterLoop < nSize; nOuterLoop++) {
            // The inner maps use each term as both key and value, acting as a set, so a term
            // listed twice in a row is kept once.
            HashMap<String, String> hmTermMap = new HashMap<String, String>();

            sSynonymTerm = csvRecord.get(nOuterLoop);
            sSynonymTerm = sSynonymTerm.trim();

            for (int nLoop = 0; nLoop < nSize; nLoop++) {
              sExpansionTerm = csvRecord.get(nLoop);
              sExpansionTerm = sExpansionTerm.trim();

              // Cells are trimmed before comparing, so " car" and "car" are the same term and a
              // term never expands to itself.
              if (!sSynonymTerm.equals(sExpansionTerm)) {
                hmTermMap.put(sExpansionTerm, sExpansionTerm);
              }
            }

            // A term seen in an earlier row keeps its earlier expansions and gains the new ones.
            if (hmMasterSynonymMap.containsKey(sSynonymTerm)) {
              hmCurrentExpansionTerms = hmMasterSynonymMap.get(sSynonymTerm);
              System.out.println("Previous    terms " + sSynonymTerm + " ::"
                  + hmCurrentExpansionTerms.keySet());
              System.out.println(
                  "Additional terms " + sSynonymTerm + " ::" + hmTermMap.keySet());
              for (Map.Entry<String, String> entry : hmTermMap.entrySet()) {
                hmCurrentExpansionTerms.put(entry.getKey(), entry.getValue());
              }
              System.out.println(
                  "Merged     terms:: " + sSynonymTerm + " ::" + hmCurrentExpansionTerms.keySet());

              hmMasterSynonymMap.put(sSynonymTerm, hmCurrentExpansionTerms);
            } else {
              hmMasterSynonymMap.put(sSynonymTerm, hmTermMap);
            }
          }
        }
        for (Map.Entry<String, HashMap<String, String>> entry : hmMasterSynonymMap.entrySet()) {
          sSynonymTerm = entry.getKey();
          HashMap<String, String> hmExpansionTermsMap = entry.getValue();
          StringBuffer sb = new StringBuffer();
          sb.append(sSynonymTerm);
          // Terms are joined with plain commas and are not quoted. Line order and term order
          // follow HashMap iteration, so they can differ between runs.
          for (Map.Entry<String, String> expansion : hmExpansionTermsMap.entrySet()) {
            sb.append(",").append(expansion.getKey());
          }
          fw.write(sb.toString());
          fw.write(System.lineSeparator());
        }
      } catch (Exception ex) {
        // A failure on one file is printed and the loop moves on to the next file. Lines are
        // written only after every row is parsed, so a failure while parsing leaves the output
        // file empty.
        ex.printStackTrace();
      } finally {
        if (fw != null) {
          fw.close();
        }
        if (parser != null) {
          parser.close();
        }
      }
    }
  }
}
