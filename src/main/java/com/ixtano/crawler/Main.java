package com.ixtano.crawler;

import java.net.MalformedURLException;

public class Main {
    public static void main(String[] args) {
        // Crawler configuration
        String rootUrl = "https://crawler-test.com/";
        // Overrides the line above; only the last assignment is used.
        rootUrl = "https://goodnews.eu/";
        // An optional first argument points the crawl elsewhere, such as a site on this machine.
        if (args.length > 0) rootUrl = args[0];
        // Used as both the pool size and the cap on total pages crawled.
        int maxThreads = 1500;
        int maxDepth = 5;
        String outputDir = "crawled_content";

        try {
            Crawler crawler = new Crawler(rootUrl, maxThreads, maxDepth, outputDir);
            crawler.start();
        } catch (MalformedURLException e) {
            System.err.println("Invalid root URL: " + e.getMessage());
        }
    }
}
