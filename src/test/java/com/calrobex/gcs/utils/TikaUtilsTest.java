package com.calrobex.gcs.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TikaUtilsTest {

    private static final byte[] HTML = ("<html><head><title>Greeting</title></head>"
            + "<body><p>hello\n\n   big</p><p>world</p></body></html>").getBytes(StandardCharsets.UTF_8);

    @Test
    void parseCollapsesWhitespaceOrIgnoresContent() throws Exception {
        TikaUtils.TikaResult result = TikaUtils.parse(new ByteArrayInputStream(HTML));
        assertEquals("hello big world", result.getContent().trim());
        assertEquals("Greeting", result.getMetadata().get("dc:title"));

        TikaUtils.TikaResult metadataOnly = TikaUtils.parse(new ByteArrayInputStream(HTML), true);
        assertEquals("", metadataOnly.getContent());
        assertEquals("Greeting", metadataOnly.getMetadata().get("dc:title"));
    }

    @Test
    void mainPrintsMetadataOfTheNamedFile(@TempDir Path dir) throws Exception {
        Path pdf = dir.resolve("report.pdf");
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.getDocumentInformation().setTitle("Quarterly Report");
            document.save(pdf.toFile());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            TikaUtils.main(new String[] {pdf.toString()});
        } finally {
            System.setOut(stdout);
        }
        assertTrue(out.toString("UTF-8").contains("dc:title=Quarterly Report"), out.toString("UTF-8"));
    }
}
