package com.ixtano.crawler;

import java.io.BufferedWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;

/**
 * One task per URL; runs on the crawler's pool, fetches the page and, below max depth, submits
 * every absolute http(s) URL found in its HTML as a task one level deeper.
 */
public class CrawlTask implements Runnable {
    private final String url;
    private final int depth;
    private final Crawler crawler;
    /**
     * Static, so every task in this run appends to the same file; the timestamp is taken once when
     * the class loads, giving each program run its own file.
     */
    private static final String urlsFilename ="crawled_urls_" + System.currentTimeMillis() + ".txt";

    public CrawlTask(String url, int depth, Crawler crawler) {
        this.url = url;
        this.depth = depth;
        this.crawler = crawler;
    }

    public String getUrl() {
        return url;
    }

    public int getDepth() {
        return depth;
    }

    @Override
    public void run() {
        System.out.println( "["+ Thread.currentThread().getName() +"]"+" Crawling: " + url + " (depth: " + depth + ")");

        try {
            // Download the page
            Document document = fetchPage(url);

            // Jsoup's get() throws on HTTP errors and timeouts rather than returning null, so
            // failures normally end in the catch below.
            if (document == null) {
                System.err.println("["+ Thread.currentThread().getName() +"]"+" Failed to fetch: " + url);
                return;
            }

            // Extract and process links
            if (depth < crawler.getMaxDepth()) {
                Set<String> links = extractLinks(document, url);
                System.out.println("["+ Thread.currentThread().getName() +"]"+" Found " + links.size() + " links on " + url);

                // Save all URLs found at this level to a file
                if (!links.isEmpty()) {
                    saveUrlsToFile(links, url, depth);
                }

                // Duplicate, over-depth and over-limit links are filtered in submitTask, so every
                // link is offered here.
                for (String link : links) {

                    CrawlTask newTask = new CrawlTask(link, depth + 1, crawler);
                    crawler.submitTask(newTask);
                }
            } else {
                System.out.println("["+ Thread.currentThread().getName() +"]"+" Max depth reached for: " + url);
            }

        } catch (Exception e) {
            System.err.println("["+ Thread.currentThread().getName() +"]"+" Error crawling " + url + ": " + e.getMessage());
        }
    }

    private Document fetchPage(String url) throws IOException {
        // Ten-second connect/read timeout; a browser-like user agent string is sent with each
        // request.
        return Jsoup.connect(url)
                .timeout(10000)
                .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                .get();
    }

    /**
     * Extracts all http(s) URLs found anywhere in the page's HTML text,
     * scanning it line by line with a regular expression.
     */
    private Set<String> extractLinks(Document document, String pageUrl) throws URISyntaxException {
        Set<String> links = new HashSet<>();

        // An invalid page URL throws here and ends the task in run()'s catch.
        new URI(pageUrl);

        // Convert document to HTML string and extract all URLs

        String htmlContent = document.html();


        // Matching per line means a URL split across a line break is never found.
        String[] lines = htmlContent.split("\n");
        // Stops at whitespace, quotes, angle brackets and ')', so URLs in attributes, text and
        // scripts all match.
        Pattern urlPattern = Pattern.compile("https?://[^\\s\"'<>)]+");


        for (String line : lines) {
            Matcher matcher = urlPattern.matcher(line);
            while (matcher.find()) {
                // The serialized HTML escapes '&' as "&amp;", so entities are decoded back; a
                // trailing comma or period ends the sentence, not the URL.
                String href = Parser.unescapeEntities(matcher.group(), true).replaceAll("[.,]+$", "");
                // Always true for a regex match; kept as a cheap guard.
                if (!href.isEmpty() && href.startsWith("http")) {
                    try {
                        // Parsing only rejects syntactically invalid URIs; relative links never
                        // reach here because the pattern needs an http(s) scheme.
                        new URI(href);
                        links.add(href);
                    } catch (URISyntaxException e) {
                        // Invalid URI, skip it
                    }
                }
            }
        }

        return links;
    }

    /**
     * Save URLs found at a particular level to a file
     */
    private synchronized void saveUrlsToFile(Set<String> urls, String sourceUrl, int depth) {
        // All tasks share one file, so serialize writes across instances
        synchronized (CrawlTask.class) {
            try {
                // The output directory is created by the Crawler constructor; if that failed, each
                // append fails and is only logged.
                Path filePath = Paths.get(crawler.getOutputDir() + "/" + urlsFilename);

                // Append urls to file (or create if it doesn't exist)
                try (BufferedWriter writer = Files.newBufferedWriter(
                        filePath,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND)) {

                    // Each page writes a header line, its links, then a blank line, so blocks from
                    // different pages never interleave.
                    writer.write("=== Found on: " + sourceUrl + " (depth: " + depth + ") ===\n");
                    for (String url : urls) {
                        writer.write(url + "\n");
                    }
                    writer.write("\n");
                }

                System.out.println("["+ Thread.currentThread().getName() +"]"+" Appended " + urls.size() + " URLs to: " + urlsFilename);
            } catch (IOException e) {
                System.err.println("["+ Thread.currentThread().getName() +"]"+" Failed to save URLs: " + e.getMessage());
            }
        }
    }
}
