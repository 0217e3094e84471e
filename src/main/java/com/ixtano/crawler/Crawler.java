/*
 * Runs a bounded multithreaded crawl: start submits the root task, then polls until no submitted
 * task is still running, then shuts the pool down. Each CrawlTask calls submitTask back for every
 * link it finds, and submitTask drops URLs already seen, tasks deeper than maxDepth and any task
 * past the maxThreads total. The visited set and both counters are shared by every pool thread.
 */
package com.ixtano.crawler;

import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Crawler {
    private final String rootUrl;
    private final int maxThreads;
    private final int maxDepth;
    private final String outputDir;
    /**
     * Its contains and add both run inside the synchronized submitTask, so two threads cannot both
     * admit the same URL.
     */
    private final Set<String> visitedUrls;
    private final ExecutorService executorService;
    /**
     * Counts tasks submitted but not yet finished, whether queued or running.
     */
    private final AtomicInteger activeThreads;
    /**
     * Only ever grows, so it serves both as the limit on total tasks and as the task number in the
     * log.
     */
    private final AtomicInteger totalThreadsStarted;

    public Crawler(String rootUrl, int maxThreads, int maxDepth, String outputDir) {
        this.rootUrl = rootUrl;
        this.maxThreads = maxThreads;
        this.maxDepth = maxDepth;
        this.outputDir = outputDir;
        this.visitedUrls = Collections.synchronizedSet(new HashSet<>());
        this.activeThreads = new AtomicInteger(0);
        this.totalThreadsStarted = new AtomicInteger(0);
        this.executorService = Executors.newFixedThreadPool(maxThreads);

        // Create output directory if it doesn't exist
        try {
            Files.createDirectories(Paths.get(outputDir));
            System.out.println("Output directory created: " + outputDir);
        } catch (IOException e) {
            System.err.println("Failed to create output directory: " + e.getMessage());
        }
    }

    public void start() throws MalformedURLException {
        System.out.println("Starting crawler...");
        System.out.println("Root URL: " + rootUrl);
        System.out.println("Max Threads: " + maxThreads);
        System.out.println("Max Depth: " + maxDepth);
        System.out.println("Output Directory: " + outputDir);
        System.out.println("-------------------------------------------");

        // Start crawling from root URL
        CrawlTask rootTask = new CrawlTask(rootUrl, 0, this);
        submitTask(rootTask);

        // Wait for all tasks to complete
        while (activeThreads.get() > 0 || totalThreadsStarted.get() == 0) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }

        // Every admitted task has finished by now, so awaitTermination usually returns at once;
        // the five-minute limit is a fallback.
        executorService.shutdown();
        try {
            if (!executorService.awaitTermination(5, TimeUnit.MINUTES)) {
                System.out.println("\nTimeout: Stopping crawler...");
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            System.err.println("Crawler interrupted: " + e.getMessage());
            executorService.shutdownNow();
            Thread.currentThread().interrupt();
        }

        System.out.println("\n-------------------------------------------");
        System.out.println("Crawling complete!");
        System.out.println("Total URLs visited: " + visitedUrls.size());
        System.out.println("Total threads started: " + totalThreadsStarted.get());
        System.out.println("Max depth reached: " + maxDepth);
    }

    synchronized void submitTask(CrawlTask task) {
        // Avoid revisiting URLs and respect max depth
        if (visitedUrls.contains(task.getUrl())) {
            return;
        }

        // A task at exactly maxDepth still fetches its page, but CrawlTask extracts no links from
        // it.
        if (task.getDepth() > maxDepth) {
            return;
        }

        // Enforce limit on the total number of tasks started
        if (totalThreadsStarted.get() >= maxThreads) {
            System.out.println("[Crawler] Max threads reached (" + maxThreads + "). Stopping new crawls.");
            return;
        }

        // The URL is marked visited before submission, so a repeat arriving while the task is
        // queued returns early.
        visitedUrls.add(task.getUrl());
        totalThreadsStarted.incrementAndGet();
        activeThreads.incrementAndGet();

        executorService.submit(() -> {
            try {
                task.run();
            } finally {
                // Decrementing in finally keeps the count correct even if run throws.
                activeThreads.decrementAndGet();
            }
        });

        System.out.println("[Crawler] Submitted task #" + totalThreadsStarted.get() + " for: " + task.getUrl() + " (depth: " + task.getDepth() + ")");
    }

    /**
     * Returns the live synchronized set, so callers must lock on it while iterating.
     */
    Set<String> getVisitedUrls() {
        return visitedUrls;
    }

    String getOutputDir() {
        return outputDir;
    }

    int getMaxDepth() {
        return maxDepth;
    }
}
