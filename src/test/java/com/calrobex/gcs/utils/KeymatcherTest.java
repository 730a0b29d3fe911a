package com.calrobex.gcs.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeymatcherTest {

    @TempDir
    Path dir;

    private Keymatcher folder(String csv) throws IOException {
        Files.write(dir.resolve("web.csv"), csv.getBytes(StandardCharsets.UTF_8));
        return new Keymatcher(dir);
    }

    private static List<String> urls(List<Keymatcher.Keymatch> matches) {
        return matches.stream().map(Keymatcher.Keymatch::getUrl).collect(Collectors.toList());
    }

    @Test
    void folderMatchesEachTypeAndSkipsOthers() throws IOException {
        Keymatcher keymatcher = folder("red shoes,KeywordMatch,http://k,K\n"
                + "blue sky,PhraseMatch,http://p,P\n"
                + "help,ExactMatch,http://e,E\n"
                + "help,RegexMatch,http://r,R\n");
        assertEquals(Arrays.asList("http://k"), urls(keymatcher.findKeymatches("web", "Shoes that are RED")));
        assertEquals(Arrays.asList(), urls(keymatcher.findKeymatches("web", "red shoe")));
        assertEquals(Arrays.asList("http://p"), urls(keymatcher.findKeymatches("web", "a  Blue\tsky today")));
        assertEquals(Arrays.asList(), urls(keymatcher.findKeymatches("web", "sky blue")));
        assertEquals(Arrays.asList("http://e"), urls(keymatcher.findKeymatches("web", " HELP ")));
        assertEquals(Arrays.asList(), urls(keymatcher.findKeymatches("web", "help me")));
        assertEquals(Arrays.asList(), urls(keymatcher.findKeymatches("mobile", "help")));
    }

    @Test
    void folderPatternsKeepRegexMetacharactersLiteral() throws IOException {
        Keymatcher keymatcher = folder("c++,ExactMatch,http://c,C\nnode.js,ExactMatch,http://n,N\n"
                + "c++,PhraseMatch,http://p,P\n\"big  deal \",ExactMatch,http://b,B\n");
        assertEquals(Arrays.asList("http://c", "http://p"), urls(keymatcher.findKeymatches("web", "C++")));
        assertEquals(Arrays.asList("http://p"), urls(keymatcher.findKeymatches("web", "learn c++ fast")));
        assertEquals(Arrays.asList(), urls(keymatcher.findKeymatches("web", "c++x")));
        assertEquals(Arrays.asList("http://b"), urls(keymatcher.findKeymatches("web", " big   deal")));
        assertEquals(Arrays.asList(), urls(keymatcher.findKeymatches("web", "c")));
        assertEquals(Arrays.asList("http://n"), urls(keymatcher.findKeymatches("web", "node.js")));
        assertEquals(Arrays.asList(), urls(keymatcher.findKeymatches("web", "node js")));
        assertEquals(Arrays.asList(), urls(keymatcher.findKeymatches("web", "nodexjs")));
    }

    @Test
    void folderResultsAreCappedInFileOrder() throws IOException {
        Keymatcher keymatcher = folder("go,KeywordMatch,http://1,1\ngo,KeywordMatch,http://2,2\n"
                + "go,KeywordMatch,http://3,3\ngo,KeywordMatch,http://4,4\n");
        assertEquals(Arrays.asList("http://1", "http://2", "http://3"), urls(keymatcher.findKeymatches("web", "go")));
        assertEquals(Arrays.asList("http://1"), urls(keymatcher.findKeymatches("web", "go", 1)));
        assertEquals(4, keymatcher.findKeymatches("web", "go", 0).size());
    }

    @Test
    void urlLoadsFrontendsWithDescriptions() throws Exception {
        Path csv = dir.resolve("all.csv");
        Files.write(csv, ("frontend,pattern,type,url,title,description\n"
                + "web,help,ExactMatch,http://w,Web help,For the web\n"
                + "intranet,help,ExactMatch,http://i,Intranet help,Inside\n").getBytes(StandardCharsets.UTF_8));
        Keymatcher keymatcher = new Keymatcher(csv.toUri().toURL(), 1);
        List<Keymatcher.Keymatch> matches = keymatcher.findKeymatches("intranet", "help");
        assertEquals(Arrays.asList("http://i"), urls(matches));
        assertEquals("Intranet help", matches.get(0).getTitle());
        assertEquals("Inside", matches.get(0).getDescription());

        // the refresh timer must not keep a caller's JVM alive
        CompletableFuture<Boolean> daemon = new CompletableFuture<>();
        keymatcher.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                daemon.complete(Thread.currentThread().isDaemon());
            }
        }, 0);
        assertTrue(daemon.get(5, TimeUnit.SECONDS));
    }
}
