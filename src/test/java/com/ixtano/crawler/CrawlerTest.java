/*
 * Runs the crawler against a JDK HttpServer on the loopback address and checks which pages it
 * requests, which URLs it reports as visited, and what it writes to its output file. Each test
 * builds HTML into the pages map. The server, started fresh before each test and stopped after it,
 * serves that HTML and counts requests per path. The blocks helper turns the single output file
 * into a map from header line to the set of links, so link order within a block is not checked.
 */
package com.ixtano.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * Crawls pages served by the test itself on the loopback address; every link is absolute, as the
 * crawler follows only those.
 */
class CrawlerTest {
    /**
     * Keyed by request path alone, because getPath drops the query, so a link to /b?x=1&y=2 is
     * served from "/b". The maps are concurrent because the server's handler thread writes to them
     * while the test thread reads.
     */
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    private final Map<String, Integer> requests = new ConcurrentHashMap<>();
    private HttpServer server;
    private String base;

    @TempDir
    Path dir;

    @BeforeEach
    void startServer() throws IOException {
        // Port 0 lets the system choose a free port, which is read back into base once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.merge(path, 1, Integer::sum);
            byte[] body = pages.getOrDefault(path, "").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // An unknown path gets status 404 with an empty body.
            exchange.sendResponseHeaders(pages.containsKey(path) ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    private void page(String path, String... links) {
        StringBuilder html = new StringBuilder("<html><body>");
        for (String link : links) {
            html.append("<a href=\"").append(link).append("\">link</a>\n");
        }
        pages.put(path, html.append("</body></html>").toString());
    }

    private static String header(String url, int depth) {
        return "=== Found on: " + url + " (depth: " + depth + ") ===";
    }

    /** Reads the one output file of a crawl as its blocks: header line to the links below it. */
    private static Map<String, Set<String>> blocks(Path outputDir) throws IOException {
        List<Path> files;
        try (Stream<Path> list = Files.list(outputDir)) {
            files = list.filter(f -> f.getFileName().toString().matches("crawled_urls_\\d+\\.txt")).toList();
        }
        // Exactly one output file must exist, so each crawl in a test writes to its own directory.
        assertEquals(1, files.size());
        Map<String, Set<String>> blocks = new HashMap<>();
        // Blocks are separated by a blank line. For example, "header\nB\nC" becomes header mapped
        // to {B, C}.
        for (String block : Files.readString(files.get(0)).split("\n\n")) {
            List<String> lines = block.lines().toList();
            blocks.put(lines.get(0), Set.copyOf(lines.subList(1, lines.size())));
        }
        return blocks;
    }

    @Test
    void crawlsPagesOnceAndRecordsTheirLinks() throws Exception {
        // c appears only as plain text, not in an anchor, yet it is expected among the visited
        // URLs and in a's block. /relative must never be requested.
        String a = base + "/a", b = base + "/b?x=1&y=2", c = base + "/c";
        pages.put("/a", "<html><body><a href=\"" + b + "\">b</a>\n<p>Also at " + c
                + " today.</p>\n<a href=\"/relative\">relative</a></body></html>");
        page("/b", a);
        page("/c");

        Crawler crawler = new Crawler(a, 10, 3, dir.toString());
        crawler.start();

        assertEquals(Set.of(a, b, c), crawler.getVisitedUrls());
        for (String path : List.of("/a", "/b", "/c")) {
            assertEquals(1, requests.getOrDefault(path, 0), path);
        }
        assertEquals(0, requests.getOrDefault("/relative", 0));
        // c has no block because its page has no links. b's block carries depth 1.
        assertEquals(Map.of(header(a, 0), Set.of(b, c), header(b, 1), Set.of(a)), blocks(dir));
    }

    @Test
    void stopsAtMaxDepthAndAtTheTaskCap() throws Exception {
        String a = base + "/a", b = base + "/b", c = base + "/c", d = base + "/d";
        page("/a", b, c);
        page("/b", d);
        page("/c");
        page("/d");

        // With 1 as the third argument, a is at depth 0 and b at depth 1 is fetched, but d, which
        // would be at depth 2, is not.
        new Crawler(a, 10, 1, dir.resolve("depth").toString()).start();
        assertEquals(1, requests.getOrDefault("/b", 0));
        assertEquals(0, requests.getOrDefault("/d", 0));
        assertEquals(Map.of(header(a, 0), Set.of(b, c)), blocks(dir.resolve("depth")));

        // Cleared so that the sums below count only the second crawl.
        requests.clear();
        Crawler capped = new Crawler(a, 2, 5, dir.resolve("threads").toString());
        capped.start();
        // With 2 as the second argument, only two pages are visited and only two requests reach
        // the server in total.
        assertEquals(2, capped.getVisitedUrls().size());
        assertEquals(2, requests.values().stream().mapToInt(Integer::intValue).sum());
    }

    @Test
    void failedFetchesAreSkippedAndTheCrawlEnds() throws Exception {
        int closedPort;
        // A port freed by closing this socket is unlikely to have a listener, so fetching the
        // closed link fails when it tries to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String a = base + "/a", b = base + "/b", missing = base + "/missing";
        String closed = "http://localhost:" + closedPort + "/";
        page("/a", missing, closed, b);
        page("/b", a);

        new Crawler(a, 10, 3, dir.toString()).start();

        assertEquals(1, requests.getOrDefault("/missing", 0));
        assertEquals(1, requests.getOrDefault("/b", 0));
        // The 404 and unreachable links are still recorded in a's block, and the crawl still
        // continues on to b.
        assertEquals(Map.of(header(a, 0), Set.of(missing, closed, b), header(b, 1), Set.of(a)), blocks(dir));
    }

    @Test
    void mainCrawlsTheUrlGivenAsItsArgument() throws Exception {
        String a = base + "/a", b = base + "/b";
        page("/a", b);
        page("/b");

        Main.main(new String[] {a});

        Path written = null;
        // Main writes under crawled_content in the working directory, which may already hold other
        // files, so the right one is found by its content.
        try (Stream<Path> list = Files.list(Path.of("crawled_content"))) {
            for (Path file : list.toList()) {
                if (Files.readString(file).contains(header(a, 0) + "\n" + b + "\n\n")) {
                    assertNull(written);
                    written = file;
                }
            }
        }
        assertEquals(1, requests.getOrDefault("/b", 0));
        // b's page has no links, so b gets no block of its own.
        assertFalse(Files.readString(written).contains(header(b, 1)));
        // Deleted so that a later run does not find two matching files.
        Files.delete(written);
    }
}
