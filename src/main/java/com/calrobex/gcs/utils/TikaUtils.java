package com.calrobex.gcs.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.tika.exception.TikaException;
import org.apache.tika.io.NullOutputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.sax.BodyContentHandler;
import org.xml.sax.SAXException;

/**
 * One shared AutoDetectParser serves every call, so parse methods add no per-call parser setup.
 */
public class TikaUtils {
    private static AutoDetectParser parser = new AutoDetectParser();


    /**
     * Parse document to extract content and metadata
     *
     * @param in InputStream
     * @return TikaResult
     * @throws TikaException
     * @throws SAXException
     * @throws IOException
     */

    public static TikaResult parse(InputStream in) throws TikaException, SAXException, IOException {
        return parse(in, false);

    }

    /**
     * Parse document to extract content and metadata
     *
     * @param in            InputStream
     * @param ignoreContent boolean. If true, the body content is discarded and only metadata is kept.
     * @return TikaResult
     * @throws TikaException
     * @throws SAXException
     * @throws IOException
     */
    public static TikaResult parse(InputStream in,boolean ignoreContent) throws TikaException, SAXException, IOException {
        BodyContentHandler handler;
        if (ignoreContent) {
            // Body text goes to a discarding stream, so content comes back empty while metadata
            // is still filled in.
            handler=new BodyContentHandler(new NullOutputStream());
        } else {
            // A limit of -1 turns off the handler's write limit, so large documents are read in
            // full rather than failing at the default cap.
            handler = new BodyContentHandler(-1);
        }
        Metadata metadata = new Metadata();
        // The stream is read here but never closed; the caller keeps ownership of it.
        parser.parse(in, handler, metadata);
        // Every run of whitespace, newlines included, collapses to one space; "a\n\n  b" becomes
        // "a b".
        String content = ignoreContent ? "" : handler.toString().replaceAll("\\s+"," ");
        return new TikaResult(content, metadata);
    }

    /**
     * Holds the flattened body text and the Tika metadata from one parse.
     */
    public static class TikaResult{
        String content;
        Metadata metadata;
        public TikaResult(String content, Metadata metadata) {
            this.content = content;
            this.metadata = metadata;
        }
        public String getContent() {
            return content;
        }
        public Metadata getMetadata() {
            return metadata;
        }

    }
    public static void main(String args[]) throws Exception{

        // Closing happens in the finally below, so the file is released even when parsing throws.
        InputStream in = new FileInputStream(new File(args[0]));
        TikaResult results;
        try {
            results = parse(in);
        } finally {
            in.close();
        }
        System.out.println(results.getMetadata());
    }


}
